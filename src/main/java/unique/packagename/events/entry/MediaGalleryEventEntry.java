/*
 * Renders one event as a square tile in a four-column media gallery and opens the matching viewer
 * when the tile is tapped. newView inflates the layout, fills a ViewHolder and sizes the image and
 * selection overlay from the screen width. bindView then reads the event's subtype from the
 * holder's data and shows an image thumbnail, a video thumbnail with a play overlay, or a flat
 * colour with a music overlay. When a thumbnail file is not on disk yet, the attachment is queued
 * for processing instead of being shown.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.attachment.AttachmentViewerActivity;
import unique.packagename.features.player.GalleryAudioPlayerActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.SquareImageView;

public class MediaGalleryEventEntry extends EventEntry{

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache cache) {
		return new ViewHolder(cache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parent,
			Cursor cursor, IEntryTypeProvider.ViewMode mode, IEntryCache cache) {
		View view = inflateWrappedView(inflater, parent, cursor, R.layout.media_event_entry, mode, cache);
		final ViewHolder holder = new ViewHolder(cache);
		holder.imageLoader = AppImageLoader.getInstance();
		holder.image = (SquareImageView) view.findViewById(R.id.image);
		holder.loading = (ProgressBar) view.findViewById(R.id.loading);
		holder.playButton = (ImageView)view.findViewById(R.id.play_button);
		holder.checkSection = (LinearLayout)view.findViewById(R.id.gallery_check_selection);
		// The side length is computed in dp for RECYCLER_COLUMN columns and truncated to whole dp
		// before it is converted to pixels; the parent's context must be an Activity, or the cast
		// inside getRecyclerViewItemSize throws.
		makeImageViewSquare(parent, holder, (int)getRecyclerViewItemSize(parent.getContext(), RECYCLER_COLUMN));
		// Tagging the view with this holder is what lets bindView and onItemClick read the views
		// back without searching the hierarchy again.
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor,
			EventsSearchQuery searchQuery, IEntryCache cache) {
		super.bindView(view, context, cursor, searchQuery, cache);
		ViewHolder holder = (ViewHolder) view.getTag();
		// subtypes: 2 = image, 3 = video, 4 = sound
		if(holder.data.getSubtype() == 2) {
			// Each branch sets the play button's visibility because rows are recycled, and an
			// image tile reused from a video tile would otherwise keep the play overlay.
			holder.playButton.setVisibility(View.GONE);
			setImage(holder, context);
		}else if(holder.data.getSubtype() == 3) {
			setVideoImage(context,holder);
			holder.playButton.setVisibility(View.VISIBLE);
			holder.playButton.setBackgroundResource(R.drawable.button_attachments_play);
		}else if(holder.data.getSubtype() == 4){
			holder.playButton.setVisibility(View.VISIBLE);
			holder.playButton.setBackgroundResource(R.drawable.music);
			setAudioImage(holder);
		}
	}
	
	private void setImage(ViewHolder holder, Context context) {
		ImageAttachmentEventData messageData = (ImageAttachmentEventData) holder.data;
		String path = messageData.resolveThumpPath();
		// Clearing first stops a recycled tile from showing the previous row's picture while the
		// new thumbnail loads, or when there is no thumbnail at all.
		holder.image.setImageDrawable(null);
		if(!TextUtils.isEmpty(path)) {
			//check if file exists, if not, then process attachment
			if(new File(path).exists()){
				// The spinner appears when loading starts and is hidden in each of the three
				// callbacks that end a load, so a failed or cancelled load also removes it.
				holder.imageLoader.displayImage(path, holder.image, AppImageLoader.OPTIONS_GALLERY,new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.loading.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						holder.loading.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						holder.loading.setVisibility(View.GONE);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						holder.loading.setVisibility(View.GONE);
						
					}
				});
			} else {
				// Skipped while a transaction is pending or has failed, so rebinding the same row
				// while scrolling does not queue the attachment again.
				if(!messageData.isPendingTransaction() && !messageData.isError()){
					messageData.saveForProcessing(context);
				}
			}
		}
	}
	
	private void setVideoImage(Context context, ViewHolder holder) {
		ImageAttachmentEventData messageData = (ImageAttachmentEventData) holder.data;
		String path = messageData.resolveThumpPath();
		holder.image.setImageDrawable(null);
			//check if file exists, if not, then process attachment
			File file = new File(path);
			if(file.exists()){
				// No listener is passed, so video thumbnails load without showing the progress
				// spinner.
				holder.imageLoader.displayImage(path, holder.image,AppImageLoader.OPTIONS_GALLERY, null);
			} else {
				if(!messageData.isPendingTransaction() && !messageData.isError()){
					messageData.saveForProcessing(context);
				}
			}
	}
	
	private void setAudioImage(ViewHolder holder){
		// Audio has no thumbnail; a solid colour resource fills the tile, and the music icon set
		// in bindView marks it.
		holder.image.setImageResource(R.color.vippie_violet);
	}
	
	@Override
	public void onItemClick(View v, Activity activity, Object data) {
		ViewHolder holder = (ViewHolder)(v.getTag());
		
		if(holder.data.getSubtype() == 2){
			ImageAttachmentEventData messageData = (ImageAttachmentEventData) holder.data;
			Intent intent = new Intent(activity, AttachmentViewerActivity.class);
			AttachmentViewerActivity.addExtraDataToIntent(intent, messageData);
			activity.startActivity(intent);
		}else if(holder.data.getSubtype() == 3){
			VideoAttachmentEventData messageData = (VideoAttachmentEventData) holder.data;
			Intent intent = new Intent(activity, AttachmentViewerActivity.class);
			AttachmentViewerActivity.addExtraDataToIntent(intent, messageData);
			activity.startActivity(intent);
		}else{
			Intent intent = new Intent(activity, GalleryAudioPlayerActivity.class);
			intent.putExtra("number", holder.data.getNumber());
			intent.putExtra("data", holder.data);
			activity.startActivity(intent);
		}
	}
	
	private static final int RECYCLER_COLUMN = 4;
    private float getRecyclerViewItemSize(Context c, int column){
    	Activity activity = (Activity)c;
    	Display display = activity.getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
    	// Works in dp. For example, a 1080-pixel-wide screen at density 3 is 360 dp; if
    	// recycler_margin is 6 px, the three gaps between four columns take 6 dp, leaving (360 −
    	// 6) / 4 = 88.5 dp per item, which newView truncates to 88.
    	float screenWidth = metrics.widthPixels / activity.getResources().getDisplayMetrics().density;
		float helperSpace = activity.getResources().getDimension(R.dimen.recycler_margin) / activity.getResources().getDisplayMetrics().density * (column - 1);
		float itemSize = (screenWidth - helperSpace) / column;
		return itemSize;
    }
    private void makeImageViewSquare(View rootView, ViewHolder holder, int size){
	      // The same pixel value is used for width and height on both the image and the selection
	      // overlay, so the two cover the same square.
	      int px = UIHelper.getDpAsPx(rootView.getContext(), size);
		  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px, px);
		  holder.image.setLayoutParams(params);
		  holder.checkSection.setLayoutParams(params);
    }
    
    public static class ViewHolder extends EventEntry.ViewHolder{
    	SquareImageView image;
    	ProgressBar loading;
    	ImageView playButton;
    	LinearLayout checkSection;
    	
		public ViewHolder(IEntryCache cache) {
			super(cache);
		}
    }
}
