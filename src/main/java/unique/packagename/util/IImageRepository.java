package unique.packagename.util;

import android.graphics.Bitmap;

/**
 * Images by key: a cached one at once, else a placeholder while the image loads, and the
 * callback when it is ready.
 */
public interface IImageRepository<T> {

	interface IImageRepositoryCallback<T> {
		void onImageReady(T imageSource, Bitmap bitmap);
	}

	Bitmap requestImage(T imageSource, IImageRepositoryCallback<T> callback);

	void invalidateImage(T imageSource);
}
