/*
 * Stand-in for Android's media provider (stubs/media): the content provider of authority "media"
 * that a device has and the host here (Robolectric) lacks. When an app that targets an old SDK
 * starts the camera with a file: output, Android asks this provider to scan the file and hands the
 * camera the content: URI it answers; the camera then writes the picture through that URI. The
 * tests and the start register it where they set up the host.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {

    /** The call Android makes for a file: URI (MediaStore.SCAN_FILE_CALL, hidden there). */
    private static final String SCAN_FILE = "scan_file";
    private static final Uri FILES = Uri.parse("content://media/external/file");

    /** The scanned files; a file's id in its content: URI is its place here, counted from 1. */
    private final List<File> mFiles = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!SCAN_FILE.equals(method)) {
            return super.call(method, arg, extras);
        }
        File file = new File(arg);
        if (!mFiles.contains(file)) {
            mFiles.add(file);
        }
        Bundle result = new Bundle();
        // An id is the file's place in this in-memory list, not a row of a stored database as on a
        // device, so ids start again from 1 with each new provider.
        result.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(FILES, mFiles.indexOf(file) + 1));
        return result;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > mFiles.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(mFiles.get((int) id - 1), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Android's media provider answers queries from its database; this one always returns
        // null.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
