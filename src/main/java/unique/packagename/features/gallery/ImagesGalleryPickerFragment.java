/*
 * Shows a grid of media items that are handed in through setExtraContent, and returns the chosen
 * items to the hosting activity as content URIs. A single tap returns that one item at once. A
 * long press toggles multi-selection, and the action mode's confirm item then returns every
 * selected item. Both paths go through sendResults, which sets RESULT_OK with a "multi_uris" list
 * and finishes the activity. setExtraContent has to run before the view and adapter are built,
 * because getAdapter wraps the current mList and mDisplayMode picks both the URI base and how
 * thumbnails load.
 */
package unique.packagename.features.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.camera.BitmapManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImagesGalleryPickerFragment extends GalleryFragment {

    /**
     * Passed to ImagePickerAdapter as its column count.
     */
    protected static final int SPAN_COUNT = 4;
    /**
     * Id of the single confirm item; Menu.FIRST is 1, so the id is 3.
     */
    protected static final int MENU_ITEM_PICK = Menu.FIRST + 2;
    private GestureDetector mGestureDetector;

    /**
     * IMAGE mode loads thumbnails from file paths, and any other mode loads video micro
     * thumbnails; the mode's content URI is also the base for every returned URI.
     */
    private AlbumsGalleryPickerFragment.DisplayMode mDisplayMode;
    protected List<MediaContent> mList = new ArrayList<>();
    private Map<String, List<MediaContent>> mBucketMap;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        mBucketMap = new HashMap<>();

        // A null or empty list returns the view without calling showGallery.
        if (mList != null && !mList.isEmpty()) {
            showGallery();
        }

        return view;
    }

    @Override
    public String getName(Context context) {
        return getString(R.string.media_picker_title);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        final int count = mAdapter.getSelectedItemCount();
        Log.d("GalleryFragment onPrepareActionMode() selectedcount: " + count);

        // The menu is rebuilt on every prepare, so the confirm item appears only while at least
        // one item is selected; with zero selected the menu stays cleared and the method returns
        // false.
        menu.clear();
        if (count > 0) {
            menu.add(Menu.NONE, MENU_ITEM_PICK, Menu.FIRST, "");
            setParamsForActionMenu(menu, MENU_ITEM_PICK, R.drawable.ic_check_white);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_PICK: {
                // Each selected item becomes one URI, in the order the adapter returns them.
                List<MediaContent> selected = mAdapter.getSelectedItems();
                ArrayList<Uri> list = new ArrayList<>();
                for (MediaContent m: selected) {
                    list.add(getMediaItemContentUri(m));
                }
                sendResults(list);
            }
                break;
            default: {
            }
        }
        // The mode is closed for any item id, including unknown ones, and the shared mActionMode
        // reference is dropped.
        mode.finish();
        mActionMode = null;
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @SuppressWarnings("ConstantConditions") @Override
    @NonNull
    protected RecyclerView.LayoutManager getLayoutManager() {
        return super.getLayoutManager();
    }

    @Override
    protected GalleryAdapter getAdapter() {
        // Wraps whatever list setExtraContent stored, so items passed later do not reach an
        // adapter that has already been built.
        return new ImagePickerAdapter(mList, SPAN_COUNT);
    }

    @Override
    protected void deleteItem(Object item) {
        // do nothing
    }

    @Override
    protected void forwardItems(List<Object> selected) {
        // do nothing
    }

    /**
     * Called only from the adapter's long-click listener with a position that is known to be
     * bound.
     */
    private void myToggleSelection(int pos) {
        mAdapter.toggleSelection(pos);
        mAdapter.getSelectedItemCount();
    }

    protected Uri getMediaItemContentUri(MediaContent item) {
        return Uri.parse(mDisplayMode.getContentUri().toString() + "/" + item.getId());
    }

    /**
     * Always the external-storage images table, whatever mDisplayMode is.
     */
    protected Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Stores the list by reference and does not copy it; MediaPickerActivity calls this before
     * committing the fragment.
     */
    public void setExtraContent(AlbumsGalleryPickerFragment.DisplayMode displayMode, List<MediaContent> mediaContents) {
        mDisplayMode = displayMode;
        mList = mediaContents;
    }

    /**
     * A null or empty list still yields RESULT_OK, but with an Intent that has no "multi_uris"
     * extra; the fragment must be attached, because getActivity is dereferenced.
     */
    protected void sendResults(ArrayList<Uri> uris) {
        Activity activity = getActivity();
        Intent data = new Intent();
        if (uris != null && !uris.isEmpty()) {
            data.putParcelableArrayListExtra("multi_uris", uris);
        }
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Wraps one URI in a one-element list, so single taps and multi-select share the same
     * "multi_uris" result format.
     */
    protected void sendResult(Uri uri) {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        sendResults(uris);
    }

    public class ImagePickerAdapter extends GalleryAdapter<MediaContent> {

        /**
         * One listener instance is shared by every bound row; it resolves the row's current
         * adapter position and skips NO_POSITION, which is returned for views no longer tied to an
         * item.
         */
        View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                int pos = mGalleryRecycler.getChildAdapterPosition(view);
                if (pos != RecyclerView.NO_POSITION) {
                    myToggleSelection(pos);
                }
                // Returning true consumes the long press.
                return true;
            }
        };
        private BitmapManager manager;
        private AppImageLoader imageLoader;

        ImagePickerAdapter(List<MediaContent> items, int numColumns) {
            super(items, numColumns);
            manager = BitmapManager.instance();
            imageLoader = AppImageLoader.getInstance();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Attached after super binds the row, so the same listener is reapplied each time a
            // view is recycled.
            holder.view.setOnLongClickListener(mOnLongClickListener);
        }

        @Override
        protected void onItemClick(MediaContent item) {
            Uri uri = getMediaItemContentUri(item);
            sendResult(uri);
        }

        @Override
        protected void setThumbnail(ViewHolder holder, MediaContent item){
            // In non-IMAGE mode the id must parse as a long, or Long.parseLong throws; the
            // thumbnail call returns the bitmap directly, so binding waits for it.
            if (mDisplayMode.equals(AlbumsGalleryPickerFragment.DisplayMode.IMAGE)) {
                imageLoader.displayImage(FileUtils.fixImagePath(item.getPath()), holder.imageView, AppImageLoader.GALLERY_IMAGE_OPTIONS);
            } else {
                ContentResolver cr = getActivity().getContentResolver();
                Bitmap bmp = manager.getThumbnail(cr, Long.parseLong(item.getId()), MediaStore.Video.Thumbnails.MICRO_KIND, null, true);
                holder.imageView.setImageBitmap(bmp);
            }
        }
    }
}
