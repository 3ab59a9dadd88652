package unique.packagename.features.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Plays the device's media store (authority "media"), which Robolectric does not have: the photos,
 * videos and other files on the device with their albums (buckets), read through the images, video
 * and files tables, opened by their content URIs, and the scan Android runs on a file an app hands
 * to the camera.
 * Backed by SQLite; each test registers one.
 */
public class DeviceMedia extends ContentProvider {

    /**
     * Created in onCreate when the provider is set up by register.
     */
    private SQLiteDatabase mDb;

    public static void register() {
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** A photo or video saved on the device in an album; gives its content URI. */
    public static Uri add(File file, String album) {
        ContentValues values = new ContentValues();
        // Only the path and the album are given here; insert derives the rest from the file, and a
        // missing file is stored with size 0.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, album);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table(file.getPath()), values);
    }

    /** The file behind a content URI of the store. */
    public static String path(Uri uri) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null);
        // Null when no row matches the URI.
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return path;
    }

    private static Uri table(String path) {
        // String.valueOf turns an unknown type (null) into "null", which matches neither prefix.
        // So plan.pdf (application/pdf) goes to the files table and beach.jpg (image/jpeg) to
        // images.
        String mime = String.valueOf(mime(path));
        return mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : mime.startsWith("image/")
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
    }

    private static String mime(String path) {
        // getFileExtensionFromUrl takes the part after the last dot, for example jpg for
        // beach.jpg.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
    }

    @Override
    public boolean onCreate() {
        // create(null) gives an in-memory database, so the store starts empty each time the
        // provider is created.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, media TEXT, bucket_display_name TEXT, datetaken INTEGER, date_added INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the values, so the fields added below do not change the caller's object.
        values = new ContentValues(values);
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        values.put("mime_type", mime(path));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.MediaColumns.SIZE, new File(path).length());
        values.put("media", uri.getPathSegments().get(1));
        values.put("datetaken", System.currentTimeMillis());
        // datetaken is stored in milliseconds and date_added in seconds, the units MediaStore uses
        // for these columns.
        values.put("date_added", System.currentTimeMillis() / 1000);
        // The new row's id is appended to the table URI, which gives the item's own URI, for
        // example …/images/media/7.
        Uri row = ContentUris.withAppendedId(uri, mDb.insert("files", null, values));
        // Observers of the table URI are told of the new row.
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = "media = '" + uri.getPathSegments().get(1) + "'";
        // An item URI has four segments (external, images, media and the id); more than three adds
        // an _id filter.
        if (uri.getPathSegments().size() > 3) {
            where += " AND _id = " + ContentUris.parseId(uri);
        }
        // The caller's selection is kept in parentheses, so an OR inside it stays bound by the
        // media filter.
        if (selection != null) {
            where += " AND (" + selection + ")";
        }
        return mDb.query("files", projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        Cursor c = query(uri, new String[]{"mime_type"}, null, null, null);
        String type = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return type;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        // A URI with no row, or a row with no path, ends in FileNotFoundException. A row whose
        // file was deleted fails with the same exception when the file is opened.
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** The scan of a file an app hands to another app (the camera): it joins the store. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // Any other method returns an empty bundle.
        if ("scan_file".equals(method)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, arg);
            // The album is the name of the file's parent directory, for example DCIM for
            // DCIM/photo.jpg.
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, new File(arg).getParentFile().getName());
            // The new item's URI is returned under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, insert(table(arg), values));
        }
        return out;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Rows are never changed; zero is reported.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are never removed; zero is reported.
        return 0;
    }
}
