/*
 * Shows the bundled wallpapers in a four-column grid. File names listed from the "wallpaper"
 * assets folder become file uris under the app's wallpaper storage folder. Tapping a tile returns
 * its uri to the calling activity under KEY_RESULT_URI and finishes that activity. The adapter
 * keeps a set of selected positions; while it is non-empty, taps toggle selection instead of
 * returning a uri. As an ActionMode.Callback, the fragment builds its menu from the adapter's
 * selection count.
 */
package unique.packagename.features.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class WallpaperGalleryFragment extends VippieFragment implements ActionMode.Callback {
    /**
     * Shared by the grid layout, the margin decoration and the tile-size calculation, so they stay
     * consistent.
     */
    private static final int SPAN_COUNT = 4;
    private static final int MENU_ITEM_DELETE = 0;
    private static final int MENU_ITEM_FORWARD = 1;
    public static final String KEY_RESULT_URI = "key_result_uri";
    private MediaGalleryAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wallpaper_gallery_fragment, null);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.gallery_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), SPAN_COUNT));
        recyclerView.addItemDecoration(new MarginDecoration(getActivity()));
        TextView galleryMessage = (TextView) root.findViewById(R.id.gallery_message);
        ArrayList<String> uris = loadUris();
        // The adapter is attached only when wallpapers exist; otherwise the message stays visible
        // and mAdapter remains null.
        if (!uris.isEmpty()) {
            mAdapter = new MediaGalleryAdapter(this, uris);
            recyclerView.setAdapter(mAdapter);
            galleryMessage.setVisibility(View.GONE);
        }
        return root;
    }

    private static class MarginDecoration extends RecyclerView.ItemDecoration {
        /**
         * A margin between cards.
         */
        private final int margin;

        private MarginDecoration(Context context) {
            margin = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int position = parent.getChildLayoutPosition(view);
            if (position % SPAN_COUNT == 0) {
                outRect.set(0, margin / 2, 0, margin / 2);
            } else {
                outRect.set(0, margin / 2, margin, margin / 2);
            }
        }
    }

    /**
     * Returns an empty list if the assets listing fails or returns null; the failure is logged.
     */
    private ArrayList<String> loadUris() {
        ArrayList<String> uris = new ArrayList<String>();
        String[] files = {};
        try {
            files = getContext().getAssets().list("wallpaper");
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    uris.add(getWallpaperGalleryPath(files[i]));
                }
            }
        } catch (IOException e) {
            Log.e("StorageUtils", e);
        }
        return uris;
    }

    private String getWallpaperGalleryPath(String file) {
        // For example, asset "a.jpg" becomes the file uri of the wallpaper storage folder followed
        // by "a.jpg".
        String path = StorageUtils.getFolder("wallpaper") + file;
        return Uri.fromFile(new File(path)).toString();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private ImageView imageView;
        private LinearLayout checkmark;
        /**
         * The uri string last bound to this holder; the click listener reads it to return the
         * current tile.
         */
        private String item;

        private ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.image);
            checkmark = (LinearLayout) itemView.findViewById(R.id.gallery_check_selection);

        }
    }

    private static class MediaGalleryAdapter extends RecyclerView.Adapter<ViewHolder> {

        private final WallpaperGalleryFragment fragment;
        private List<String> mList;
        /**
         * Holds only positions mapped to true, since deselecting deletes the entry, so size()
         * equals the selection count.
         */
        private SparseBooleanArray selectedItems;
        /**
         * Tile edge in dp, computed once from the screen width.
         */
        private float mTileSize;
        boolean mSelectionMode = false;


        private MediaGalleryAdapter(WallpaperGalleryFragment fragment, List<String> links) {
            this.fragment = fragment;
            this.mList = links;
            this.selectedItems = new SparseBooleanArray(mList.size());
            mTileSize = getRecyclerViewItemSize(fragment.getActivity(), SPAN_COUNT);
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_search_web_thumbnail, parent, false);
            ViewHolder h = new ViewHolder(view);

            // The dp size is converted to pixels, and the same params are applied to the image and
            // the checkmark overlay so the overlay covers the tile exactly.
            int size = UIHelper.getDpAsPx(parent.getContext(), (int) mTileSize);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            h.imageView.setLayoutParams(params);
            if (h.checkmark != null) {
                h.checkmark.setLayoutParams(params);
            }

            return h;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            ViewHolder realHolder = holder;
            realHolder.item = getItem(position);

            holder.imageView.setBackgroundColor(holder.imageView.getContext().getResources().getColor(R.color.transparent));
            setThumbnail(holder, realHolder.item);

            if (selectedItems.get(position)) {
                holder.checkmark.setVisibility(View.VISIBLE);
            } else {
                holder.checkmark.setVisibility(View.GONE);
            }
            // The listener captures this bind's position for toggling, but reads the item from the
            // holder.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectionMode) {
                        toggleSelection(position);
                    } else {
                        onItemClick(holder.item);
                    }
                }
            });
        }

        private void onItemClick(String item) {
            Intent intent = new Intent();
            intent.putExtra(KEY_RESULT_URI, Uri.parse(item));
            fragment.getActivity().setResult(Activity.RESULT_OK, intent);
            fragment.getActivity().finish();
        }

        private void setThumbnail(ViewHolder holder, String item) {
            AppImageLoader.getInstance().displayImage(item, holder.imageView);
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        private String getItem(int position) {
            return mList.get(position);
        }

        /**
         * Converts the screen width to dp, subtracts (spans - 1) margins and divides the rest by
         * spans. For example, 1080 px at density 3 is 360 dp; a 24 px margin is 8 dp, times 3 is
         * 24 dp; (360 - 24) / 4 = 84 dp.
         */
        private float getRecyclerViewItemSize(Activity target, int spans) {
            Display currentDisplay = target.getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            currentDisplay.getMetrics(dm);

            float logicalDensity = target.getResources().getDisplayMetrics().density;
            float dpHeight = dm.widthPixels / logicalDensity;
            float margins = target.getResources().getDimension(R.dimen.recycler_margin) / logicalDensity * (spans - 1);
            return (dpHeight - margins) / spans;
        }

        /**
         * Selection mode stays on while anything is selected. notifyItemChanged rebinds only this
         * tile so its checkmark updates.
         */
        private void toggleSelection(int position) {
            if (selectedItems.get(position, false)) {
                selectedItems.delete(position);
            } else {
                selectedItems.put(position, true);
            }
            mSelectionMode = getSelectedItemCount() > 0;
            notifyItemChanged(position);
        }

        private int getSelectedItemCount() {
            return selectedItems.size();
        }

        /**
         * SparseBooleanArray keeps its keys in ascending order, so the returned items follow grid
         * order.
         */
        private List<String> getSelectedItems() {
            List<String> data = new ArrayList<String>(selectedItems.size());
            for (int i = 0; i < selectedItems.size(); i++) {
                data.add(getItem(selectedItems.keyAt(i)));
            }
            return data;
        }
    }

    private void deleteItem(Object item) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Rebuilds the menu on each prepare call, with delete at order 0 and forward at order 1. It
     * returns false when nothing is selected.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int selectedCount = mAdapter.getSelectedItemCount();
        Log.d("MediaGalleryFragment onPrepareActionMode() selectedcount: " + selectedCount);
        menu.clear();
        if (selectedCount > 0) {
            menu.add(Menu.NONE, MENU_ITEM_FORWARD, 1, "");
            setParamsForActionMenu(menu, MENU_ITEM_FORWARD, R.drawable.ic_forward);
            mode.setTitle(getString(R.string.gallery_selected, String.valueOf(selectedCount)));
            menu.add(Menu.NONE, MENU_ITEM_DELETE, 0, "");
            setParamsForActionMenu(menu, MENU_ITEM_DELETE, R.drawable.ic_delete_w);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Delete hands each selected uri string to deleteItem. Any click ends the action mode.
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:
                List<String> items = mAdapter.getSelectedItems();
                for (Object eventData : items) {
                    deleteItem(eventData);
                }
                break;
            default:
                break;
        }
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * Looks up the item just added by id, sets its icon and always shows it in the action bar.
     */
    private MenuItem setParamsForActionMenu(Menu menu, int id, int icon) {
        MenuItem itemMenu = menu.findItem(id).setIcon(icon);
        itemMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return itemMenu;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.media_links_docs);
    }
}
