package unique.packagename.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;

/**
 * The application's folders and file helpers. Folders live under a base folder: HIDDEN is the
 * app's own external files folder (internal files when there is no external storage), PUBLIC a
 * folder named after the app at the root of external storage, where other apps see saved media.
 * init must run before the first getFolder.
 */
public final class StorageUtils {

	public enum StorageType {
		PUBLIC, HIDDEN
	}

	/**
	 * What is known of a picked document.
	 */
	public static class FileMetadata {
		public Uri uri;
		public String filename;
		public String extension;
		public String contentType;
		public long size;
	}

	private static final String[] FOLDERS = {"attachments/", "avatars/", "temp/", "wallpaper/"};
	private static final int VIDEO_THUMBNAIL_MAX_SIZE = 320;

	private static Context sContext;

	private StorageUtils() {
	}

	/**
	 * Keeps the application context and creates the application's folders; the bundled wallpapers
	 * (assets under "wallpaper") are put in the wallpaper folder, where the wallpaper gallery and
	 * the chat backgrounds read them.
	 */
	public static void init(Context context) {
		sContext = context.getApplicationContext();
		for (String folder : FOLDERS) {
			getFolder(folder);
		}
		try {
			for (String name : sContext.getAssets().list("wallpaper")) {
				File file = new File(getFolder("wallpaper/"), name);
				if (!file.exists()) {
					InputStream in = sContext.getAssets().open("wallpaper/" + name);
					copyStream(in, openOutput(in, file));
				}
			}
		} catch (IOException e) {
			Log.w("StorageUtils cannot copy the bundled wallpapers", e);
		}
	}

	public static String getFolder(String subfolder) {
		return getFolder(subfolder, StorageType.HIDDEN);
	}

	/**
	 * The absolute path of the subfolder, ending with a separator. The folder is created if
	 * missing.
	 */
	public static String getFolder(String subfolder, StorageType type) {
		File folder = new File(getBaseFolder(type), subfolder);
		if (!folder.exists() && !folder.mkdirs()) {
			Log.w("StorageUtils cannot create folder " + folder);
		}
		return folder.getAbsolutePath() + File.separator;
	}

	private static File getBaseFolder(StorageType type) {
		if (type == StorageType.PUBLIC) {
			return new File(Environment.getExternalStorageDirectory(), sContext.getString(R.string.app_name));
		}
		File base = sContext.getExternalFilesDir(null);
		return base != null ? base : sContext.getFilesDir();
	}

	public static void copyFile(String sourcePath, String destinationPath) throws IOException {
		InputStream in = new FileInputStream(sourcePath);
		copyStream(in, openOutput(in, new File(destinationPath)));
	}

	/**
	 * Renames, or copies and deletes where renaming fails (another file system). Returns whether
	 * the file now stands under the new path.
	 */
	public static boolean renameFile(String oldPath, String newPath) {
		File source = new File(oldPath);
		File destination = new File(newPath);
		if (source.renameTo(destination)) {
			return true;
		}
		try {
			copyFile(oldPath, newPath);
			source.delete();
			return true;
		} catch (IOException e) {
			Log.e("StorageUtils cannot rename " + oldPath + " to " + newPath, e);
			return false;
		}
	}

	public static void copyFromUriToFile(Context context, Uri uri, File file) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		copyStream(in, openOutput(in, file));
	}

	private static OutputStream openOutput(InputStream in, File file) throws IOException {
		try {
			return new FileOutputStream(file);
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public static void saveStringInFile(File file, String text) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	/**
	 * Writes a JPEG frame of the video, scaled to fit 320 px, to thumbPath and returns thumbPath;
	 * null when no frame could be taken.
	 */
	public static String createResizedVideoThumbnail(String videoPath, String thumbPath) {
		Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath, Thumbnails.MINI_KIND);
		if (frame == null) {
			return null;
		}
		float scale = Math.min(1f, (float) VIDEO_THUMBNAIL_MAX_SIZE / Math.max(frame.getWidth(), frame.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
				Math.max(1, Math.round(frame.getHeight() * scale)), true);
		try {
			FileOutputStream out = new FileOutputStream(thumbPath);
			try {
				thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
			} finally {
				out.close();
			}
			return thumbPath;
		} catch (IOException e) {
			Log.e("StorageUtils cannot write thumbnail " + thumbPath, e);
			return null;
		}
	}

	/**
	 * For example 1536 gives "1.5 kB" with si and "1.5 KiB" without.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * The file path behind a file: or content: Uri, or null when the provider gives none.
	 */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		return queryString(context, uri, MediaStore.MediaColumns.DATA);
	}

	/**
	 * The image file path behind a gallery Uri, or null.
	 */
	public static String getPathOld(Context context, Uri uri) {
		return queryString(context, uri, MediaStore.Images.Media.DATA);
	}

	private static String queryString(Context context, Uri uri, String column) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(column));
			}
		} catch (Exception e) {
			Log.w("StorageUtils cannot resolve " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Name, size, type and extension of a picked document; null when the provider knows nothing
	 * of the Uri.
	 */
	public static FileMetadata dumpImageMetaData(Context context, Uri uri, String mimeType) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			FileMetadata metadata = new FileMetadata();
			metadata.uri = uri;
			metadata.filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
			metadata.size = sizeIndex >= 0 && !cursor.isNull(sizeIndex) ? cursor.getLong(sizeIndex) : 0;
			metadata.contentType = !TextUtils.isEmpty(mimeType) ? mimeType : context.getContentResolver().getType(uri);
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(metadata.contentType);
			if (extension == null && metadata.filename != null && metadata.filename.lastIndexOf('.') >= 0) {
				extension = metadata.filename.substring(metadata.filename.lastIndexOf('.') + 1);
			}
			metadata.extension = extension != null ? extension : "";
			return metadata;
		} catch (Exception e) {
			Log.w("StorageUtils cannot read metadata of " + uri, e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Tells the media store of an attachment saved to public storage, so galleries show it.
	 */
	public static void updateMediaContentProvider(Context context, EventData data) {
		if (data instanceof ImageAttachmentEventData) {
			ImageAttachmentEventData attachment = (ImageAttachmentEventData) data;
			MediaScannerConnection.scanFile(context, new String[] {attachment.getOrigPath()},
					new String[] {attachment.getAttachmentContentType()}, null);
		}
	}
}
