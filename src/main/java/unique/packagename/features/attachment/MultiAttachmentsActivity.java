/*
 * Shows image and video attachments for review before they are sent to a chat, in a pager for the
 * large view with crop and rotate, and in a thumbnail grid that selects pages and can add more
 * items. Items are MultiAttachmentModel objects built from URIs. They come from the launch intent,
 * a camera photo, a video recording or the media picker, and any that throw IOException while
 * being built are dropped. urisList is the one shared state: every add or delete hands it to both
 * adapters through swapList, pager positions index straight into it, and it is saved with the
 * instance state. Sending writes a thumbnail and saves one event per item on a background thread,
 * while the activity finishes at once.
 */
package unique.packagename.features.attachment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.isseiaoki.simplecropview.CropImageView;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.ViewUtil;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Pager position, grid position and urisList index always refer to the same item, so any change to
 * urisList must be followed by swapList on both adapters before positions are used again.
 */
public class MultiAttachmentsActivity extends VippieActionBarActivity
{
	/**
	 * Replaced on recreation by the list saved in onSaveInstanceState, which is why its items are
	 * stored through putParcelableArrayList.
	 */
	private ArrayList<MultiAttachmentModel> urisList = new ArrayList<MultiAttachmentModel>();

	/**
	 * Bundle keys for the pending photo URI, the pending video URI and the item list. The pending
	 * URIs are saved because the capture app can run while this activity is recreated, and
	 * onActivityResult reads them back afterwards.
	 */
	private static final String SAVE_INSTANCE_ATTACHMENT_URI = "SAVE_INSTANCE_ATTACHMENT_URI";
	private static final String SAVE_INSTANCE_VIDEO_ATTACHMENT_URI = "SAVE_INSTANCE_VIDEO_ATTACHMENT_URI";
	private static final String SAVE_INSTANCE_LIST_ATTACHMENT_URIS = "SAVE_INSTANCE_LIST_ATTACHMENT_URIS";

	/**
	 * Extra keys written by newInstance and read back in onCreate under the same names.
	 */
	private static final String EXTRA_SIP_URI = "EXTRA_SIP_URI";
	private static final String EXTRA_LIST_ATTACHMENT_URIS = "EXTRA_LIST_ATTACHMENT_URIS";
	private static final String EXTRA_CONTACT = "contact";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * MEDIA_TYPE_VIDEO is the only type for which getOutputMediaFile builds a file.
	 */
	public static final int PICK_IMAGE_FROM_CAMERA = 2;
	public static final int PICK_VIDEO_FROM_CAMERA = 5;
	public static final int PICK_FILE_FROM_GALLERY = 4;
	public static final int MEDIA_TYPE_VIDEO = 2;

	private static final String TAG = "MultiAttachmentActivity";
	private static final String EXTRA_TYPE_TO_MULTI_ATTACHMENTS = "type";
	private static final String EXTRA_REPLAY_MESSAGE = "replay_message";
	/**
	 * Cap on the number of items. The gallery picker is told the room that is left: with 4 pages
	 * already shown it may return up to 9 - 4 = 5.
	 */
	private static final int MAX_POSSIBILITY_ITEMS_TO_SEND = 9;

	/**
	 * Target URIs handed to the camera and video apps. The result intent does not carry them back,
	 * so they are kept here until onActivityResult.
	 */
	private Uri mAttachmentUri;
	private Uri mVideoAttachmentUri;
	private ViewPager viewPager;
	private ImagePagerAdapter pagerADapter;
	private ImageRecyclerAdapter recyclerAdapter;
	/**
	 * Column count of the thumbnail grid. It also sizes each cell and feeds the vertical margin
	 * computed in MarginDecoration.
	 */
	private static final int THUMBNAIL_SPAN_COUNT = 4;
	/**
	 * Chat kind taken from the intent. The values 3 and 4 choose the subtitle source, and the
	 * value is copied onto every event that is sent.
	 */
	private int type;
	private SipUri sipUri;
	private EventData replayEventData;
	private RelativeLayout mCropBar;
	private EditText mCaption;
	private Contact mContact;
	public static final String MAX_ITEM_SELECTS = "max_items";


	/**
	 * Builds the launch intent. The uris list is read only on a fresh start; after recreation the
	 * saved models are used instead.
	 */
	public static Intent newInstance(FragmentActivity activity, ArrayList<Uri> uris, SipUri sipUri, int type, final @Nullable EventData replayEventData, Contact contact)
	{
		Intent intent = new Intent(activity, MultiAttachmentsActivity.class);
		intent.putParcelableArrayListExtra(EXTRA_LIST_ATTACHMENT_URIS, uris);
		intent.putExtra(EXTRA_SIP_URI, sipUri);
		intent.putExtra(EXTRA_TYPE_TO_MULTI_ATTACHMENTS, type);
		intent.putExtra(EXTRA_REPLAY_MESSAGE, replayEventData);
		intent.putExtra(EXTRA_CONTACT, contact);
		return intent;
	}

	@Override
	public String getName()
	{
		return getResources().getString(R.string.vippie_share);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_image_capture);
		mContact = getIntent().getParcelableExtra(EXTRA_CONTACT);

		this.mCaption = (EditText) findViewById(R.id.caption);
		// Tapping the caption first disables the pager adapter's media controller, then asks for
		// the soft keyboard for whichever view has focus.
		mCaption.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pagerADapter.disableMediaController();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = getCurrentFocus();
				if (view != null)
				{
					imm.showSoftInput(view, 0);
				}

			}
		});


		this.replayEventData = (EventData) getIntent().getParcelableExtra(EXTRA_REPLAY_MESSAGE);
		this.type = getIntent().getIntExtra(EXTRA_TYPE_TO_MULTI_ATTACHMENTS, 0);
		this.sipUri = (SipUri) getIntent().getParcelableExtra(EXTRA_SIP_URI);
		// Intent URIs are turned into models only on a fresh start, so a recreated activity does
		// not build its items a second time.
		if (savedInstanceState == null)
		{
			ArrayList<Uri> paths = getIntent().getParcelableArrayListExtra(EXTRA_LIST_ATTACHMENT_URIS);
			for (Uri path : paths)
			{
				try
				{
					urisList.add(new MultiAttachmentModel(getContext(), path));
				}
				catch (IOException e)
				{
					// An item that cannot be copied is left out.
				}
			}
			if (urisList.isEmpty())
			{
				// Nothing could be copied, so there is nothing to review.
				finish();
				return;
			}
		}
		else
		{
			urisList = savedInstanceState.getParcelableArrayList(SAVE_INSTANCE_LIST_ATTACHMENT_URIS);
			mAttachmentUri = savedInstanceState.getParcelable(SAVE_INSTANCE_ATTACHMENT_URI);
            mVideoAttachmentUri = savedInstanceState.getParcelable(SAVE_INSTANCE_VIDEO_ATTACHMENT_URI);
		}

        // 3: one-to-one chat, 4: group chat
        String subtitle = "";
        if (3 == this.type) {
            subtitle = getUserName();
        } else if (4 == this.type) {
            // For a group chat the group is looked up by the user part of sipUri, and its subject
            // becomes the subtitle.
            subtitle = GroupEntityImpl.getInstance().fetchGroup(getContext(), sipUri.getUser()).getSubject();
        }


        if(getSupportActionBar()!=null)
		getSupportActionBar().setSubtitle(subtitle);
		// The listeners set up here touch viewPager and mCropBar only when they fire, which
		// happens after onCreate has assigned both.
		setupRecyclerView();
		setupButtonListeners();
		setupViewPager();
		setupCropBar();
	}

    /**
     * Prefers the display name of a stored contact that matches sipUri. Otherwise it falls back to
     * the URI's display name, or to its user part when that name is null or empty.
     */
    public String getUserName()
    {
        String result = "";

        Contact contact = ContactsDAOProvider.getProvider().fetchBySipUri(this.sipUri.buildFormattedUri());
        if (contact != null)
        {
            result = contact.getDisplayName();
        }
        else
        {
            result = TextUtils.isEmpty(this.sipUri.getDisplayName())? this.sipUri.getUser() : this.sipUri.getDisplayName();
        }
        return  result;
    }

	/**
	 * Both buttons turn cropping off and hide the bar. Save also writes the cropped image over the
	 * item's file first.
	 */
	private void setupCropBar()
	{
		mCropBar = (RelativeLayout) findViewById(R.id.crop_bar);
		Button cancel = (Button) findViewById(R.id.crop_cancel);
		Button save = (Button) findViewById(R.id.save);
		if (cancel != null)
		{
			cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cancelCrop();
				}
			});
		}
		if (save != null)
		{
			save.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					saveCrop();
				}
			});
		}
	}

	/**
	 * Page views are found by the tag "PagerAdapterItem" plus their position, which the pager
	 * adapter sets. If the current page is not found, nothing changes and the bar stays visible.
	 */
	private void cancelCrop()
	{
		View releatedView = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
		if (releatedView != null)
		{
			CropImageView cropImageView = (CropImageView) releatedView.findViewById(R.id.image);
			cropImageView.setCropEnabled(false);
			mCropBar.setVisibility(View.GONE);
		}
	}
	private void saveCrop()
	{
		View releatedView = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
		if (releatedView != null)
		{
			CropImageView cropImageView = (CropImageView) releatedView.findViewById(R.id.image);
			saveCropbitmap(cropImageView);

			cropImageView.setCropEnabled(false);
			mCropBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the cropped bitmap in place and overwrites the current item's full-size file with it,
	 * so a later rotate or send reads the cropped image.
	 */
	private void saveCropbitmap(CropImageView cropImageView)
	{
		Bitmap bitmap = cropImageView.getCroppedBitmap();
		cropImageView.setImageBitmap(bitmap);
		saveBitmapToUri(urisList.get(viewPager.getCurrentItem()).getFullPath(), bitmap);
	}

	/**
	 * Replaces the contents of the file at uri's path with the bitmap as a JPEG at quality 100.
	 * Failures are logged and not passed back to the caller.
	 */
	private synchronized void saveBitmapToUri(final Uri uri, final Bitmap bitmap)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(uri.getPath());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		catch (Exception e)
		{
			Log.e(TAG, "problem with saving bitmap", e);
		}
		finally
		{
			// The stream is closed even when compress throws, and a failure to close is only
			// logged.
			try
			{
				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException ioe)
			{
				Log.e(TAG, "problem with saving bitmap", ioe);
			}
		}

	}

	private void setupViewPager()
	{
		this.viewPager = (ViewPager) findViewById(R.id.viewpager);
		pagerADapter = new ImagePagerAdapter(getContext(), urisList);
		viewPager.setAdapter(pagerADapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(final int position)
			{
				// Rebuilds the options menu so that onCreateOptionsMenu can hide crop and rotate
				// for a video page.
				invalidateOptionsMenu();
				// For type 2 items the crop bar follows whether that page's CropImageView has
				// cropping on; every other type hides it.
				if (urisList.get(viewPager.getCurrentItem()).getType() == 2)
				{
					View releatedView = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
					if (releatedView != null)
					{
						CropImageView cropImageView = (CropImageView) releatedView.findViewById(R.id.image);
						if (cropImageView.getCropEnabled())
						{
							mCropBar.setVisibility(View.VISIBLE);
						}
						else
						{
							mCropBar.setVisibility(View.GONE);
						}
					}
				}
				else
				{
					mCropBar.setVisibility(View.GONE);
				}
				// Loads the selected item's caption into the field. This fires the text watcher,
				// which stores the same text back on the item at the current position.
				mCaption.setText(urisList.get(position).getCaption());
			}

			@Override
			public void onPageScrollStateChanged(final int state)
			{

			}
		});
	}

	private void setupButtonListeners()
	{
		Button send = (Button) findViewById(R.id.send);
		Button cancel = (Button) findViewById(R.id.cancel);
		if (send != null)
		{
			send.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSendClick();
				}
			});
		}
		if (cancel != null)
		{
			cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancel deletes the files of every item before leaving, so nothing staged
					// here is left behind.
					deleteAll();
					finish();
				}
			});
		}
		mCaption.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Caption edits go to the item at the pager's current position, but only once the
				// pager has at least one page view.
				if (viewPager.getChildCount() > 0)
				{
					int position = viewPager.getCurrentItem();
					urisList.get(position).setCaption(mCaption.getText().toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
	}

	private void setupRecyclerView()
	{
		RecyclerView horizontalRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		if (horizontalRecyclerView != null)
		{
			// The cell width comes from the span count, so the four thumbnails of a row share the
			// available width.
			float ITEM_WIDTH = ViewUtil.getRecyclerViewItemWidth(this, THUMBNAIL_SPAN_COUNT);
			// Tapping a thumbnail moves the pager to the same position; the add callback opens the
			// source dialog.
			recyclerAdapter = new ImageRecyclerAdapter(urisList, ITEM_WIDTH, new IOnOptionClicked()
			{
				@Override
				public void onItem(final int position)
				{
					viewPager.setCurrentItem(position);
				}

				@Override
				public void onAdd()
				{
					showImageSrcDialog();
				}

			});
			RecyclerView.LayoutManager horizontalLayoutManagaer = new GridLayoutManager(this, THUMBNAIL_SPAN_COUNT);
			horizontalRecyclerView.setHasFixedSize(true);
			horizontalRecyclerView.setLayoutManager(horizontalLayoutManagaer);
			horizontalRecyclerView.setAdapter(recyclerAdapter);
			horizontalRecyclerView.addItemDecoration(new MarginDecoration(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is built again on every page change, and crop and rotate are hidden while a
		// type 3 item is shown.
		getMenuInflater().inflate(R.menu.image_capture, menu);
		// it can be in video state
		if (urisList.get(viewPager.getCurrentItem()).getType() == 3)
		{
			menu.findItem(R.id.image_crop).setVisible(false);
			menu.findItem(R.id.image_rotate).setVisible(false);
		}
		return true;
	}

	/**
	 * Returns true for its own three actions and hands any other item to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
		case R.id.image_delete:
			delete();
			result = true;
			break;
		case R.id.image_rotate:
			rotate();
			result = true;
			break;
		case R.id.image_crop:
			crop();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Turns on the cropping frame of the current page and shows the bar with its cancel and save
	 * buttons.
	 */
	private void crop()
	{
		View releatedView = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
		if (releatedView != null)
		{
			CropImageView cropImageView = (CropImageView) releatedView.findViewById(R.id.image);
			cropImageView.setCropEnabled(true);
			mCropBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rotates by rewriting only the EXIF orientation tag, a quarter turn per call: normal or
	 * undefined becomes 90, 90 becomes 180, 180 becomes 270 and 270 returns to normal. Any other
	 * value is written back unchanged, and the pixel data is left as it is.
	 */
	private void rotate()
	{
		int index = viewPager.getCurrentItem();
		try
		{
			ExifInterface currentExif = new ExifInterface(urisList.get(index).getFullPath().getPath());
			int orientation = currentExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch (orientation)
			{
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_UNDEFINED:
				currentExif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90 + "");
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				currentExif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_180 + "");
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				currentExif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_270 + "");
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				currentExif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL + "");
				break;
			default:
				break;
			}
			// Writes the changed tag into the file, then reloads the current page so the new
			// orientation is shown.
			currentExif.saveAttributes();
			View releatedView = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
			if (releatedView != null)
			{
				pagerADapter.reloadCurrentItem(releatedView, viewPager.getCurrentItem());
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "error with rotate image", e);
		}
	}

	/**
	 * Deletes the current item's file, and its thumbnail file too for type 3, then drops it from
	 * the list and passes the shorter list to both adapters. The guard returns early when the list
	 * has no entry at the current position, for example when it is empty.
	 */
	private void delete()
	{
		int index = viewPager.getCurrentItem();
		if (index >= urisList.size())
		{
			return;
		}
		File file = new File(urisList.get(index).getFullPath().getPath());
		file.delete();
		if (urisList.get(index).getType() == 3)
		{
			File videoFile = new File(urisList.get(index).getThumbPath().getPath());
			videoFile.delete();
		}

		urisList.remove(index);
		recyclerAdapter.swapList(urisList);
		pagerADapter.swapList(urisList);
	}
	/**
	 * Deletes the files of every item but leaves the list itself alone. It is called only just
	 * before finish when the user cancels.
	 */
	private void deleteAll()
	{
		for(MultiAttachmentModel at: this.urisList){
			 new File(at.getFullPath().getPath()).delete();
			 if (at.getType() == 3){
				 new File(at.getThumbPath().getPath()).delete();
			 }
		}
	}

	/**
	 * Saves each item as an outgoing event on a new thread and then finishes with RESULT_OK at
	 * once, without waiting for that thread. The thread keeps reading urisList after the activity
	 * has finished.
	 */
	private void onSendClick()
	{
		(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (MultiAttachmentModel at : urisList)
				{
					EventData data = null;
					// Type 3 items become video events and all others image events. In both cases
					// the thumbnail file is written before the event is created.
					if (at.getType() == 3)
					{
						createThumbForVideo(at);
						data = VideoAttachmentEventData.newOutgoingAttachment(sipUri.buildFormattedUri(), at.getFullPath().getPath());
                        // The caption goes with the event under the data5 key.
                        data.setData("data5", at.getCaption());
					}
					else
					{
						createThumbForImage(at);
						data = ImageAttachmentEventData.newOutgoingAttachment(sipUri.buildFormattedUri(), at.getFullPath().getPath());
                        data.setData("data5", at.getCaption());
					}
					// Each event carries the chat type and the message being replied to, which may
					// be null.
					data.setType(type);
					data.setEventDataReplay(replayEventData);
					if (mContact!=null &&
                            null != mContact.getFirstBuddyPhone() &&
                            mContact.getFirstBuddyPhone().isContactBlockedYou())
					{
						// the contact has blocked the user
						data.setState(-2);
					}
					// Queues the event for processing and sending outside this activity.
					data.saveForProcessing(getContext());
				}
			}
		})).start();

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Decodes the video's path through the app image loader with no target size, then writes the
	 * bitmap as a JPEG at quality 90 to the item's thumb path.
	 */
	private void createThumbForVideo(MultiAttachmentModel at)
	{
		Bitmap bm = AppImageLoader.getInstance().loadPhotoSync(at.getFullPath().getPath(), null);
		File thumbFile = new File(at.getThumbPath().getPath());
		FileOutputStream out;
		try
		{
			out = new FileOutputStream(thumbFile);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "error when creating thumbnail for video", e);
		}
	}

	/**
	 * Scales to 30% of the screen size on each side: on a 1080x1920 display the target is 324x576.
	 * The result is written as a JPEG at quality 50 to the item's thumb path.
	 */
	private void createThumbForImage(MultiAttachmentModel at)
	{
		File thumbFile = new File(at.getThumbPath().getPath());
		FileOutputStream out;
		Bitmap bm = null;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		ImageSize thumbImageSize = new ImageSize((int) (size.x * 0.3f), (int) (size.y * 0.3f));
		bm = AppImageLoader.getInstance().loadPhotoSync(at.getFullPath().getPath(), thumbImageSize, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT_THUMB);
		try
		{
			out = new FileOutputStream(thumbFile);
			bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "error when creating thumbnail for image", e);
		}
	}

	/**
	 * The list order fixes the value of which: 0 takes a photo, 1 records a video and 2 opens the
	 * gallery picker.
	 */
	private void showImageSrcDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.image_source_dialog));
		CharSequence[] items = { getString(R.string.image_attachment), getString(R.string.video_attachment), getString(R.string.gallery_attachment) };
		alert.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
				case 0:
					startCameraCaptureIntent();
					break;
				case 1:
					startVideoRecordIntent();
					break;
				case 2:
					startImageGalleryChooseIntent();
					break;
				}
			}

		});
		alert.show();
	}

	private void startVideoRecordIntent()
	{
		// create a file to save the video
		mVideoAttachmentUri = getOutputMediaFile(MEDIA_TYPE_VIDEO);
		// create new Intent
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		// limit the recording length and set the video file
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,10);
		// The recording is limited to 10 seconds. The target URI stays in the field because
		// onActivityResult builds the model from it, and it is null if getOutputMediaFile could
		// not create a file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoAttachmentUri);

		startActivityForResult(intent, PICK_VIDEO_FROM_CAMERA);
	}
	/**
	 * Passes the remaining room under MAX_ITEM_SELECTS. When pagerADapter is null, no limit is
	 * passed.
	 */
	private void startImageGalleryChooseIntent()
	{
		try
		{
			Intent intent = new Intent(this, MediaPickerActivity.class);
			if (pagerADapter != null)
			{
				Bundle b = new Bundle();
				b.putInt(MAX_ITEM_SELECTS, MAX_POSSIBILITY_ITEMS_TO_SEND - pagerADapter.getCount());
				intent.putExtras(b);
			}
			startActivityForResult(intent, PICK_FILE_FROM_GALLERY);
		}
		catch (ActivityNotFoundException e)
		{

			e.printStackTrace();
		}
	}
	/**
	 * Returns a file URI in the attachments folder named VID_, a yyyyMMdd_HHmmss timestamp and
	 * .mp4. Any type other than MEDIA_TYPE_VIDEO, or a folder that neither exists nor can be made,
	 * gives null.
	 */
	public Uri getOutputMediaFile(int type)
	{
		Uri mediaUri = null;

		if (Environment.getExternalStorageState() != null)
		{
            File mediaStorageDir = new File(StorageUtils.getFolder("attachments/"));
            if (mediaStorageDir.exists() || mediaStorageDir.mkdirs())
            {

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                // Create a media file name
                if (type == MEDIA_TYPE_VIDEO)
                {
                    mediaUri = Uri.fromFile(new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4"));
                }
            }
		}

		return mediaUri;
	}
	/**
	 * Every photo capture targets the same fixed file at the external storage root, and
	 * onActivityResult builds the model from that path.
	 */
	private void startCameraCaptureIntent()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mAttachmentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_sms_img.jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mAttachmentUri);
		try
		{
			startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(TAG, " error with start camera intent", e);
		}
	}

	/**
	 * A result other than RESULT_OK, such as the user backing out, changes nothing. Otherwise the
	 * new items are appended, both adapters get the list and the pager moves to the end.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != RESULT_OK)
		{
			return;
		}
		else
		{
			switch (requestCode)
			{
			case PICK_IMAGE_FROM_CAMERA:
				try
				{
					MultiAttachmentModel at = new MultiAttachmentModel(getContext(), mAttachmentUri);
					urisList.add(at);
				}
				catch (IOException e)
				{
					// An item that cannot be copied is left out.
				}
				break;
			case PICK_FILE_FROM_GALLERY:
				if (data != null)
				{
					// The picker returns its selection as a list of URIs under the multi_uris
					// extra, and each one is built into a model on its own.
					ArrayList<Uri> uris = data.getParcelableArrayListExtra("multi_uris");
					if (uris != null)
						for (Uri uri : uris)
						{
							try
							{
								MultiAttachmentModel at2 = new MultiAttachmentModel(getContext(), uri);
								urisList.add(at2);
							}
							catch (IOException e)
							{
								// An item that cannot be copied is left out.
							}
						}
				}
				break;
			case PICK_VIDEO_FROM_CAMERA:
				try
				{
					MultiAttachmentModel at3 = new MultiAttachmentModel(getContext(), mVideoAttachmentUri);
					urisList.add(at3);
				}
				catch (IOException e)
				{
					// An item that cannot be copied is left out.
				}
				break;
			}

			recyclerAdapter.swapList(urisList);
			pagerADapter.swapList(urisList);
			// urisList.size() is one past the last index, and ViewPager clamps it, so with 5 items
			// the pager shows position 4.
			viewPager.setCurrentItem(urisList.size());
		}
	}

	/**
	 * Copies the whole of file str into str2, which is created or truncated, with one
	 * FileChannel.transferTo call. Both streams are closed even when a step throws.
	 */
	public void copy(String str, String str2) throws IOException
	{
		FileOutputStream out = new FileOutputStream(str2);
		try
		{
			FileInputStream in = new FileInputStream(str);
			try
			{
				FileChannel inChannel = in.getChannel();
				FileChannel outChannel = out.getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Resolves the URI to a file path through StorageUtils, using this activity's context.
	 */
	public String getPath(Uri uri)
	{
		return StorageUtils.getPath(getContext(), uri);
	}

	/**
	 * The item list and both pending capture URIs are saved so that onCreate and onActivityResult
	 * can rely on them after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle saveInstanceStat)
	{
		super.onSaveInstanceState(saveInstanceStat);
		saveInstanceStat.putParcelableArrayList(SAVE_INSTANCE_LIST_ATTACHMENT_URIS, urisList);
		saveInstanceStat.putParcelable(SAVE_INSTANCE_ATTACHMENT_URI, mAttachmentUri);
        saveInstanceStat.putParcelable(SAVE_INSTANCE_VIDEO_ATTACHMENT_URI, mVideoAttachmentUri);
	}

	/**
	 * Gives every grid cell the same side margin, taken from a dimension resource, and a top and
	 * bottom margin that centers the cell within the recycler's height.
	 */
	private class MarginDecoration extends RecyclerView.ItemDecoration
	{
		private int marginLeftRight;
		private int marginBottomTop;

		public MarginDecoration(Context context)
		{
			marginLeftRight = context.getResources().getDimensionPixelSize(R.dimen.recycler_margin);
			marginBottomTop = (int) getTopAndBottomMargin(context);
		}

		/**
		 * Works in dp: the recycler height in px divided by density, minus one cell width from
		 * ViewUtil, then halved. The result is converted back to px with xdpi / 160: a height of
		 * 100 and a width of 80 give 10, and at an xdpi of 320 that becomes round(2 * 10) = 20 px.
		 */
		protected float getTopAndBottomMargin(Context context)
		{
			DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			float dpHeight = context.getResources().getDimension(R.dimen.recycler_height) / metrics.density;
			float topAndBottomDpMargin = (dpHeight - ViewUtil.getRecyclerViewItemWidth(MultiAttachmentsActivity.this, THUMBNAIL_SPAN_COUNT)) / 2f;
			// converts dp to px using the 160 dpi baseline
			return Math.round(metrics.xdpi / 160f * topAndBottomDpMargin);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			// The same offsets apply to every cell, so the gap between two neighbours is twice
			// each margin.
			outRect.set(marginLeftRight, marginBottomTop, marginLeftRight, marginBottomTop);
		}
	}

	/**
	 * Callbacks from the thumbnail adapter: onItem with the tapped position, and onAdd when more
	 * items are requested.
	 */
	public interface IOnOptionClicked
	{
		public void onItem(int position);

		public void onAdd();
	}
}
