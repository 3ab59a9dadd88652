/*
 * Lists the picked attachments as tiles sized from a width in dp, followed by one more tile that
 * asks for more. Positions below the list size are thumbnails loaded through AppImageLoader, and
 * the last position is always the add tile. Taps are resolved when they happen and sent to
 * IOnOptionClicked as onItem(position) or onAdd().
 */
package unique.packagename.features.attachment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Square thumbnails of the attachments, followed by a tile that adds more. A tap on a thumbnail
 * gives its position to the listener.
 */
public class ImageRecyclerAdapter extends RecyclerView.Adapter<ImageRecyclerAdapter.ThumbnailHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_ADD = 1;

    /**
     * Replaced as a whole by swapList; every count and bind reads the current list.
     */
    private ArrayList<MultiAttachmentModel> mItems;
    private final float mItemWidth;
    private final MultiAttachmentsActivity.IOnOptionClicked mListener;

    /**
     * @param itemWidth side of a tile in dp
     */
    public ImageRecyclerAdapter(ArrayList<MultiAttachmentModel> items, float itemWidth, MultiAttachmentsActivity.IOnOptionClicked listener) {
        mItems = items;
        mItemWidth = itemWidth;
        mListener = listener;
    }

    public void swapList(ArrayList<MultiAttachmentModel> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One more than the list, for the add tile, so an empty list still shows that tile.
        return mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < mItems.size() ? TYPE_ITEM : TYPE_ADD;
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        // Converts the dp size to pixels for the tile height, while the width fills the cell.
        // Example: 100 dp on a screen of density 2.0 gives a 200 px tall tile.
        int side = (int) (mItemWidth * parent.getResources().getDisplayMetrics().density);
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
        if (viewType == TYPE_ADD) {
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(android.R.drawable.ic_input_add);
        } else {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        return new ThumbnailHolder(image);
    }

    @Override
    public void onBindViewHolder(final ThumbnailHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            // A video path gives its first frame.
            AppImageLoader.getInstance().displayImage(mItems.get(position).getFullPath().getPath(), (ImageView) holder.itemView);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's position is read at tap time rather than captured at bind time, so
                // inserts or moves made since binding are taken into account. NO_POSITION means
                // the holder no longer maps to an item, and the tap is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (getItemViewType(position) == TYPE_ITEM) {
                    mListener.onItem(position);
                } else {
                    mListener.onAdd();
                }
            }
        });
    }

    static class ThumbnailHolder extends RecyclerView.ViewHolder {
        ThumbnailHolder(View itemView) {
            super(itemView);
        }
    }
}
