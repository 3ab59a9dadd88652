/*
 * Shows a Google map on which the user picks one location, and optionally a nearby place, and
 * returns it to the caller as a result Intent. onCreate builds a Places API client, and initMap
 * checks for Play services, wires the search, list and map-type controls, and asks for the map
 * asynchronously. onMapReady then reads the extras (send-mode flag, received markers, zoom) and
 * installs the map listeners. Map taps, long presses, search picks, list picks and the first
 * location fix all end in clearing the map and placing one marker, which starts a nearby-places
 * fetch and a reverse-geocode of its address. mHandler serialises deferred work (debounced
 * searches, the my-location marker, places results), and mMarkers tracks the markers and enables
 * the send button. Sending packs the markers, the zoom and any place details into the result and
 * finishes.
 */
package unique.packagename.features.geolocation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.geolocation.PlacesWebApiHelper.IOnPlacesLoadedListener;
import unique.packagename.registration.RegistrationDialogProvider;

public class MapActivity extends VippieActionBarActivity implements ConnectionCallbacks, OnConnectionFailedListener, OnMapClickListener, OnMyLocationChangeListener, OnMapReadyCallback, IGeolocationListener, IOnPlacesLoadedListener {
	/**
	 * INTENT_MARKERS_TO_SEND has two uses: it is read as a boolean send-mode flag from the
	 * starting intent, and written as the key of the marker list in the result intent.
	 */
	public static final String INTENT_MARKERS_TO_SEND = "intent_markers";
	public static final String INTENT_MARKERS_RECEIVED = "intent_received_markers";
	public static final String INTENT_RECEIVED_ZOOM = "intent_zoom";

	/**
	 * These keys are filled in the result only when the user picked a row from the nearby places
	 * list.
	 */
	public static final String INTENT_PLACE_NAME = "intent_place_name";
	public static final String INTENT_PLACE_URL = "intent_place_url";
	public static final String INTENT_PLACE_ADDRESS = "intent_place_address";

	/**
	 * Milliseconds between the end of the camera animation to the user's location and the placing
	 * of a marker there.
	 */
	private static final long MSG_MY_LOCATION_DELAY = 1000;
	/**
	 * Message codes for mHandler; each code's msg.obj holds a different type: a LatLng, the search
	 * text, or a List<PlaceItem>.
	 */
	private static final int MSG_ADD_MARKER_ON_MY_LOCATION = 0;
	private static final int MSG_SEARCH_FOR_LOCATION = 1;
	private static final int MSG_SET_LOCATION = 2;
	
	/**
	 * Zoom used when the camera follows the user's own location fix.
	 */
	public static final float DEFAULT_ZOOM_LEVEL = 14;

	protected RelativeLayout mapLayout;
	protected GoogleMap mMap;

	private RelativeLayout sendButton;
	private FragmentManager fm;
	protected Fragment mapFragment;
	private EditMarkerTitleFragment editTitleFragment;

	private GeolocationManager geoMgr;
	/**
	 * Markers the user has placed, mapped to whether their info window counts as shown; put and
	 * remove on this map also switch the send button.
	 */
	private MarkerHashMap<Marker, Boolean> mMarkers;

	/**
	 * Markers built from the starting intent; setupStartMoveCamera centres on the first one.
	 */
	protected LinkedList<Marker> receivedMarkers;
	/**
	 * True when the caller asked for locations back; it gates the send button, the interactive map
	 * listeners and the automatic marker on the user's location.
	 */
	private boolean startForResult = false;
	protected View sendSection;
	private LocationsAdapter mLocationsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
		// The client is only built here; onStart connects it and onStop disconnects it, and
		// FetchUrlForPlace needs it connected.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Places.GEO_DATA_API).addApi(Places.PLACE_DETECTION_API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

		initMap();
	}

	/**
	 * The handler is created while the activity is constructed, so it runs on the main thread;
	 * this lets places results touch views and lets searches be debounced by removing pending
	 * messages.
	 */
	private Handler mHandler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ADD_MARKER_ON_MY_LOCATION:
					// Outside send mode the camera still moves to the user's location but no
					// marker is placed.
					if (startForResult) {
						LatLng local = (LatLng) msg.obj;

						addNewMarkerAtPositionAndClearOld(local);
					}
					break;

				case MSG_SEARCH_FOR_LOCATION:
					// The map is cleared before a name search, so old markers, place markers
					// included, disappear; mMarkers is left as it is.
					mMap.clear();
					// The search is centred on whatever the camera is showing now.
					new PlacesWebApiHelper().fetchPlacesByName(msg.obj.toString(), mMap.getCameraPosition().target, MapActivity.this);
				break;

				case MSG_SET_LOCATION:
					// msg.obj is the list passed to onPlaces.
					List<PlaceItem> places = (List<PlaceItem>) msg.obj;
					// Each place gets its own marker, tagged with its PlaceItem so onMarkerClick
					// can find its row in the list.
					for (PlaceItem place : places)
						addMarkerForPlace(place);

					// A new adapter replaces the list contents on every result.
					mLocationsAdapter = new LocationsAdapter(getContext(), ((List<PlaceItem>) msg.obj));
					mNearbyLocationsList.setAdapter(mLocationsAdapter);
					mLocationsAdapter.notifyDataSetChanged();
				break;
			}

			return true;
		}
	});

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only the GPS provider is checked, so an enabled network provider alone still brings up
		// the dialog.
		boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enabled) {
			// The dialog is kept so that onPause can cancel it.
			mGpsDialog = RegistrationDialogProvider.getEnableGPSDialog(this).show();
		}
	}

	private void initMap() {
		// When Play services are missing nothing is wired; the error dialog finishes the activity
		// if it is cancelled.
		if (areGoogleServicesOk()) {
			initUI();

			autocompleteTextView = ((AutoCompleteTextView) findViewById(R.id.map_activity_autocomplete_tv));
			autocompleteTextView.setAdapter(autoCompleteAdapter = new AutoAddresCompleteAdapter(this, R.layout.map_auto_complete_row));
			// The dropdown opens only after six typed characters.
			autocompleteTextView.setThreshold(6);

			sendSection = findViewById(R.id.send_section);

			mapLayout = (RelativeLayout) findViewById(R.id.map_layout);

			sendButton = (RelativeLayout) findViewById(R.id.map_goButton);
			if (sendButton != null) {
				// The send button starts disabled; MarkerHashMap.put enables it once a marker is
				// stored.
				sendButton.setEnabled(false);
			}

			mPlacesFab = (FloatingActionButton) findViewById(R.id.places_fab);
			if (mPlacesFab != null) {
				mPlacesFab.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Visibility is flipped first, and the icon is then picked from the new
						// state.
						mNearbyLocationsList.setVisibility(isViewVisible(mNearbyLocationsList) ? View.GONE : View.VISIBLE);
						mPlacesFab.setImageResource(isViewVisible(mNearbyLocationsList) ? R.drawable.ic_show_locations_expand : R.drawable.ic_show_locations);
					}
				});
			}

			mCenterMapFab = (FloatingActionButton) findViewById(R.id.center_map_fab);
			if (mCenterMapFab != null) {
				mCenterMapFab.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// This uses the map's own location layer, which gives null until it has a
						// fix; with no fix the click does nothing.
						Location myLocation = mMap.getMyLocation();
						if (myLocation != null) {
							moveCameraTo(myLocation);
						}
					}
				});
			}

			mMapTypeOptions = (LinearLayout) findViewById(R.id.map_type_options);
			mMapTypeFab = (FloatingActionButton) findViewById(R.id.map_type_fab);
			if (mMapTypeFab != null) {
				mMapTypeFab.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles the map-type panel; each type option closes it again after
						// switching.
						setMapOptionsVisible(!isViewVisible(mMapTypeOptions));
					}
				});
			}

			mNearbyLocationsList = (ListView) findViewById(R.id.map_nearby_locations);
			mNearbyLocationsList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Picking a nearby place replaces the map contents with a marker at that
					// place, then fetches the place details; the activity finishes with a result
					// once that lookup answers.
					final PlaceItem place = mLocationsAdapter.getItem(position);
					final LatLng placePosition = place.getLatLng();
					Marker placeMarker = noanimateMarker(placePosition);

					final LinkedList<VippieMark> data = new LinkedList<VippieMark>();
					data.add(new VippieMark(placeMarker));
					FetchUrlForPlace(place, data);
				}
			});

			TextView menuNormal = (TextView) findViewById(R.id.map_menu_normal);
			if (menuNormal != null) {
				menuNormal.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						setMapOptionsVisible(false);
					}
				});
			}

			TextView menuTerrain = (TextView) findViewById(R.id.map_menu_terrain);
			if (menuTerrain != null) {
				menuTerrain.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
						setMapOptionsVisible(false);
					}
				});
			}

			TextView menuSatellite = (TextView) findViewById(R.id.map_menu_satellite);
			if (menuSatellite != null) {
				menuSatellite.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						setMapOptionsVisible(false);
					}
				});
			}

			InfoWindowAdapter infoWindowAdapter = getInfoWindowAdapter();
			if (infoWindowAdapter != null) {
				mMap.setInfoWindowAdapter(infoWindowAdapter);
			}

			forceHideKeyboard();
			setListeners();
		}
	}

	/**
	 * Hook for subclasses; the default null keeps the map's standard info window.
	 */
	protected InfoWindowAdapter getInfoWindowAdapter() {
		return null;
	}

	private GoogleApiClient mGoogleApiClient;
	private ListView mNearbyLocationsList;
	private LinearLayout mMapTypeOptions;
	FloatingActionButton mMapTypeFab;
	FloatingActionButton mPlacesFab;
	FloatingActionButton mCenterMapFab;

	/**
	 * Looks the place up by ID with the Places GeoDataApi; on success it copies the website into
	 * the item if there is one. sendLocation runs whether the lookup succeeds or fails, so a
	 * failed lookup still returns the location, only without a URL. The buffer is released after
	 * the result is sent.
	 */
	private void FetchUrlForPlace(final PlaceItem item, final LinkedList<VippieMark> data) {
		Places.GeoDataApi.getPlaceById(mGoogleApiClient, item.getId()).setResultCallback(new ResultCallback<PlaceBuffer>() {
			@Override
			public void onResult(@NonNull PlaceBuffer places) {
				if (places.getStatus().isSuccess() && places.getCount() > 0) {
					Place myPlace = places.get(0);
					if(myPlace.getWebsiteUri()!=null)
					item.setUrl(myPlace.getWebsiteUri().toString());

					Log.i("MapActivity Place found: " + myPlace.getName());
				} else {
					Log.e("MapActivity Place not found");
				}

				sendLocation(data, item);
				places.release();
			}
		});
	}

	private void setMapOptionsVisible(boolean visible) {
		mMapTypeOptions.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private boolean isViewVisible(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Uses the autocomplete field's window token; the token belongs to the window, so this hides
	 * the keyboard whichever view has focus.
	 */
	private void forceHideKeyboard() {
		View view = autocompleteTextView;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Called from onMapReady, so mMap is set by the time this runs.
	 */
	private void extractDataFromBundle() {
		// if want to send intent, need to enable sendButton
		Bundle extras = getIntent().getExtras();
		startForResult = getIntent().getExtras().getBoolean(INTENT_MARKERS_TO_SEND, false);
		if (startForResult == false) {
			sendButton.setVisibility(View.GONE);
		} else {
			// user can use send button
			mMap.setOnMyLocationChangeListener(this);

		}
		// anyway - set location
		mMap.setMyLocationEnabled(true);

		// extract existing landmarks
		if (extras.containsKey(INTENT_MARKERS_RECEIVED)) {

			// The extra is expected to hold a List<VippieMark>.
			putMarkersOnMap((List<VippieMark>) extras.get(INTENT_MARKERS_RECEIVED));
			// The camera is moved only when markers were received.
			setupStartMoveCamera();
		}

	}

	/**
	 * Moves the camera only if a zoom extra is present too, and centres it on the first received
	 * marker; this expects putMarkersOnMap to have added at least one marker.
	 */
	protected void setupStartMoveCamera() {
		// set starting position
		// move to Zoom
		Bundle extras = getIntent().getExtras();
		// set zoom
		if (extras.containsKey(INTENT_RECEIVED_ZOOM)) {
			float zoom = extras.getFloat(INTENT_RECEIVED_ZOOM);
			Marker m = receivedMarkers.get(0);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), zoom));
		}
	}

	private void putMarkersOnMap(List<VippieMark> vMarks) {
		for (VippieMark vm : vMarks) {

			// An empty text gives a one-space title instead of an empty one.
			String title = " ";
			if (!TextUtils.isEmpty(vm.getText())) {
				title = vm.getText();
			}
			Marker m = mMap.addMarker(new MarkerOptions().title(title).icon(getBitmapDescriptorMarker()).position(vm.getLatLng()));
			// The address arrives later from a background task and fills the snippet.
			askForAddresForMarker(m);
			// add to list
			if (receivedMarkers == null) {
				receivedMarkers = new LinkedList<Marker>();
			}

			receivedMarkers.add(m);
		}
	}

	private BitmapDescriptor getBitmapDescriptorMarker() {
		return BitmapDescriptorFactory.fromResource(R.drawable.map_marker_purple);
	}

	private void setListeners() {

		ImageButton searchButton = (ImageButton) findViewById(R.id.map_acitivty_search_btn);
		if (searchButton != null) {
			searchButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Any pending debounced search is dropped, so the button's search replaces it
					// and runs on the next pass of the message loop.
					mHandler.removeMessages(MSG_SEARCH_FOR_LOCATION);
					Message searchMessage = mHandler.obtainMessage(MSG_SEARCH_FOR_LOCATION, autocompleteTextView.getText());
					mHandler.sendMessageDelayed(searchMessage, 0);
				}
			});
		}

		// change current location
		ImageButton mylocation = (ImageButton) findViewById(R.id.map_activity_mymapLocationButton);
		if (mylocation != null) {
			// Re-arms the one-shot location listener; onMyLocationChange removes it again after
			// the first fix.
			mylocation.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					forceHideKeyboard();
					mMap.setOnMyLocationChangeListener(MapActivity.this);
					mMap.setMyLocationEnabled(true);

				}
			});
		}

		// on item click - move to the selected address
		autocompleteTextView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

				forceHideKeyboard();

				Address addres = autoCompleteAdapter.getAddres(position);
				// The picked text is remembered, so a later text change equal to it does not
				// schedule another search.
				mCurrentInputSearch = autoCompleteAdapter.getItem(position);

				LatLng latLng = new LatLng(addres.getLatitude(), addres.getLongitude());

				moveToPosition(latLng);
			}
		});
		autocompleteTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d("xxx afterTextChanged");
				// Debounce: each edit longer than two characters cancels the pending search and
				// schedules a new one 700 ms out. Typing "cafe" quickly therefore leaves only the
				// search for "cafe". Shorter text, or text equal to the last picked suggestion,
				// closes the dropdown and empties the adapter.
				if (s.length() > 2 && !s.toString().equals(mCurrentInputSearch)) {
					mHandler.removeMessages(MSG_SEARCH_FOR_LOCATION);
					Message searchMessage = mHandler.obtainMessage(MSG_SEARCH_FOR_LOCATION, s);
					mHandler.sendMessageDelayed(searchMessage, 700);
				} else {
					autocompleteTextView.dismissDropDown();
					autoCompleteAdapter.clear();

				}
			}
		});
		// set if you want to send data
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LinkedList<VippieMark> markers = new LinkedList<VippieMark>();
				for (Marker m : mMarkers.keySet()) {
					markers.add(new VippieMark(m));
				}

				sendLocation(markers);
			}
		});
	}

	/**
	 * Animates to zoom 15 and places the marker only when the animation finishes; a cancelled
	 * animation places no marker.
	 */
	private void moveToPosition(final LatLng latLng) {
		CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(15).build();
		autocompleteTextView.clearFocus();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), new CancelableCallback() {
			@Override
			public void onFinish() {
				addNewMarkerAtPositionAndClearOld(latLng);
			}

			@Override
			public void onCancel() {
			}
		});

		autocompleteTextView.dismissDropDown();
	}

	private void sendLocation(LinkedList<VippieMark> markers) {
		sendLocation(markers, null);
	}

	private void sendLocation(LinkedList<VippieMark> markers, PlaceItem placeItem) {
		Intent intent = new Intent();
		// The zoom goes under the same key that setupStartMoveCamera reads from its input, so a
		// returned result can be fed back in to reopen the same view.
		intent.putExtra(INTENT_MARKERS_TO_SEND, markers);
		intent.putExtra(INTENT_RECEIVED_ZOOM, mMap.getCameraPosition().zoom);
		// Place fields are added only for a place pick; the URL may be null when the details
		// lookup found no website or failed.
		if (placeItem != null) {
			intent.putExtra(INTENT_PLACE_NAME, placeItem.getName());
			intent.putExtra(INTENT_PLACE_URL, placeItem.getUrl());
			intent.putExtra(INTENT_PLACE_ADDRESS, placeItem.getAddress());
		}
		setResult(RESULT_OK, intent);
		Log.d("xxxA maps zoom on finish=" + mMap.getCameraPosition().zoom);
		finish();
	}

	private void initUI() {
		// mMarkers must exist before any listener can put into it.
		mMarkers = new MarkerHashMap<Marker, Boolean>();
		fm = getSupportFragmentManager();
		geoMgr = VippieApplication.getFeaturesManager().getGeolocationManager();

		// init edit title fragment
		editTitleFragment = (EditMarkerTitleFragment) fm.findFragmentById(R.id.map_editTitle);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.show(editTitleFragment);
		transaction.commit();

		mapFragment = fm.findFragmentById(R.id.map);
		((SupportMapFragment) mapFragment).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// The built-in location button is hidden; the layout's own buttons take its place.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		extractDataFromBundle();
		setMapListeners();
	}

	private boolean areGoogleServicesOk() {
		int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
		boolean servicesOK = true;
		if (isGooglePlayServicesAvailable != ConnectionResult.SUCCESS) {
			Log.e("Is google play services available: " + isGooglePlayServicesAvailable);
			// Request code 1; cancelling the dialog finishes the activity, since no map can be
			// shown.
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(isGooglePlayServicesAvailable, this, 1, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					MapActivity.this.finish();// no google services, so we
					// can't see map ever
				}
			});
			errorDialog.show();

			servicesOK = false;
		}
		return servicesOK;
	}

	/**
	 * One task per marker; the result is applied on the UI thread in onPostExecute.
	 */
	protected void askForAddresForMarker(Marker marker) {
		SetAddressToMarkerAsyncTask task = new SetAddressToMarkerAsyncTask();
		task.setMarker(marker);
		task.execute();
	}

	private void setMapListeners() {
		// The geolocation listener is registered in every mode; removeMapListeners takes it off.
		geoMgr.addListener(this);
		// Click, long-press, info-window and marker listeners exist only in send mode.
		if (startForResult) {
			mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

				@Override
				public void onMapLongClick(LatLng position) {

					handleSetMarkerToPoint(position);

				}
			});

			mMap.setOnMyLocationChangeListener(this);
			// add marker after clicking on map
			mMap.setOnMapClickListener(this);
			// edit title after pressing on marker info screen
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					// edit text after pressing on title
					if (mMarkers == null) {
						Log.e("Marker shouldn't be null!");
						mMarkers = new MarkerHashMap<Marker, Boolean>();
					}

					// Boolean.TRUE.equals treats a marker that is not in the map as false; the
					// stored flag is then flipped.
					boolean wasInfoWindowVisiable = Boolean.TRUE.equals(mMarkers.get(marker));

					Log.d("MapActivity: wasInfoWindowVisiable: " + wasInfoWindowVisiable);
					mMarkers.put(marker, !wasInfoWindowVisiable);

					// set edit title window

					editTitleFragment.setActiveMarker(marker);

					final LatLng latLng = marker.getPosition();
					// The shifted target puts the marker below the edit view; if the camera is
					// already there the keyboard opens at once, otherwise it opens after the
					// animation.
					if (fixPositionToFitMarkerOnScreen(latLng).equals(mMap.getCameraPosition().target)) {
						editTitleFragment.showKeyboardOnEditText();
					} else {
						mMap.animateCamera(CameraUpdateFactory.newLatLng(fixPositionToFitMarkerOnScreen(latLng)), new CancelableCallback() {
							@Override
							public void onFinish() {
								editTitleFragment.showKeyboardOnEditText();
							}

							@Override
							public void onCancel() {
							}
						});
					}
				}
			});

			mMap.setOnMarkerClickListener(new OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {

					editTitleFragment.setActiveMarker(marker);
					mMarkers.put(marker, true);

					if (marker.getTag() != null) {
						PlaceItem place = (PlaceItem) marker.getTag();
						mNearbyLocationsList.setVisibility(View.VISIBLE);
						int itemPosition = mLocationsAdapter.getPlacePosition(place);
						mNearbyLocationsList.smoothScrollToPosition(itemPosition);
					} else if (TextUtils.isEmpty(marker.getSnippet())) {
						askForAddresForMarker(marker);
					}
					return false;
				}
			});
		}

	}

	private AlertDialog mGpsDialog = null;

	@Override
	protected void onDestroy() {
		// Listeners are removed before super; geoMgr and mMap may still be null if the map never
		// became ready.
		removeMapListeners();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is only shown again when onPostCreate runs.
		if (mGpsDialog != null) {
			mGpsDialog.cancel();
		}
	}

	/**
	 * Converts to screen pixels, moves the point up by a dimension, and converts back. For
	 * example, a marker at screen (540, 900) with a 200 px offset yields the LatLng at (540, 700);
	 * centring the camera there leaves the marker 200 px below the centre.
	 */
	private LatLng fixPositionToFitMarkerOnScreen(LatLng latLng) {
		Projection projection = mMap.getProjection();
		Point centerPoint = projection.toScreenLocation(latLng);
		int offsetFromTop = getResources().getDimensionPixelSize(R.dimen.map_top_margin_for_marker_in_edit_mode);

		// shift the point up so the marker stays visible above the edit title view
		centerPoint.y -= offsetFromTop;

		return projection.fromScreenLocation(centerPoint);

	}

	/**
	 * Null checks cover an activity destroyed before onMapReady or after a failed services check.
	 */
	private void removeMapListeners() {
		if (geoMgr != null) {
			geoMgr.removeListener(this);
		}

		if (mMap != null) {
			mMap.setOnMapLongClickListener(null);
			mMap.setOnMyLocationChangeListener(null);

			mMap.setOnMapClickListener(null);

			mMap.setOnInfoWindowClickListener(null);
		}

	}

	/**
	 * toggle fragment state hide/show
	 *
	 * @param fragment
	 * @param state
	 *            : 0 - hide, 1 - show, 2 - always toggle
	 */
	public void toggleFragmentShowHide(Fragment fragment, int state) {
		// An unknown state commits an empty transaction; only states 0, 1 and 2 change anything,
		// each animated with a fade.
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		switch (state) {
		case 0:
			if (!fragment.isHidden()) {
				transaction.hide(fragment);
			}
			break;
		case 1:
			if (fragment.isHidden()) {
				transaction.show(fragment);
			}
			break;
		case 2:
			if (fragment.isHidden()) {
				transaction.show(fragment);
			} else {
				transaction.hide(fragment);
			}
			break;
		default:
			break;

		}

		transaction.commit();
	}

	@Override
	public void onMapClick(LatLng position) {
		handleSetMarkerToPoint(position);
	}

	private void handleSetMarkerToPoint(LatLng position) {
		// Closes the info windows flagged as shown before the markers are replaced; every stored
		// value comes from a put with a boolean, so the unboxing has a value.
		for (Marker m : mMarkers.keySet()) {
			if (mMarkers.get(m)) {
				mMarkers.put(m, false);
				m.hideInfoWindow();
			}
		}

		addNewMarkerAtPositionAndClearOld(position);
	}

	private Marker addNewMarkerAtPositionAndClearOld(LatLng position) {

		// keep the title entered so far for the new marker
		String actualMarkerName = editTitleFragment.getActiveText();
		// Clearing the map and mMarkers together keeps them in step. HashMap.clear is not
		// overridden, so the send button stays enabled, and the put below would enable it anyway.
		// The method ends with exactly one marker, flagged as shown.
		mMap.clear();
		mMarkers.clear();
		Marker marker = noanimateMarker(position);

		marker.setTitle(actualMarkerName);
		mMarkers.put(marker, true);

		forceHideKeyboard();
		return marker;
	}

	private void moveCameraTo(Location location) {
		// Zoom 15 is fixed here and does not use DEFAULT_ZOOM_LEVEL.
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15f);
		mMap.animateCamera(update);
	}

	/**
	 * Clears the map, adds an orange marker, starts a nearby-places fetch around it (results
	 * return through onPlaces and the handler), asks for its address and opens its info window;
	 * mMarkers is not touched here.
	 */
	private Marker noanimateMarker(LatLng position) {
		mMap.clear();
		Marker marker = addMarker(position, R.drawable.map_marker_orange);
		new PlacesWebApiHelper().fetchPlaces(marker.getPosition(), this);
		askForAddresForMarker(marker);
		marker.showInfoWindow();
		return marker;
	}

	private Marker addMarker(LatLng position, int resource) {
		return mMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(resource)));
	}

	private Marker addMarkerForPlace(PlaceItem placeItem) {
		Marker marker = addMarker(placeItem.getLatLng(), R.drawable.map_marker_place);
		// The tag is what onMarkerClick uses to tell place markers from plain ones.
		marker.setTag(placeItem);
		marker.showInfoWindow();
		return marker;
	}

	/**
	 * Asks for up to five addresses; an IOException is logged and gives an empty list.
	 */
	private List<Address> getAddresses(LatLng location) {

		List<Address> addresses = new ArrayList<Address>();
		try {
			Geocoder geocoder = new Geocoder(getContext());
			addresses = geocoder.getFromLocation(location.latitude, location.longitude, 5);
		} catch (IOException e) {
			Log.w("Error in taking address from location", e);
		}

		return addresses;
	}

	private String getAddressString(Address address) {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
			builder.append(address.getAddressLine(i) + ", ");
		}
		builder.append(address.getAddressLine(address.getMaxAddressLineIndex()));
		return builder.toString();
	}

	@Override
	public void onMyLocationChange(Location location) {

		final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM_LEVEL), 2000, new CancelableCallback() {

			@Override
			public void onFinish() {
				Message message = Message.obtain(mHandler, MSG_ADD_MARKER_ON_MY_LOCATION, latLng);
				mHandler.sendMessageDelayed(message, MSG_MY_LOCATION_DELAY);
			}

			@Override
			public void onCancel() {

			}
		});
		mMap.setOnMyLocationChangeListener(null);
	}

	/**
	 * Hiding and showing again makes an open info window redraw with the new snippet; closed
	 * windows are left closed.
	 */
	private void refreshMarkerInfoWindow(Marker m) {
		if (m.isInfoWindowShown()) {
			m.hideInfoWindow();
			m.showInfoWindow();
		}
	}

	// enables the send button while there are markers
	@SuppressWarnings("serial")
	private class MarkerHashMap<K, V> extends HashMap<K, V> {

		@Override
		public V put(K key, V value) {
			V put = super.put(key, value);
			if (!sendButton.isEnabled())
				sendButton.setEnabled(true);

			return put;
		}

		@Override
		public V remove(Object key) {
			V res = super.remove(key);
			if (size() <= 0) {
				sendButton.setEnabled(false);
			}

			return res;
		}

	}

	/**
	 * Drops the marker from tracking and clears every marker from the map.
	 */
	public void removeMarkerFromList(Marker marker) {
		mMarkers.remove(marker);
		mMap.clear();
	}

	private class SetAddressToMarkerAsyncTask extends AsyncTask<Void, Void, List<Address>> {

		Marker m;
		LatLng latLng;

		@Override
		protected void onPreExecute() {
			// The position is read here on the UI thread, because Marker objects may only be used
			// on the main thread; doInBackground only uses the copied LatLng.
			latLng = m.getPosition();
			super.onPreExecute();
		}

		@Override
		protected List<Address> doInBackground(Void... params) {

			return getAddresses(latLng);
		}

		@Override
		protected void onPostExecute(List<Address> result) {
			super.onPostExecute(result);
			// Only the first address is used; an empty result leaves the snippet unchanged.
			if (result.size() > 0) {
				setMarkerToAdress(getAddressString(result.get(0)));
			}
		}

		private void setMarkerToAdress(String addressString) {
			// An empty address clears the snippet; any other address gets the localised "nearby"
			// prefix.
			if (TextUtils.isEmpty(addressString)) {
				m.setSnippet("");
			} else {
				m.setSnippet(getResources().getString(R.string.map_nearby) + " " + addressString);
			}
			refreshMarkerInfoWindow(m);
		}

		/**
		 * Must be called before execute, because onPreExecute reads m.
		 */
		public void setMarker(Marker marker) {
			m = marker;
		}

	}

	@Override
	public void onConnected(Bundle arg0) {

		Log.d("MapActivity onConnected()");
	}

	@Override
	public void onConnectionSuspended(int arg0) {

		Log.d("MapActivity onConnectionSuspended()");

	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		Log.d("MapActivity onConnectionFailed()");

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connect and disconnect are paired with onStart and onStop.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	public void onLocationReceived(Location location) {
		// Location updates from the geolocation manager are only logged.
		Log.d("Your location is= " + location.toString());
	}

	// ACTION BAR
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.maps, menu);

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The action-bar search also waits 700 ms, but unlike the text watcher it does not
				// drop a search that is already pending.
				Message searchMessage = mHandler.obtainMessage(MSG_SEARCH_FOR_LOCATION, query);
				mHandler.sendMessageDelayed(searchMessage, 700);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.map_menu_normal:
			// The map-type items check mMap, because the menu can be used before onMapReady.
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			break;
		case R.id.map_menu_terrain:
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			}
			break;
		case R.id.map_menu_satellite:
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
			break;
		case R.id.map_menu_refresh:
			mMap.clear(); // same marker on resume

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	@Override
	public void onPlaces(List<PlaceItem> places) {
		Message msg = new Message();
		msg.what = MSG_SET_LOCATION;
		msg.obj = places;
		mHandler.sendMessage(msg);
	}

	@Override
	public String getName() {
		return getString(R.string.map_activity_title);
	}

	private String mCurrentInputSearch;
	private AutoCompleteTextView autocompleteTextView;

	private AutoAddresCompleteAdapter autoCompleteAdapter;

	/**
	 * Simple adapter for auto complete view
	 *
	 *         All string are formated like: Address_1, Address_2, Address_3;
	 *
	 */
	public class AutoAddresCompleteAdapter extends ArrayAdapter<String> {
		/**
		 * The items come from entries, set through setEntries, not from the ArrayAdapter's own
		 * storage; the count is zero while entries is null.
		 */
		private List<Address> entries;

		public AutoAddresCompleteAdapter(Context context, int resource) {
			super(context, resource);
		}

		public void setEntries(List<Address> entries) {
			this.entries = entries;
		}

		@Override
		public String getItem(int position) {
			// The row text is the first three address lines joined with ", ".
			return entries.get(position).getAddressLine(0) + ", " + entries.get(position).getAddressLine(1) + ", " + entries.get(position).getAddressLine(2);
		}

		@Override
		public int getCount() {
			return entries == null ? 0 : entries.size();
		}

		public Address getAddres(int position) {
			return entries.get(position);
		}

	}

}
