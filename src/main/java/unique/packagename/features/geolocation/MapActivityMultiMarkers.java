/*
 * Shows on the map a marker for each location message exchanged with one number, read from the
 * events provider by a cursor loader. onCreate reads the number and chat type from the intent and
 * starts a loader whose id is the ordinal of an EntryProvider type, so onCreateLoader can recover
 * the type from the id. Each finished load removes the previous markers and adds one per row. Each
 * marker's icon is a bitmap of an inflated view showing sender, relative time and avatar. The
 * camera is then fitted around all markers.
 */
package unique.packagename.features.geolocation;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.jalvatra.contacts.Contact;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.EntryProvider;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class MapActivityMultiMarkers extends MapActivity implements LoaderManager.LoaderCallbacks<Cursor> {


	public static final String SET_CONTACT_NUMBER = "contactnumber";

	public static final String SET_CHAT_TYPE = "chattype";

	private PolicyOptionsChatFragment.ChatType chatType;

	private String mNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EntryProvider.Type type;

		mNumber = getIntent().getStringExtra(SET_CONTACT_NUMBER);

		chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getExtras().get(SET_CHAT_TYPE);
		chatType = (PolicyOptionsChatFragment.ChatType) getIntent().getSerializableExtra(SET_CHAT_TYPE);
		// Any chat type other than FREE_CHAT, including null when the extra is absent, loads group
		// chat rows.
		if (chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT)
			type = EntryProvider.Type.MESSAGE;
		else
			type = EntryProvider.Type.GROUP_CHAT;

		// values()[id] in onCreateLoader maps this ordinal back, so the loader id depends on the
		// enum's order.
		getSupportLoaderManager().initLoader(type.ordinal(), null, this);

	}

	/**
	 * Both selections match the number and subtype 1. Only the content URI chosen in
	 * onCreateLoader differs.
	 */
	private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (1)";

	private static final String SELECTIONS_GROUP_CHAT = "number=? AND subtype in (1)";

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader mCursorLoader = null;
		// An id other than MESSAGE or GROUP_CHAT hits default and returns a null loader.
		EntryProvider.Type type = EntryProvider.Type.values()[id];
		switch (type) {

			case MESSAGE:
				mCursorLoader = new CursorLoader(getContext(), EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION, SELECTIONS_FREE_CHAT,
						new String[] {  mNumber }, "timestamp");
				break;
			case GROUP_CHAT:
				mCursorLoader = new CursorLoader(getContext(), EventsContract.GroupChat.CONTENT_URI, EventsContract.DataColumns.PROJECTION, SELECTIONS_GROUP_CHAT,
						new String[] { mNumber }, "timestamp");
				break;

			default:
				break;
		}
		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		data.toString();
		// Markers from the last load come off the map first, so a reload does not stack
		// duplicates.
		if (receivedMarkers != null) {
			for (Marker oldMarker : receivedMarkers) {
				oldMarker.remove();
			}
			receivedMarkers.clear();
		}
		LocationEventData locationData;
		while (data.moveToNext()) {
			// Columns 6 and 7 are read as type and subtype. Rows with no matching factory are
			// logged and skipped.
			if (EventFactoryProvider.getFactoryByType(data.getInt(6), data.getInt(7)) == null) {
				Log.w("TAG", "Cannot found factory for type:" + (data.getInt(6)) + " and subtype:" + (data.getInt(7)));
				continue;
			}
			locationData = new LocationEventData(data);
			String displayName;
			// Empty text becomes a single space, so every marker gets a non-empty title.
			if (StringUtils.isNullOrEmpty(locationData.getText()))
				displayName = " ";
			else 
				displayName = locationData.getText();
			Marker marker = mMap.addMarker(new MarkerOptions()
					.title(displayName)
					.icon(getBitmapDescriptorMarker(locationData))
					.position(new LatLng(locationData.getLatitude(), locationData.getLongitude())));
			askForAddresForMarker(marker);
			// The list is created on the first row and refilled on every load. It stays null
			// until a row loads.
			if(receivedMarkers == null) {
				receivedMarkers = new LinkedList<Marker>();
			}
			receivedMarkers.add(marker);

		}
		// After a load with no rows the list is null or empty, and setZoomLevel then leaves the
		// camera where it is.
		setZoomLevel(receivedMarkers);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
	
	/**
	 * Empty body, so no camera move is made here. setZoomLevel positions the camera once markers
	 * load.
	 */
	protected void setupStartMoveCamera() {
		
	}
	
	public void setZoomLevel(LinkedList<Marker> receivedMarkers) {
        if (receivedMarkers != null && receivedMarkers.size() == 1) {
            // A single marker is centred at zoom 10.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(receivedMarkers.get(0).getPosition(), 10.0F));
        }
        else if (receivedMarkers != null && receivedMarkers.size() > 1) {
            final LatLngBounds.Builder builder = LatLngBounds.builder();
            for (int i = 0; i < receivedMarkers.size(); i++) {
                builder.include(receivedMarkers.get(i).getPosition());
            }
            // Bounds with a pixel size need the map view measured, so the move waits for the next
            // global layout. The listener then removes itself so the move runs once.
            mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mMap != null) {
                        // Example: a 1080x1920 map with 300 px padding fits all markers inside the
                        // middle 480x1320 pixels.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), findViewById(R.id.map).getWidth(), findViewById(R.id.map).getHeight(),
                                300));
                        mapLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
           
        }
	}

	@Override
	protected GoogleMap.InfoWindowAdapter getInfoWindowAdapter() {
		  return null;
			}
	
	 protected BitmapDescriptor getBitmapDescriptorMarker(LocationEventData eventData)  {
		 // The view is drawn over a transparent background into a bitmap, so each icon is a fixed
		 // snapshot taken at load time.
		 IconGenerator iconFactory = new IconGenerator(MapActivityMultiMarkers.this);
		 iconFactory.setBackground(UIHelper.getDrawableProperWay(this, R.drawable.transparent_bg));
		 iconFactory.setContentView(getMarkerView(eventData));
		 return  BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon());
	 }
	 private View getMarkerView(LocationEventData eventData) {
		View view = getLayoutInflater().inflate(R.layout.map_marker, null);
		Contact contact = fetchContact(eventData.getDisplayName());
		String contactName = null;
		// Outgoing rows show the "me" string. Incoming rows show the matched contact's name, or
		// else the event's own display name.
		if (!eventData.isIncoming()) {
			TextView text = (TextView) view.findViewById(R.id.map_title);
			contactName = getString(R.string.message_me);
			text.setText(contactName);
		} else {
			TextView text = (TextView) view.findViewById(R.id.map_title);
			if (contact!= null) {
				contactName = contact.getDisplayName();
			} else {
				contactName = eventData.getDisplayName();
			}
			text.setText(contactName);
		}
		TextView address = (TextView) view.findViewById(R.id.map_address);
		// The map_address view shows the relative time, not an address.
		address.setText(formatTime(new Date(eventData.getTimestamp())));
		ImageView avatar = (ImageView) view.findViewById(R.id.map_marker_avatar);
		setAvatar(contact, avatar, eventData);
		return view;
	 }
	 
	/**
	 * Minute resolution: a timestamp five minutes before now gives a string such as "5 minutes
	 * ago".
	 */
	private String formatTime(Date updatedAt) {
		return DateUtils.getRelativeTimeSpanString(updatedAt.getTime(), Calendar.getInstance().getTimeInMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}
	
	private void setAvatar(Contact contact, ImageView avatarView, LocationEventData data) {
		if (data.isIncoming()) {
			if (contact != null) {
				// The photo is loaded synchronously because getMarkerView's view is turned into a
				// bitmap immediately afterwards, and a later load would never reach the icon.
				Bitmap bitmap = AppImageLoader.getInstance().loadPhotoSync(contact.getThumbnailUri(), getContext(), contact.getDisplayName());
				avatarView.setImageBitmap(bitmap);
			} else {
				Bitmap bitmap = AppImageLoader.getInstance().loadPhotoSync(null, getContext(), data.getDisplayName());
				avatarView.setImageBitmap(bitmap);
			}
		} else {
			setMyOwnAvatarImage(avatarView);
		}
	}

	private void setMyOwnAvatarImage(ImageView avatar) {
		String myAvatarUri = AvatarManager.getInstance().getMyAvatarUri();
		Bitmap bitmap = AppImageLoader.getInstance().loadPhotoSync(myAvatarUri, getContext(), getString(R.string.message_me));
		avatar.setImageBitmap(bitmap);
	}
	
	 /**
	  * The event's display name is passed as the number to look up. A null result means no match,
	  * and both callers handle that case.
	  */
	 private Contact fetchContact(String number) {
			return ContactsDAOProvider.getProvider().fetchByPhoneNumber(number, false);
		}

}
