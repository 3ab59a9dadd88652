/*
 * Feeds a swipeable viewer with image and video attachments read from a cursor. It builds one page
 * per row and cycles through the rows five times by taking each pager position modulo the row
 * count. Each page shows whichever local original or thumbnail file exists. When the full file is
 * missing, the page starts a full-size download whose Progress is kept per event id in
 * progressHashMap. onProgressChanged stores incoming progress and tells the caller whether to
 * refresh, and pages instantiated afterwards read that stored state through
 * startDownloadFullContent.
 */
package unique.packagename.features.attachment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.HashMap;

import unique.packagename.R;
import unique.packagename.attachement.Progress;
import unique.packagename.attachement.ProgressStateChange;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.util.imageloader.AppImageLoader;

public class AttachmentViewerCursorAdapter extends PagerAdapter {

	private AppImageLoader imageLoader = AppImageLoader.getInstance();
	/**
	 * Minimum growth in sent kilobytes between two UPDATE events before onProgressChanged asks for
	 * a UI refresh.
	 */
	private final int UPDATE_PROGRESS_THRESHOLD = 100;

	private Cursor cursor;
	private Context context;
	/**
	 * Latest Progress per event id, written by startDownloadFullContent and onProgressChanged and
	 * read whenever a page is built so it can show the current download state.
	 */
	private HashMap<Long, Progress> progressHashMap = new HashMap<Long, Progress>();
	private LayoutInflater inflater;

	public AttachmentViewerCursorAdapter(Context context, Cursor c) {
		super();
		this.cursor = c;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Closes the previous cursor before taking the new one, so the adapter owns the cursor it is
	 * given.
	 */
	public void swapCursor(Cursor c) {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		cursor = c;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// Reports five pages per row; instantiateItem and getDataFromPosition fold the position
		// back with modulo, so with 3 rows page 7 shows row 1.
		return cursor.getCount() * 5;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and re-create every page on notifyDataSetChanged, so
		// a swapped cursor or new progress state is shown.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Folds the pager position onto a row; the cursor must hold at least one row, or the
		// modulo divides by zero.
		position = position % cursor.getCount();
		View viewLayout;
		// The event data objects built in the helpers below read the cursor's current row, so they
		// depend on this move.
		cursor.moveToPosition(position);
		// column 7 holds the event subtype; 2 is an image attachment
		if (cursor.getInt(7) == 2) {
			viewLayout = inflater.inflate(R.layout.image_viewer_item, container, false);
			ImageViewTouch imageView = (ImageViewTouch) viewLayout.findViewById(R.id.image);

			imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
			ProgressBar emptyImageProgress = (ProgressBar) viewLayout.findViewById(R.id.empty_image_progress);
			ProgressBar progress = (ProgressBar) viewLayout.findViewById(R.id.progress);
			TextView progressText = (TextView) viewLayout.findViewById(R.id.progress_text);
			instantiateItemForImage(imageView, emptyImageProgress, progress, progressText);
		} else {
			viewLayout = inflater.inflate(R.layout.video_viewer_item, container, false);
			ImageView imageView = (ImageView) viewLayout.findViewById(R.id.image);

			ProgressBar emptyImageProgress = (ProgressBar) viewLayout.findViewById(R.id.empty_image_progress);
			ProgressBar progress = (ProgressBar) viewLayout.findViewById(R.id.progress);
			TextView progressText = (TextView) viewLayout.findViewById(R.id.progress_text);
			instantiateItemForVideo(imageView, emptyImageProgress, progress, progressText);
		}

		// The same view is added and returned as the page key, which isViewFromObject compares by
		// identity.
		container.addView(viewLayout);

		return viewLayout;
	}

	private void instantiateItemForVideo(ImageView imageView,
			ProgressBar emptyImageProgress, ProgressBar progress,
			TextView progressText) {
		final VideoAttachmentEventData data = new VideoAttachmentEventData(cursor);
		String thumbPath = data.resolveThumpPath();
		File temp = new File(thumbPath);
		// Shows the thumbnail when it is on disk; otherwise the spinner stays visible in its
		// place.
		if (temp.exists()) {
			emptyImageProgress.setVisibility(View.INVISIBLE);
			this.imageLoader.displayImage(thumbPath, imageView);
		} else {
			emptyImageProgress.setVisibility(View.VISIBLE);
		}
		
		final File videoFile = new File(data.resolveOrigPath());
		// Download tracking is started only while the full video file is absent.
		if (!videoFile.exists()) {
			startDownloadFullContent(progress, progressText, data);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked at click time rather than when the page is built, so a download that
				// finishes later can still be played.
				if(videoFile.exists() && videoFile.canRead()){
					Uri videoUri = Uri.parse("file://" + videoFile.getPath());             
					// Opened through an ACTION_VIEW intent with a file URI and mp4 type; a tap
					// does nothing if the file is missing or unreadable.
					Intent objIntent = new Intent(android.content.Intent.ACTION_VIEW);
					objIntent.setDataAndType(videoUri, "video/mp4");
					context.startActivity(objIntent);
				}
				
			}
		});
	}

	private void instantiateItemForImage(final ImageViewTouch imageView, ProgressBar emptyImageProgress, ProgressBar progress, TextView progressText) {
		ImageAttachmentEventData imageData = new ImageAttachmentEventData(cursor);
		// With no attachment source id, only the temp original and temp thumbnail paths are tried
		// and no download is started.
		if (TextUtils.isEmpty(imageData.getAttachmentSourceId())) {
			File temp = new File(imageData.getTempOrigPath());
			if (temp.exists()) {
				emptyImageProgress.setVisibility(View.INVISIBLE);
				this.imageLoader.displayImage(imageData.getTempOrigPath(), imageView, AppImageLoader.OPTIONS_ATTACHMENT_VIEWER);
			} else {

				temp = new File(imageData.getTempThumbPath());
				if (temp.exists()) {
					emptyImageProgress.setVisibility(View.INVISIBLE);
					this.imageLoader.displayImage(imageData.getTempThumbPath(), imageView);
				} else {
					emptyImageProgress.setVisibility(View.VISIBLE);
				}

			}
		} else {
			// Otherwise the stored original is preferred, then the thumbnail, and a full download
			// is started whenever the original is missing.
			File temp = new File(imageData.getOrigPath());
			if (temp.exists()) {
				emptyImageProgress.setVisibility(View.INVISIBLE);
				this.imageLoader.displayImage(imageData.getOrigPath(), imageView, AppImageLoader.OPTIONS_ATTACHMENT_VIEWER);
			} else {
				temp = new File(imageData.getThumpPath());
				if (temp.exists()) {
					emptyImageProgress.setVisibility(View.INVISIBLE);
					this.imageLoader.displayImage(imageData.getThumpPath(), imageView);
				} else {
					emptyImageProgress.setVisibility(View.VISIBLE);
				}
				startDownloadFullContent(progress, progressText, imageData);
			}
		}
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		return v == o;
	}

	/**
	 * The first call for an event id creates a FULL Progress, stores it and shows the bars. Unless
	 * a transaction is already pending, it also marks the event dirty with downloadFullContent and
	 * saves it for processing. Later calls only render the stored state.
	 */
	private void startDownloadFullContent(ProgressBar progress, TextView progressText, ImageAttachmentEventData imageData) {
		Progress pro = progressHashMap.get(imageData.getId());

		if (pro == null) {
			pro = ProgressStateChange.newInstance(Progress.AttachmentSizeType.FULL, imageData);

			progressHashMap.put(imageData.getId(), pro);

			progressText.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);

			if (!imageData.isPendingTransaction()) {
				imageData.setDownloadFullContent(true);
				imageData.setDirty(true);
				imageData.saveForProcessing(context);
			}
		} else {
			switch (pro.getState()) {
			case SUCCESSFUL:
				progressText.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				break;
			case UPDATE:
				progressText.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				// Max is set once from the known size so the bar counts bytes; for example, a
				// 2,000,000-byte file with 500,000 sent shows a quarter.
				if (progress.getMax() == 0) {
					progress.setMax((int) pro.getSizeInBytes());
					progress.setSecondaryProgress((int) pro.getSizeInBytes());
				}
				progress.setProgress((int) pro.getSentBytes());
				progressText.setText(context.getString(R.string.progress_in_kb, pro.getSentKBytes(), pro.getSizeInKBytes()));
				break;
			case UNKNOWN:
				progressText.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				break;
			default:
				progressText.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Returns whether the pager should refresh for this event; only subtypes 2 and 3 are
	 * considered.
	 */
	boolean onProgressChanged(Progress progress) {
		boolean updateUi = false;
		// subtypes 2 and 3 are image and video attachments
		if (progress.getEventSubType() == 2
				|| progress.getEventSubType() == 3) {
			Progress pro = progressHashMap.get(progress.getEventId());

			if (Progress.AttachmentSizeType.FULL.equals(progress.getAttachmentSizeType())) {

				if (pro != null) {
					// UPDATE events replace the stored one only after at least
					// UPDATE_PROGRESS_THRESHOLD more kilobytes. For example, with 250 KB stored,
					// 340 KB is ignored (90 more) but 360 KB (110 more) is stored and refreshes.
					if (progress.getState().equals(Progress.State.UPDATE)) {
						int previousProgress = pro.getSentKBytes();
						int currentProgress = progress.getSentKBytes();

						if (currentProgress - previousProgress >= UPDATE_PROGRESS_THRESHOLD) {
							updateUi = true;
							progressHashMap.put(progress.getEventId(), progress);
						}
					} else if (!pro.getState().equals(Progress.State.SUCCESSFUL)) {
						updateUi = true;
						progressHashMap.put(progress.getEventId(), progress);
					}
				} else {
					// The first progress seen for an event is always stored and refreshes.
					updateUi = true;
					progressHashMap.put(progress.getEventId(), progress);
				}
			} else {
				// For other size types nothing is stored; a refresh is asked for only when the
				// stored entry is still UNKNOWN and this one succeeded.
				if (pro != null && pro.getState().equals(Progress.State.UNKNOWN) && progress.getState().equals(Progress.State.SUCCESSFUL)) {
					updateUi = true;
				}
			}

		}
		return updateUi;
	}

	/**
	 * Raw row count, unlike getCount, which is five times larger.
	 */
	int getCursorCount() {
		return cursor.getCount();
	}

	EventData getDataFromPosition(int position) {
		position = position % cursor.getCount();
		// Returns null when the cursor cannot move to the folded row.
		if (cursor.moveToPosition(position)) {
			return new EventData(cursor);
		}
		return null;
	}
}
