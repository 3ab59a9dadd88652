/*
 * Shows a list of attachment files as pager pages: an image page for type 2 and a video page for
 * any other type. Image pages display the file in a CropImageView with cropping turned off. Video
 * pages start playback at once and, once prepared, attach a MyMediaControler that a tap on the
 * page shows. lastUsedControler remembers the last tapped controller so it can be hidden when
 * another page is built or when disableMediaController is called.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.isseiaoki.simplecropview.CropImageView;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

public class ImagePagerAdapter extends PagerAdapter {

	private ArrayList<MultiAttachmentModel> attachmentPathsList;
	private final LayoutInflater inflater;
	private final Context context;
	public static final String TAG = "PagerAdapterItem";
	private MyMediaControler lastUsedControler;

	ImagePagerAdapter(Context context, ArrayList<MultiAttachmentModel> attachmentPathsList) {
		this.attachmentPathsList = attachmentPathsList;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public int getCount() {
		return attachmentPathsList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	private View instantiateItemVideo(ViewGroup container, final int position) {
		final View itemView = inflater.inflate(R.layout.multi_attachment_pager_video_item, container, false);
		final VideoView videoView = (VideoView) itemView.findViewById(R.id.video);
		// Playback starts right away with the view on top; seekTo(100) is a position in
		// milliseconds.
		videoView.setVideoPath(attachmentPathsList.get(position).getFullPath().getPath());
		videoView.seekTo(100);
		videoView.setZOrderOnTop(true);
		videoView.start();
		videoView.requestFocus();
		videoView.performClick();
		// Setup that needs a prepared player puts the view back below the window and attaches a
		// hidden controller.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				final MyMediaControler mController = new MyMediaControler(context);
				videoView.setZOrderOnTop(false);
				mController.setMediaPlayer(videoView);
				mController.hide();
				videoView.setMediaController(mController);
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A tap restarts from the beginning and shows the controller, recording it
						// so instantiateItem and disableMediaController can hide it.
						videoView.seekTo(0);
						mController.showController();
						lastUsedControler = mController;
					}
				});
			}
		});
		return itemView;
	}

	private View instantiateItemImage(ViewGroup container, final int position) {

		final View itemView = inflater.inflate(R.layout.multi_attachment_pager_image_item, container, false);
		final CropImageView imageView = (CropImageView) itemView.findViewById(R.id.image);
		imageView.setCropEnabled(false);
		imageView.setCropMode(CropImageView.CropMode.RATIO_FREE);

		// Shows the full file, not a thumbnail, in the crop view.
		AppImageLoader.getInstance().displayImage(attachmentPathsList.get(position).getFullPath().getPath(), imageView);
		return itemView;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// Hides the controller of a previously tapped video so it does not stay over a newly built
		// page.
		if (lastUsedControler != null) {
			lastUsedControler.hide();
		}
		View itemView;
		// type 2 is an image attachment
		if (attachmentPathsList.get(position).getType() == 2) {
			itemView = instantiateItemImage(container, position);

		} else {
			itemView = instantiateItemVideo(container, position);
		}
		container.addView(itemView);
		// The tag is TAG plus the position, for example PagerAdapterItem3 for position 3, so a
		// page view can be found by tag.
		itemView.setTag(TAG + position);
		return itemView;
	}

	/**
	 * Update adapter with new list.
	 * 
	 * @param attachmentPathsList
	 *            the new list
	 */
	public void swapList(ArrayList<MultiAttachmentModel> attachmentPathsList) {
		// Because getItemPosition returns POSITION_NONE, this notify call rebuilds every page from
		// the new list.
		this.attachmentPathsList = attachmentPathsList;
		notifyDataSetChanged();
	}

	/**
	 * Remove an item from the pager.
	 * 
	 * @param container
	 *            primary container
	 * @param position
	 *            item position
	 * @param object
	 *            the object
	 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, Object)
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Update the current item in the pager.
	 * 
	 * @param itemView
	 *            the item view to reload
	 * @param position
	 *            the item index that need to be updated
	 */
	public void reloadCurrentItem(View itemView, int position) {

		AppImageLoader imageLoader = AppImageLoader.getInstance();
		// Expects an image page. The cached copy is evicted first so the loader reads the file
		// again instead of showing the old bitmap.
		final CropImageView imageView = (CropImageView) itemView.findViewById(R.id.image);
		String uri = attachmentPathsList.get(position).getFullPath().getPath();
		AppImageLoader.getInstance().removeFromCache(uri);
		imageLoader.displayImage(uri, imageView);
	}

	public void disableMediaController() {
		if (lastUsedControler != null) {
			// Does nothing until some video page has been tapped.
			lastUsedControler.hide();
		}
	}
}
