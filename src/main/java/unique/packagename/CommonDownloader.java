/*
 * Supplies image streams to the image loader from three kinds of source: contact photos, local
 * files and HTTP URLs. Contact URIs go through the contacts provider. Local video files become an
 * in-memory JPEG thumbnail, and other local files are read from disk with their length attached.
 * Every HTTP connection carries a Basic authorization header built from the stored user name and
 * password. A photo or file that cannot be opened is logged and yields null rather than an
 * exception.
 */
package unique.packagename;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.jalvatra.settings.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class CommonDownloader extends BaseImageDownloader {
	private static final String TAG = "CommonDownloader";

	public CommonDownloader(Context context) {
		super(context);
	}

	@Override
	protected InputStream getContactPhotoStream(Uri uri) {
		InputStream inputStream = null;
		// A path containing "photo" is opened as-is through the resolver; any other URI goes
		// through the contacts helper, which asks for the high-resolution photo and gives null
		// when the contact has none.
		if (uri.getPath().contains("photo")) {
			try {
				inputStream = context.getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException e) {
				Log.i(TAG, "cannot open photo stream FileNotFoundException:" + e.getMessage());
			}
		} else {
			try {
				inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri,
						true);
			} catch(IllegalArgumentException e) {
				Log.i(TAG, "cannot open photo stream IllegalArgumentException:" + e.getMessage());
			}
		}
		return inputStream;
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection connection = super.createConnection(url, extra);
		final Settings sett = VippieApplication.getSettings();
		// Credentials are read on each connection, so changed settings apply to the next request;
		// NO_WRAP keeps the Base64 text free of line breaks, which a header value cannot contain.
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.encodeToString(String.format("%s:%s", sett.getUserName(), sett.getPassword()).getBytes(),
						Base64.NO_WRAP));
		return connection;
	}

	@Override
	protected InputStream getStreamFromFile(String imageUri, Object extra) {
		String filePath = ImageDownloader.Scheme.FILE.crop(imageUri);
		InputStream iS;
		if (isVideoFileUri(imageUri)) {
			iS = getVideoThumbnailStream(filePath);
		} else {
			try {
				BufferedInputStream imageStream = new BufferedInputStream(new FileInputStream(filePath), BUFFER_SIZE);
				// The file length is passed along so the loader knows the total byte count of the
				// stream.
				iS = new ContentLengthInputStream(imageStream, (int) new File(filePath).length());
			} catch (FileNotFoundException e) {
				Log.w(TAG, "Cannot find file:" + filePath);
				iS = null;
			}
		}
		return iS;
	}

	private boolean isVideoFileUri(String uri) {
		// Only the extension decides: a URI ending in .mp4 maps to "video/mp4" and counts as
		// video, while an unknown or missing extension gives a null type, so the file is read as
		// an image.
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return (mimeType != null && mimeType.startsWith("video/"));
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private InputStream getVideoThumbnailStream(String filePath) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Bitmap bm = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
			if (bm != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The frame is JPEG-encoded at quality 50 and held fully in memory; below Froyo,
				// or when no frame can be extracted, null is returned.
				bm.compress(Bitmap.CompressFormat.JPEG, 50, bos);
				ByteArrayInputStream bs = new ByteArrayInputStream(bos.toByteArray());
				return bs;
			}
		}

		return null;
	}

}
