/*
 * Shows the signed-in user's account: an avatar image, the username in an email field and an
 * upload button. onCreateView inflates the layout and calls populate, which reads the user and
 * credentials from LocalStorage's app state. Camera support creates a timestamped file in the
 * public pictures folder, keeps it in mFile, and onActivityResult displays the returned image,
 * asking the media scanner to index mFile when the image came as an extra. StoreImage is a static
 * helper that writes an image Uri to a file as JPEG.
 */
package com.ixlanor.helpdesk.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.utils.CharacterDrawable;
import com.ixlanor.helpdesk.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserFragment extends Fragment implements View.OnClickListener {

    private EditText mTxtEmail;
    private ImageView mImgUser;
    private Button mBtnUploadImg;
    /**
     * The hosting activity, captured in onCreateView and used for Picasso and for the package
     * manager lookup.
     */
    private Context mContext;
    private String mCurrentPhotoPath;
    /**
     * The last file made by createImageFile; galleryAddPic reads it, so it must be set before that
     * runs.
     */
    protected File mFile;
    private Uri uri;

    /**
     * Loads the bitmap behind the Uri through the content resolver, writes it to pictureFile as
     * JPEG at quality 100, then recycles it. Any exception is printed and swallowed, so the caller
     * cannot tell a failed write from a successful one.
     */
    public static void StoreImage(Context context, Uri image, File pictureFile) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), image);
            FileOutputStream out = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            bitmap.recycle();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_account, container, false);
        mContext = this.getActivity();
        mImgUser = (ImageView) rootView.findViewById(R.id.imgUser);
        mBtnUploadImg = (Button) rootView.findViewById(R.id.btnUploadImg);
        mBtnUploadImg.setOnClickListener(this);
        mTxtEmail = (EditText) rootView.findViewById(R.id.emailField);
        populate();
        return rootView;
    }

    private void populate() {
        // If there is no user or the user has no avatar, the image view keeps whatever the layout
        // set.
        if (LocalStorage.getInstance().getAppState().getUser() != null && LocalStorage.getInstance().getAppState().getUser().getAvatar() != null) {
            Avatar avatar = LocalStorage.getInstance().getAppState().getUser().getAvatar();
            // Precedence: a remote URL is loaded with Picasso; failing that, initials with a
            // colour are drawn into a CharacterDrawable and converted to a bitmap; otherwise a
            // default person icon is shown.
            if (avatar != null && avatar.getAvatar_url() != null) {
                Picasso.with(mContext).load(avatar.getAvatar_url()).into(mImgUser);
            } else if (avatar != null && avatar.getInitials() != null && avatar.getColor() != null) {
                // Color.parseColor throws IllegalArgumentException if the stored colour string is
                // not in a form it accepts, such as "#RRGGBB".
                CharacterDrawable characterDrawable = new CharacterDrawable(avatar.getInitials(), Color.parseColor(avatar.getColor()));
                mImgUser.setImageBitmap(Utils.drawableToBitmap(characterDrawable));
            } else {
                mImgUser.setImageResource(R.drawable.ic_person);
            }
        }
        // The email field is filled from the saved credentials' username, not from the user object
        // checked above.
        mTxtEmail.setText(LocalStorage.getInstance().getAppState().getCredentials().getUsername());
    }

    @Override
    public void onClick(View v) {
        // A tap on the upload button keeps a file Uri for the media file that
        // Utils.getOutputMediaFile returns.
        uri=Uri.fromFile(Utils.getOutputMediaFile());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result is handled the same way whatever the requestCode; cancelled or failed
        // results leave the image unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (data.getData() != null) {
                Bitmap image = Utils.uriToBitmap(data.getData());
                mImgUser.setImageBitmap(image);
            }else{
                // Without a data Uri the image is read from the "data" extra, where a camera
                // capture returns a small bitmap, and the file in mFile is then passed to the
                // media scanner.
                Bitmap image = (Bitmap) data.getExtras().get("data");
                mImgUser.setImageBitmap(image);
                galleryAddPic();
            }
        }
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // With EXTRA_OUTPUT set, the camera app writes the full picture into photoFile;
                // the request code 11 comes back in onActivityResult.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, 11);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Example: a capture at 14:05:09 gives the prefix "andro_<date>_140509_"; createTempFile
        // adds a unique number and ".jpg", so two captures in the same second still get separate
        // files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "andro_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // The "file:" prefix stores the path in Uri form; the plain File is kept in mFile for
        // galleryAddPic.
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        mFile = image;
        return image;
    }

    private void galleryAddPic() {
        // Rebuilds the path from mFile and broadcasts a scan request for that file's Uri so the
        // media store can index the picture.
        mCurrentPhotoPath = "file:" + mFile.getAbsolutePath();
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = mFile;
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.getActivity().sendBroadcast(mediaScanIntent);
    }


}
