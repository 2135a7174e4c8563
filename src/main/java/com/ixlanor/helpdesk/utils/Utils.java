package com.ixlanor.helpdesk.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.ex.chips.GroupRecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Attachment;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.FileInfo;
import com.ixlanor.helpdesk.model.Group;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.UploadParameters;
import com.ixlanor.helpdesk.network.AutoJsonObjectRequest;
import com.ixlanor.helpdesk.service.GcmIntentService;
import com.ixlanor.helpdesk.service.ResponseCallBack;
import com.ixlanor.helpdesk.service.UploadFileTask;
import com.ixlanor.helpdesk.view.api.UpdateCCView;
import com.ixlanor.helpdesk.view.api.UpdateCheckBoxView;
import com.ixlanor.helpdesk.view.api.UpdateDateTimeView;
import com.ixlanor.helpdesk.view.api.UpdateEditView;
import com.ixlanor.helpdesk.view.api.UpdateFieldView;
import com.ixlanor.helpdesk.view.api.UpdatePersonView;
import com.ixlanor.helpdesk.view.api.UpdateStateView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Helpers shared by the screens. The context, where no argument gives one, is the application's.
 */
public final class Utils {

    private static final String TAG = Utils.class.getSimpleName();
    private static final int DEFAULT_BITMAP_SIZE = 96;
    private static final Random RANDOM = new Random();

    private Utils() {
    }

    private static Context getContext() {
        return ServiceDeskApplication.getInstance().getApplicationContext();
    }

    // Fonts: the platform's own typefaces.

    public static Typeface getFontRegular() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getFontSemibold() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getFontLight() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    public static Typeface getFontNarrow() {
        return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    }

    // Avatars and bitmaps.

    /**
     * Shows the avatar picture if it has a URL, otherwise its initials on its colour, otherwise the
     * placeholder. A group without a picture always shows the placeholder. The initials view, when
     * given, is hidden: the initials are drawn into the image.
     */
    public static void renderAvatar(Avatar avatar, ImageView image, ImageView groupImage, TextView initials, int placeholderRes, boolean isGroup) {
        if (initials != null) {
            initials.setVisibility(View.GONE);
        }
        if (image == null) {
            return;
        }
        if (avatar != null && !TextUtils.isEmpty(avatar.getAvatar_url())) {
            Picasso.with(image.getContext()).load(avatar.getAvatar_url()).placeholder(placeholderRes).into(image);
        } else if (avatar != null && !isGroup && !TextUtils.isEmpty(avatar.getInitials())) {
            image.setImageDrawable(new CharacterDrawable(avatar.getInitials(), parseColor(avatar.getColor())));
        } else {
            image.setImageResource(placeholderRes);
        }
    }

    private static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.GRAY;
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_BITMAP_SIZE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_BITMAP_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap convertColorIntoBlackAndWhiteImage(Bitmap original) {
        Bitmap grey = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(grey).drawBitmap(original, 0, 0, paint);
        return grey;
    }

    public static Bitmap uriToBitmap(Uri uri) {
        try {
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            ErrorHandler.getInstance().log(TAG, e);
            return null;
        }
    }

    public static int convertDpToPx(int dp) {
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }

    // Field rows: the children of update_field, edit_field, person_element, cc_field,
    // checkbox_field and title_date_time.

    private static TextView title(LinearLayout layout, String title) {
        TextView titleView = (TextView) layout.findViewById(R.id.fieldTitle);
        if (titleView != null) {
            titleView.setText(title);
        }
        return titleView;
    }

    private static ProgressBar progress(LinearLayout layout) {
        return (ProgressBar) layout.findViewById(R.id.fieldProgress);
    }

    private static View separator(LinearLayout layout) {
        return layout.findViewById(R.id.fieldSeparator);
    }

    private static TextView error(LinearLayout layout) {
        return (TextView) layout.findViewById(R.id.fieldError);
    }

    /**
     * The field shows its title as a hint too: the screens hide the title while the field is empty.
     */
    @SuppressWarnings("unchecked")
    private static <T extends TextView> T field(LinearLayout layout, int id, String title) {
        T field = (T) layout.findViewById(id);
        field.setHint(title);
        return field;
    }

    public static UpdateFieldView buildTextProgressView(LinearLayout layout, String title) {
        return new UpdateFieldView(layout, title(layout, title), field(layout, R.id.fieldText, title),
                progress(layout), separator(layout), error(layout));
    }

    public static UpdateEditView buildEditProgressView(LinearLayout layout, String title) {
        return new UpdateEditView(layout, title(layout, title), Utils.<EditText>field(layout, R.id.fieldEdit, title),
                progress(layout), separator(layout), error(layout));
    }

    public static UpdatePersonView buildPersonProgressView(LinearLayout layout, String title) {
        return new UpdatePersonView(layout, (RoundedImageView) layout.findViewById(R.id.fieldImage), title(layout, title),
                (TextView) layout.findViewById(R.id.fieldText), progress(layout), separator(layout), error(layout),
                (ImageView) layout.findViewById(R.id.fieldGroupImage), (TextView) layout.findViewById(R.id.fieldInitials));
    }

    public static UpdateCCView buildCCProgressView(LinearLayout layout, String title, String hint) {
        GroupRecipientEditTextView ccField = (GroupRecipientEditTextView) layout.findViewById(R.id.fieldCc);
        ccField.setHint(hint);
        return new UpdateCCView(layout, title(layout, title), ccField, progress(layout), separator(layout), error(layout));
    }

    /**
     * The state row shows the state itself in its text field, under the title.
     */
    public static UpdateFieldView buildStateProgressView(LinearLayout layout, String title) {
        title(layout, title);
        return new UpdateStateView(layout, (TextView) layout.findViewById(R.id.fieldText), progress(layout), separator(layout), error(layout));
    }

    public static UpdateFieldView buildDateTimeProgressView(LinearLayout layout, String title) {
        return new UpdateDateTimeView(layout, title(layout, title), field(layout, R.id.fieldText, title),
                (TextView) layout.findViewById(R.id.fieldTime), progress(layout), separator(layout), error(layout),
                layout.findViewById(R.id.fieldDateSeparator), layout.findViewById(R.id.fieldTimeSeparator));
    }

    public static UpdateCheckBoxView buildCheckBoxProgressView(LinearLayout layout) {
        return new UpdateCheckBoxView(layout, (CheckBox) layout.findViewById(R.id.fieldCheck), progress(layout), separator(layout), error(layout));
    }

    // Lists, arrays and text.

    public static String[] convertJsonListToArray(List<JsonSerializable> list) {
        String[] items = new String[list == null ? 0 : list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(list.get(i));
        }
        return items;
    }

    public static String[] convertJsonArrayToStringArray(JsonSerializable[] array) {
        String[] items = new String[array == null ? 0 : array.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(array[i]);
        }
        return items;
    }

    /**
     * The index of value in items, or -1 when it is not there.
     */
    public static int getArraySelectedIndex(String[] items, String value) {
        if (items != null && value != null) {
            for (int i = 0; i < items.length; i++) {
                if (value.equals(items[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The priority names in Priority.values() order, so a chosen index maps back to its priority.
     */
    public static String[] getPrioritiesArray() {
        Constants.Priority[] priorities = Constants.Priority.values();
        String[] names = new String[priorities.length];
        for (int i = 0; i < priorities.length; i++) {
            names[i] = priorities[i].name();
        }
        return names;
    }

    /**
     * A server variable kind as a VariableType key: "Drop down menu" gives "drop_down_menu".
     */
    public static String fixKind(String kind) {
        if (kind == null) {
            return null;
        }
        return kind.trim().toLowerCase(Locale.US).replaceAll("[\\s-]+", "_");
    }

    /**
     * Search text with its spaces trimmed and runs of spaces made one.
     */
    public static String fixSpace(String text) {
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    @SuppressWarnings("deprecation")
    public static String getPlainHTML(String html) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        return Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
    }

    public static CharSequence noTrailingwhiteLines(Spanned text) {
        if (text == null) {
            return "";
        }
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }

    /**
     * For example 1234567 bytes give "1.2 MB" with si and "1.2 MiB" without.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static String asciiToString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, Charset.forName("US-ASCII"));
    }

    /**
     * The incident number in a deep-link path such as "/incidents/1001" or
     * "/incidents/1001-printer-down"; "" when the path names none.
     */
    public static String getIncidentIdFromPath(String uriPath) {
        if (uriPath == null) {
            return "";
        }
        int start = uriPath.indexOf("incidents/");
        if (start < 0) {
            return "";
        }
        String rest = uriPath.substring(start + "incidents/".length());
        int end = 0;
        while (end < rest.length() && Character.isDigit(rest.charAt(end))) {
            end++;
        }
        return rest.substring(0, end);
    }

    public static boolean isDateValid(String text, SimpleDateFormat format) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        SimpleDateFormat strict = (SimpleDateFormat) format.clone();
        strict.setLenient(false);
        try {
            strict.parse(text.trim());
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public static int randInt(int min, int max) {
        return RANDOM.nextInt(max - min + 1) + min;
    }

    public static List<RecipientEntry> generateGroupsRecipientsEntries(List<JsonSerializable> groups) {
        List<RecipientEntry> entries = new ArrayList<>();
        for (int i = 0; groups != null && i < groups.size(); i++) {
            entries.add(RecipientEntry.constructGroupEntry((Group) groups.get(i), i));
        }
        return entries;
    }

    // UI and system.

    public static void closeKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void openKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editText != null) {
            editText.requestFocus();
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Makes a ListView inside a ScrollView as tall as all its rows.
     */
    public static void setDynamicHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static void clearNotification() {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(GcmIntentService.NOTIFICATION_ID);
        PreferencesManager.getInstance().setPrefInt("notification_unread_counter", 0);
    }

    public static Account[] getAndroidAccounts() {
        return AccountManager.get(getContext()).getAccounts();
    }

    // Files and uploads.

    public static File getOutputMediaFile() {
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, "IMG_" + stamp + ".jpg");
    }

    public static Intent takePhoto(File file) {
        if (file == null) {
            return null;
        }
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
    }

    public static Intent attachFile() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    }

    public static void openFile(Context context, Uri uri, String fileName) throws IOException {
        if (uri == null) {
            throw new IOException("No file to open: " + fileName);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName == null ? uri.toString() : fileName.replace(' ', '_'));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContentType(extension.toLowerCase(Locale.US)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new IOException("No application opens " + fileName, e);
        }
    }

    public static String getContentType(String extension) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName("file." + extension);
        }
        return type != null ? type : "application/octet-stream";
    }

    public static UploadParameters getNewUploadFileParameters() {
        return LocalStorage.getInstance().getModel().getIncidentUploadParameters();
    }

    public static UploadFileTask uploadImage(String attachableId, String attachableType, UploadParameters parameters, File file, ResponseCallBack callBack) {
        if (parameters == null || file == null || !file.exists()) {
            return null;
        }
        return startUpload(attachableId, attachableType, parameters, file, new FileInfo(file.getName(), file.length()), callBack);
    }

    /**
     * A picked file: a file Uri is uploaded in place, a content Uri is first copied to the cache
     * under its display name.
     */
    public static UploadFileTask uploadFile(String attachableId, String attachableType, UploadParameters parameters, Uri uri, ResponseCallBack callBack) {
        if (parameters == null || uri == null) {
            return null;
        }
        try {
            File file = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : copyToCache(uri);
            if (!file.exists()) {
                return null;
            }
            return startUpload(attachableId, attachableType, parameters, file, new FileInfo(file.getName(), file.length()), callBack);
        } catch (IOException | RuntimeException e) {
            ErrorHandler.getInstance().log(TAG, e);
            return null;
        }
    }

    private static UploadFileTask startUpload(String attachableId, String attachableType, UploadParameters parameters, File file, FileInfo fileInfo, ResponseCallBack callBack) {
        UploadFileTask task = new UploadFileTask(parameters, file, attachableType, attachableId, file.length(), callBack, fileInfo);
        task.execute();
        return task;
    }

    private static File copyToCache(Uri uri) throws IOException {
        Context context = getContext();
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File file = new File(context.getCacheDir(), new File(name).getName());
        InputStream in = context.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    /**
     * One attachment row: its file name, tagged with the attachment. When open is set a tap
     * downloads it with the session's headers (the screens open it when DownloadManager reports it
     * complete); when delete is set a long press offers to delete it on the server.
     */
    public static TextView getAttachmentView(final Context context, final Constants.ActionType actionType, final Attachment attachment,
                                             int indentPx, boolean open, boolean delete) {
        TextView view = new TextView(context);
        view.setText(attachment.getFilename());
        view.setTag(attachment);
        view.setTypeface(getFontRegular());
        view.setTextColor(context.getResources().getColor(R.color.dialog_title));
        view.setPadding(indentPx, 12, 12, 12);
        view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.service_guides, 0, 0, 0);
        view.setCompoundDrawablePadding(12);
        if (open) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    download(context, attachment);
                }
            });
        }
        if (delete) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new AlertDialog.Builder(context).setMessage(attachment.getFilename())
                            .setPositiveButton(R.string.action_delete_attachment, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LocalStorage.getInstance().deleteAttachment(actionType, attachment.getId());
                                }
                            })
                            .setNegativeButton(R.string.user_dialog_button_cancel, null).show();
                    return true;
                }
            });
        }
        return view;
    }

    private static void download(Context context, Attachment attachment) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachment.getUrl()));
        try {
            Map<String, String> headers = new AutoJsonObjectRequest(Request.Method.GET, attachment.getUrl(), null, null, null).getHeaders();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addRequestHeader(header.getKey(), header.getValue());
            }
        } catch (AuthFailureError e) {
            ErrorHandler.getInstance().log(TAG, e);
        }
        request.setTitle(attachment.getFilename());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, attachment.getFilename());
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
