/*
 * Shows device images or videos as a two-column grid of albums, with one tile per bucket plus a
 * leading tile that covers every file. On each resume, loadImages queries the media store for the
 * current display mode, groups the rows by bucket name into mBucketMap, and fills mList with one
 * representative item per album. It then hands mList to the inherited grid through showGallery.
 * Tapping an album passes its full list and the display mode to the hosting MediaPickerActivity.
 * mBucketMap is created in onCreateView, so loadImages relies on the view having been created
 * first.
 */
package unique.packagename.features.gallery;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.BitmapManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class AlbumsGalleryPickerFragment extends GalleryFragment {


    public static final String ALL_FILES_BUCKET_NAME = "ALL";
    protected static final int SPAN_COUNT = 2;
    /**
     * Decodes thumbnails as RGB_565 (two bytes per pixel), subsampled by powers of two, cached in
     * memory and rotated from EXIF data; used only in image mode.
     */
    private static final DisplayImageOptions GALLERY_IMAGE_OPTIONS = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheInMemory(true).considerExifParams(true).build();
    /**
     * Maps each bucket display name to every item in that bucket, and the localized all-files name
     * to every item the query returned; rebuilt on each loadImages call.
     */
    private Map<String, List<MediaContent>> mBucketMap;
    /**
     * Chooses the query URI, the columns and the thumbnail path; a change takes effect at the next
     * loadImages call.
     */
    private DisplayMode mDisplayMode = DisplayMode.IMAGE;
    /**
     * Album tiles shown by the adapter: index 0 is the all-files entry, then one item per bucket
     * in the order each bucket first appears.
     */
    protected List<MediaContent> mList = new ArrayList<>();

    static AlbumsGalleryPickerFragment newInstance() {
        AlbumsGalleryPickerFragment fragment = new AlbumsGalleryPickerFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mBucketMap = new HashMap<>();
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        loadImages();
    }


    @Override
    protected int getSpanCount() {
        return SPAN_COUNT;
    }

    @Override
    protected GalleryAdapter getAdapter() {
        // The adapter keeps a reference to mList itself, so the clear-and-refill in loadImages
        // changes the data it sees.
        ImagePickerAdapter imagePickerAdapter = new ImagePickerAdapter(mList, getSpanCount());
        return imagePickerAdapter;
    }

    @Override
    protected void deleteItem(Object item) {
        //NOOP
    }

    @Override
    protected void forwardItems(List<Object> selectedItems) {
        //NOOP
    }

    private void myToggleSelection(int position) {
        mAdapter.toggleSelection(position);
        mAdapter.getSelectedItemCount();
    }

    /**
     * Appends the row id to the mode's content URI, so id 42 in image mode gives the images URI
     * followed by "/42".
     */
    protected Uri getMediaItemContentUri(MediaContent mediaContent) {
        StringBuilder b = new StringBuilder(mDisplayMode.getContentUri().toString())
                .append("/")
                .append(mediaContent.getId());

        return Uri.parse(b.toString());
    }

    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
    }

    protected void loadImages() {

        //clean up
        mBucketMap.clear();
        // Both collections are reused across resumes, so they are emptied first; otherwise every
        // resume would duplicate the albums.
        mList.clear();

        String[] projection = mDisplayMode.getProjection();
        Uri contentUri = mDisplayMode.getContentUri();
        // Newest-added rows come first, so the first item seen for each bucket, which becomes the
        // album's cover, is its most recent file.
        Cursor cursor = getActivity().getContentResolver().query(
                contentUri,
                projection, // Which columns to return
                null,       // Return all rows
                null,
                MediaColumns.DATE_ADDED + " DESC");

        Log.i("ListingImages  query count=" + cursor.getCount());
        // When the query returns no rows, showGallery is not called and the grid is left as it
        // was.
        if (cursor.moveToFirst()) {
            int imageId_Col = cursor.getColumnIndex(BaseColumns._ID);
            int bucketNameCol = cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
            int DATE_Col = cursor.getColumnIndex(ImageColumns.DATE_TAKEN);
            int dataCol = cursor.getColumnIndex(MediaColumns.DATA);

            List<MediaContent> allFilesList = new ArrayList<MediaContent>();
            String allfilesName = getString(R.string.all_files);
            do {
                String bucket = cursor.getString(bucketNameCol);
                String date = cursor.getString(DATE_Col);
                String path = cursor.getString(dataCol);
                String imageId = cursor.getString(imageId_Col);

                List<MediaContent> bucketList = mBucketMap.get(bucket);
                MediaContent mediaContent = new MediaContent(imageId, path, bucket);
                // On the first row only, the all-files list is registered and an all-files tile is
                // made from that row's id and path. This puts the tile at index 0 with the newest
                // file as its cover.
                if (mBucketMap.containsKey(allfilesName) == false) {
                    mBucketMap.put(allfilesName, allFilesList);
                    mList.add(new MediaContent(imageId, path, allfilesName));
                }
                // The first time a bucket is seen, its list is created and this row's item becomes
                // the album tile; later rows of that bucket only add to the lists.
                if (bucketList == null) {
                    //first file for this bucket
                    bucketList = new ArrayList<MediaContent>();
                    mBucketMap.put(bucket, bucketList);
                    mList.add(mediaContent);
                }

                // Each row is added to both the all-files list and its bucket list, so the
                // all-files count equals the cursor's row count.
                allFilesList.add(mediaContent);
                bucketList.add(mediaContent);
                Log.i("ListingImages id =" + imageId + " bucket=" + bucket + "  date_taken=" + date + " DATA: " + path);
            } while (cursor.moveToNext());

            showGallery();
        }
        cursor.close();
    }


    /**
     * Strategy for which media table to query. IMAGE and VIDEO are its only instances, and each
     * supplies its projection and external content URI. Both projections list id, bucket name,
     * date taken and file path in the same order.
     */
    protected static abstract class DisplayMode {
        protected abstract String[] getProjection();

        protected abstract Uri getContentUri();


        protected static final DisplayMode IMAGE = new DisplayMode() {
            String[] projection = {
                    BaseColumns._ID,
                    ImageColumns.BUCKET_DISPLAY_NAME,
                    ImageColumns.DATE_TAKEN,
                    MediaColumns.DATA,
            };

            @Override
            protected final String[] getProjection() {
                return projection;
            }

            @Override
            protected final Uri getContentUri() {
                return Images.Media.EXTERNAL_CONTENT_URI;
            }
        };

        protected static final DisplayMode VIDEO = new DisplayMode() {
            String[] projection = {
                    BaseColumns._ID,
                    VideoColumns.BUCKET_DISPLAY_NAME,
                    VideoColumns.DATE_TAKEN,
                    MediaColumns.DATA,
            };

            @Override
            protected final String[] getProjection() {
                return projection;
            }

            @Override
            protected final Uri getContentUri() {
                return Video.Media.EXTERNAL_CONTENT_URI;
            }
        };
    }

    /**
     * Binds album tiles: the thumbnail, a title set to the bucket name, and a count taken from
     * mBucketMap.
     */
    public class ImagePickerAdapter extends GalleryAdapter<MediaContent> {

        private BitmapManager manager = BitmapManager.instance();
        AppImageLoader imageLoader = AppImageLoader.getInstance();

        public ImagePickerAdapter(List list, int spanCount) {
            super(list, spanCount);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_gallery_album_view_holder, parent, false);
            ViewHolder viewHolder = new AlbumViewHolder(view);
            makeImageViewSquare(parent, viewHolder);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final MediaContent item = getItem(position);
            holder.item = item;

            AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
            albumViewHolder.imageView.setBackgroundColor(holder.imageView.getContext().getResources().getColor(R.color.transparent));
            setThumbnail(holder, item);

            // Position 0 holds the all-files tile built in loadImages, so it gets the files icon.
            // Other tiles restore the icon the layout was inflated with, because a recycled holder
            // may have shown the files icon.
            if (position == 0) {
                albumViewHolder.icon.setImageResource(R.drawable.files);
            } else {
                albumViewHolder.icon.setImageDrawable(albumViewHolder.defaultIcon);
            }

            ((AlbumViewHolder) holder).title.setText(item.getBucket());
            ((AlbumViewHolder) holder).size.setText(Integer.toString(getBucketSize(item)));

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(item);
                }
            });
        }

        /**
         * For the all-files tile the bucket is the all-files name, so this returns the total
         * number of loaded items.
         */
        private int getBucketSize(MediaContent item) {
            return mBucketMap.get(item.getBucket()).size();
        }

        /**
         * Hands the whole bucket list, not just the cover item, to the picker activity; the cast
         * requires the fragment to be hosted by MediaPickerActivity.
         */
        @Override
        protected void onItemClick(MediaContent item) {
            ((MediaPickerActivity) getActivity()).showItemPickerFragment(mDisplayMode, mBucketMap.get(item.getBucket()));
        }

        @Override
        protected void setThumbnail(ViewHolder holder, MediaContent item) {
            // DisplayMode has only two instances and no equals override, so this is an identity
            // check. Images go through the image loader with the path passed through
            // FileUtils.fixImagePath. Videos get a micro thumbnail looked up by parsing the row id
            // as a long.
            if (mDisplayMode.equals(DisplayMode.IMAGE)) {
                imageLoader.displayImage(FileUtils.fixImagePath(item.getPath()), holder.imageView, GALLERY_IMAGE_OPTIONS);
            } else {
                Bitmap bitmap = manager.getThumbnail(getActivity().getContentResolver(), Long.parseLong(item.getId()), Thumbnails.MICRO_KIND, null, true);
                holder.imageView.setImageBitmap(bitmap);
            }
        }


        private class AlbumViewHolder extends ViewHolder {
            public ImageView icon;
            public TextView title;
            public TextView size;
            private Drawable defaultIcon;

            public AlbumViewHolder(View view) {
                super(view);
                this.icon = (ImageView) view.findViewById(R.id.album_icon);
                // Saves the layout's own icon before anything replaces it, so onBindViewHolder can
                // put it back on recycled holders.
                this.defaultIcon = this.icon.getDrawable();
                this.title = (TextView) view.findViewById(R.id.album_title);
                this.size = (TextView) view.findViewById(R.id.album_size);

            }
        }


    }


}
