/*
 * Caches bitmaps by key and loads missing ones in the background. requestImage answers at once
 * with the cached bitmap or the default one and, on a miss, queues an ImageLoadTask on a single
 * worker thread. The task asks the loaders in array order, keeps the first non-null bitmap, caches
 * it only if that loader allows caching, and hands it to the callback. All cache access goes
 * through methods that lock the map, because the worker and the calling thread both use it.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageRepository<T> implements IImageRepository<T> {
    private Bitmap mDefaultBitmap;
    private final Map<T, BitmapWrapper> mBitmapCache = new HashMap<T, BitmapWrapper>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private IImageLoader<T>[] mImageLoaders;

    public interface IImageLoader<T> {
        Bitmap load(T imageSource);
        boolean cachingAllowed();
    }

    public ImageRepository(IImageLoader<T>[] imageLoaders) {
        mImageLoaders = imageLoaders;
    }

    public void clear() {
        synchronized (mBitmapCache) {
            mBitmapCache.clear();
        }
    }

    /**
     * shutdownNow interrupts the running load and drops queued ones; later submits are rejected,
     * which submitLoad catches and logs.
     */
    public void close() {
        mExecutor.shutdownNow();
    }

    public void setDefaultBitmap(Bitmap bitmap) {
        mDefaultBitmap = bitmap;
    }

    @Override
    public Bitmap requestImage(T imageSource, IImageRepositoryCallback<T> callback) {
        Bitmap bitmap;
        BitmapWrapper result = getFromCache(imageSource);
        if (result != null) {
            bitmap = result.getBitmap();
        } else {
            submitLoad(imageSource, callback);
            bitmap = mDefaultBitmap;
        }
        return bitmap;
    }

    @Override
    public void invalidateImage(T identifier) {
        removeFromCache(identifier);
    }

    /**
     * Retrieves bitmap from cache
     */
    protected BitmapWrapper getFromCache(T identifier) {
        synchronized (mBitmapCache) {
            return mBitmapCache.get(identifier);
        }
    }

    /**
     * Removes bitmap from cache
     */
    protected boolean removeFromCache(T identifier) {
        synchronized (mBitmapCache) {
            return mBitmapCache.remove(identifier) != null;
        }
    }

    /**
     * Inserts bitmap to cache
     */
    protected void addToCache(T identifier, BitmapWrapper bitmap) {
        synchronized (mBitmapCache) {
            mBitmapCache.put(identifier, bitmap);
        }
    }

    protected void submitLoad(T imageSource, IImageRepositoryCallback<T> callback) {
        ImageLoadTask task = new ImageLoadTask(imageSource, callback);

        try {
            mExecutor.submit(task);
        } catch (Exception e) {
            Log.w(e);
        }
    }

    private class ImageLoadTask implements Runnable {
        private T mKey;
        private IImageRepositoryCallback<T> mCallback;

        public ImageLoadTask(T key, IImageRepositoryCallback<T> callback) {
            mKey = key;
            mCallback = callback;
        }

        @Override
        public void run() {
            // Try cache
            BitmapWrapper result = ImageRepository.this.getFromCache(mKey);

            if (result == null) {
                result = loadSafely();

                if(result != null && result.cachingAllowed()) {
                    ImageRepository.this.addToCache(mKey, result);
                }
            }

            if (mCallback != null) {
                Bitmap bitmap = (result != null) ? result.getBitmap() : null;

                // The callback is skipped when no loader produced a bitmap, so callers get no
                // failure notice.
                if (bitmap != null) {
                    mCallback.onImageReady(mKey, bitmap);
                }
            }
        }

        private BitmapWrapper loadSafely() {
            // A loader that throws is logged and the next one is tried; if every loader returns
            // null or fails, the result is null.
            for (IImageLoader<T> loader : mImageLoaders) {
                try {
                    Bitmap result = loader.load(mKey);

                    if (result != null) {
                       return new BitmapWrapper(result, loader.cachingAllowed());
                    }
                } catch (Throwable t) {
                    Log.e(String.format("Error while loading bitmap: %s", t));
                }
            }

            return null;
        }

        private Bitmap getDefaultIfNull(Bitmap bitmap) {
            if (bitmap == null) {
                return mDefaultBitmap;
            }

            return bitmap;
        }
    }

    /**
     * Pairs a bitmap with the caching permission of the loader that produced it.
     */
    private static class BitmapWrapper {

        public Bitmap mBitmap;
        private boolean mCachingAllowed;

        public BitmapWrapper(Bitmap bitmap, boolean cachingAllowed) {
            mBitmap = bitmap;
            mCachingAllowed = cachingAllowed;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public boolean cachingAllowed(){
            return mCachingAllowed;
        }
    }
}
