/*
 * Holds one recipient for the chips field: a name, a destination address, a validity flag, one id
 * used as both contact id and data id, and the Group for group entries. Entries are built only
 * through the two factories. The image view and photo bytes are the only mutable parts and are
 * attached later.
 */
package com.android.ex.chips;

import android.widget.ImageView;

import com.ixlanor.helpdesk.model.Group;

/**
 * One recipient: a display name and an address, either typed (a "fake" entry) or a group the
 * server returned.
 */
public class RecipientEntry {

    private final String mDisplayName;
    private final String mDestination;
    private final boolean mIsValid;
    private final long mContactId;
    /**
     * Set from the same id as mContactId, so getContactId and getDataId always agree.
     */
    private final long mDataId;
    private final Group mGroup;
    private ImageView mImageView;
    /**
     * Stored and returned as the same array reference.
     */
    private byte[] mPhotoBytes;

    private RecipientEntry(String displayName, String destination, boolean isValid, long id, Group group) {
        mDisplayName = displayName;
        mDestination = destination;
        mIsValid = isValid;
        mContactId = id;
        mDataId = id;
        mGroup = group;
    }

    public static RecipientEntry constructFakeEntry(String displayName, String destination, boolean isValid) {
        // Fake entries always get id -1 and no group.
        return new RecipientEntry(displayName, destination, isValid, -1, null);
    }

    public static RecipientEntry constructGroupEntry(Group group, int id) {
        // Group entries are always valid and take the group's name and e-mail; the int id widens
        // to long.
        return new RecipientEntry(group.getName(), group.getEmail(), true, id, group);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDestination() {
        return mDestination;
    }

    public boolean isValid() {
        return mIsValid;
    }

    /**
     * Every entry here is a recipient of its own; none is a second address of another.
     */
    public boolean isFirstLevel() {
        return true;
    }

    public long getContactId() {
        return mContactId;
    }

    public long getDataId() {
        return mDataId;
    }

    public Group getGroup() {
        return mGroup;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }

    public byte[] getPhotoBytes() {
        return mPhotoBytes;
    }

    public void setPhotoBytes(byte[] photoBytes) {
        mPhotoBytes = photoBytes;
    }
}
