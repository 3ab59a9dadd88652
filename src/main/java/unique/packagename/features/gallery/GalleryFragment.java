/*
 * Base fragment for grid galleries with multi-select. Subclasses supply the adapter, span count,
 * thumbnail loading, item taps, delete and forward, and showGallery attaches the adapter once data
 * exists. Selection lives in the adapter's SparseBooleanArray. Toggling it starts, refreshes or
 * finishes a contextual action mode whose callback is this fragment, and onPrepareActionMode
 * rebuilds the forward and delete buttons and the count title on each invalidate. Tiles are sized
 * square from the screen width, the span count and the recycler margin.
 */
package unique.packagename.features.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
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

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.ui.UIHelper;

public abstract class GalleryFragment extends VippieFragment implements ActionMode.Callback {

    /**
     * Menu item ids that also serve as order values, so delete sorts before forward.
     */
    private static final int MENU_ITEM_DELETE = 0;
    private static final int MENU_ITEM_FORWARD = 1;
    public static final int SPAN_COUNT = 4;
    protected RecyclerView mGalleryRecycler;
    protected TextView mEmptyMessage;
    protected ActionMode mActionMode;
    protected GalleryAdapter mAdapter;
    protected Handler mHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_fragment_media_pick, null);
        mGalleryRecycler = (RecyclerView) v.findViewById(R.id.gallery_recycler);
        mGalleryRecycler.setLayoutManager(getLayoutManager());
        mEmptyMessage = (TextView) v.findViewById(R.id.gallery_message);

        // Finishes an action mode still open when the view is rebuilt, so no selection bar
        // outlives the old view.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }

        return v;
    }

    @NonNull
    protected RecyclerView.LayoutManager getLayoutManager() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), getSpanCount());
        return gridLayoutManager;
    }

    protected int getSpanCount() {
        return SPAN_COUNT;
    }

    protected abstract GalleryAdapter getAdapter();

    protected void showGallery() {
        mAdapter = getAdapter();
        // An adapter with no items is not attached, which leaves both the empty message's
        // visibility and the recycler's current adapter unchanged.
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            mGalleryRecycler.setAdapter(mAdapter);
            mEmptyMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // Runs after every invalidate from handleActionMode, so the menu is cleared and rebuilt
        // each time to track the count.
        int selectedItemCount = mAdapter.getSelectedItemCount();
        Log.d("GalleryFragment onPrepareActionMode() selectedcount: " + selectedItemCount);

        menu.clear();
        if (selectedItemCount > 0) {
            menu.add(0, MENU_ITEM_FORWARD, MENU_ITEM_FORWARD, "");
            setParamsForActionMenu(menu, MENU_ITEM_FORWARD, R.drawable.ic_forward);
            // The count is formatted into gallery_selected as a string, so three selected items
            // pass "3".
            mode.setTitle(getString(R.string.gallery_selected, String.valueOf(selectedItemCount)));

            menu.add(0, MENU_ITEM_DELETE, MENU_ITEM_DELETE, "");
            setParamsForActionMenu(menu, MENU_ITEM_DELETE, R.drawable.ic_delete_w);
            return true;
        }


        // Returning false reports that the menu was not updated, since there is nothing to act on.
        return false;
    }


    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {
            case MENU_ITEM_DELETE:
                // Delete is applied one item at a time, while forward receives the whole selected
                // list at once.
                for (Object media : mAdapter.getSelectedItems()) {
                    deleteItem(media);
                }
                break;

            case MENU_ITEM_FORWARD:
                forwardItems(mAdapter.getSelectedItems());
                break;
        }

        mode.finish();
        // onDestroyActionMode also clears the field and the selection.
        mActionMode = null;

        return true;
    }

    protected abstract void deleteItem(Object media);

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        mAdapter.mSelectionMode = false;
        mAdapter.clearSelections();
    }

    /**
     * Looks up the item just added by its id, sets its icon and forces it onto the action bar.
     */
    protected MenuItem setParamsForActionMenu(Menu menu, int item, int icon) {
        MenuItem menuItem = menu.findItem(item).setIcon(icon);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return menuItem;
    }

    /**
     * Returns the tile width in dp: the screen width in dp, minus the recycler margin (converted
     * to dp) once per gap between columns, divided by the column count. For example, 1080 px wide
     * at density 3 with a 6 px margin and 4 columns gives (360 − 2 × 3) / 4 = 88.5 dp.
     */
    public static float getRecyclerViewItemSize(Activity activity, int spanCount) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float density = activity.getResources().getDisplayMetrics().density;
        float size = ((metrics.widthPixels / density) - (activity.getResources().getDimension(R.dimen.recycler_margin) / density * ((float) spanCount - 1))) / (float) spanCount;
        return size;
    }

    protected abstract void forwardItems(List<Object> selectedItems);


    @Override
    public String getName(Context context) {
        return context.getString(R.string.gallery_title);
    }


    public abstract class GalleryAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

        /**
         * True while at least one position is selected; while it is true, taps toggle selection
         * instead of calling onItemClick.
         */
        boolean mSelectionMode = false;
        protected List<T> mList;
        /**
         * Keys are adapter positions, so selections refer to positions rather than to items.
         */
        protected SparseBooleanArray selectedItems;
        private float mTileSize;
        private int mSpan;

        /**
         * The tile size is computed once here, so the adapter must be built while the fragment is
         * attached to an activity.
         */
        public GalleryAdapter(List<T> list, int spanCount) {
            mList = list;
            mSpan = spanCount;
            selectedItems = new SparseBooleanArray(mList.size());
            mTileSize = getRecyclerViewItemSize(getActivity(), mSpan);
        }

        /**
         * Flips the position's flag and recomputes mSelectionMode from the remaining count. It
         * then syncs the action mode and rebinds only that tile so its checkmark updates.
         */
        public void toggleSelection(int pos) {
            if (selectedItems.get(pos, false)) {
                selectedItems.delete(pos);
            } else {
                selectedItems.put(pos, true);
            }
            mSelectionMode = getSelectedItemCount() > 0;
            handleActionMode();
            notifyItemChanged(pos);

        }

        /**
         * Starts the action mode on the first selection and invalidates it on every change so
         * onPrepareActionMode refreshes. When the selection empties, it finishes the mode and
         * clears the field.
         */
        protected void handleActionMode() {
            if (mSelectionMode) {
                if (mActionMode == null) mActionMode = getActivity().startActionMode(GalleryFragment.this);
                mActionMode.invalidate();
            } else if (mActionMode != null) {
                mActionMode.finish();
                mActionMode = null;
            }
        }


        public void clearSelections() {
            selectedItems.clear();
            notifyDataSetChanged();
        }

        public int getSelectedItemCount() {
            return selectedItems.size();
        }

        /**
         * SparseBooleanArray keeps its keys sorted, so items come back in ascending position
         * order.
         */
        public List<T> getSelectedItems() {
            List<T> items = new ArrayList<T>(selectedItems.size());
            for (int i = 0; i < selectedItems.size(); i++) {
                items.add(getItem(selectedItems.keyAt(i)));
            }
            return items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_search_web_thumbnail, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            makeImageViewSquare(parent, viewHolder);
            return viewHolder;
        }

        /**
         * Takes the width from getRecyclerViewItemSize, passed through UIHelper.getDpAsPx, as both
         * width and height. The checkmark overlay gets the same params so it matches the image.
         */
        protected void makeImageViewSquare(ViewGroup parent, ViewHolder viewHolder) {
            int dpTileSize = UIHelper.getDpAsPx(parent.getContext(), mTileSize);
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(dpTileSize, dpTileSize);
            viewHolder.imageView.setLayoutParams(imageLayoutParams);
            if (viewHolder.checkmark != null)
                viewHolder.checkmark.setLayoutParams(imageLayoutParams);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.item = getItem(position);
            holder.imageView.setBackgroundColor(holder.imageView.getContext().getResources().getColor(R.color.transparent));
            setThumbnail(holder, (T) holder.item);

            // Reads the stored flag, so recycled holders show the checkmark only for selected
            // positions.
            if (selectedItems.get(position)) {
                holder.checkmark.setVisibility(View.VISIBLE);

            } else {
                holder.checkmark.setVisibility(View.GONE);
            }


            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Outside selection mode, a tap opens the item through onItemClick; inside it,
                    // a tap toggles that position.
                    if (mSelectionMode) {
                        if (getActivity() instanceof MediaPickerActivity) {
                            // Once the selection size reaches getMaxItem, taps can only deselect
                            // positions that are already selected.
                            if (selectedItems.size() < ((MediaPickerActivity) getActivity()).getMaxItem()) {
                                toggleSelection(position);
                            } else if (selectedItems.get(position, false)) {
                                selectedItems.delete(position);
                                mSelectionMode = getSelectedItemCount() > 0;
                                handleActionMode();
                                notifyItemChanged(position);
                            }
                        } else {
                            toggleSelection(position);
                        }
                    } else onItemClick((T) holder.item);

                }
            });


        }

        protected abstract void setThumbnail(ViewHolder holder, T item);

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public T getItem(int position) {
            T item = mList.get(position);
            return item;
        }

        protected abstract void onItemClick(T item);


    }

    /**
     * Looks up every view id once; a field is null when the inflated layout lacks its id, which is
     * why makeImageViewSquare checks checkmark.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView icon;
        public ImageView smallIcon;
        public TextView label;
        public View view;
        public LinearLayout infoSection;
        public LinearLayout checkmark;
        /**
         * The bound data item, set on each bind and cast back to T for thumbnail and click
         * handling.
         */
        public Object item;


        public ViewHolder(View view) {
            super(view);
            this.view = view;
            this.imageView = (ImageView) view.findViewById(R.id.image);
            this.infoSection = (LinearLayout) view.findViewById(R.id.gallery_info_section);
            this.label = (TextView) view.findViewById(R.id.gallery_info_label);
            this.smallIcon = (ImageView) view.findViewById(R.id.gallery_info_icon_small);
            this.icon = (ImageView) view.findViewById(R.id.gallery_icon);
            this.checkmark = (LinearLayout) view.findViewById(R.id.gallery_check_selection);


        }


    }

    /**
     * Spaces tiles by column. A tile whose position is a multiple of the span count (the first
     * column) gets no right offset, and every other tile gets a full margin on its right. Each
     * tile gets half a margin above and below, so rows sit a full margin apart. With 4 columns,
     * positions 0, 4 and 8 have no right offset.
     */
    public class MarginDecoration extends RecyclerView.ItemDecoration {
        private int margin;

        public MarginDecoration(Context context) {
            margin = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildLayoutPosition(view) % getSpanCount() == 0) {
                outRect.set(0, margin / 2, 0, margin / 2);
            } else {
                outRect.set(0, margin / 2, margin, margin / 2);
            }
        }
    }
}
