/*
 * A fragment with an edit box and a delete button that edit the title of one map marker, held in
 * activeMarker. setActiveMarker loads that marker's title into the box. Each keystroke then writes
 * the text back to the marker and redraws its info window if it is open. The delete button removes
 * the marker from the map and, when the host is a MapActivity, hides this fragment and drops the
 * marker from the activity's list. Showing the fragment focuses the box and forces the soft
 * keyboard up, and hiding it closes the keyboard.
 */
package unique.packagename.features.geolocation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.Marker;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class EditMarkerTitleFragment extends Fragment {
	private EditText editTitle;
	
	private ImageButton removeButton;
	
	private Marker activeMarker;
	
	private Fragment mFragment;

	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		
		// The anonymous click listener cannot use this for the fragment, so the reference is
		// stored for toggleFragmentShowHide.
		mFragment = this;
		View mapEditTitleView = inflater.inflate(R.layout.map_edittitle_fragment,
				container, false);

		editTitle = (EditText) mapEditTitleView.findViewById(R.id.map_edittitle_edit);
		
		removeButton = (ImageButton) mapEditTitleView.findViewById(R.id.map_edittitle_delete);
		
		// Both listeners use views found just above, so they can only be attached after the
		// lookups.
		setListeners();
		
		setTextWatcherTo(editTitle);
		return mapEditTitleView;
	}
	
	private void setListeners() {
		
		removeButton.setOnClickListener(new View.OnClickListener() {
			// TODO: How to do not have this context leak???
			Activity activity = getActivity();

			@Override
			public void onClick(View v) {
				// With no active marker a click does nothing.
				if (activeMarker != null) {
	                activeMarker.remove();
	                // The marker has already left the map, but the fragment is hidden and the list
	                // updated only for a MapActivity host.
	                if (activity instanceof MapActivity) {
	                    MapActivity mapActivity = (MapActivity)activity;
	                    mapActivity.toggleFragmentShowHide(mFragment, 0);
	                    mapActivity.removeMarkerFromList(activeMarker);
	                }
	            // Clearing the field stops later typing from writing titles to the removed marker.
	            activeMarker = null;
				}
				
			}

        });
		
	}
	
	private void setTextWatcherTo(EditText editTitle) {
		editTitle.addTextChangedListener(new TextWatcher() {
	        
	        @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	        		// Typing while no marker is active changes only the box text.
	        		if (activeMarker != null) {
	        			activeMarker.setTitle(s.toString());
	        			if (activeMarker.isInfoWindowShown()) {
	        				refreshMarkerInfoWindow(activeMarker);
	        			} 
	        		}
	            }

	        @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	        }

	        @Override
	            public void afterTextChanged(Editable s) {

	        }
		});
	}
	
	/**
	 * Hiding and re-showing the window makes it redraw with the new title, and a closed window
	 * stays closed.
	 */
	private void refreshMarkerInfoWindow(Marker marker) {
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			marker.showInfoWindow();
		}
	}
	
	/**
	 * onCreateView must have run first because editTitle is used. A null marker clears
	 * activeMarker but leaves the box text unchanged.
	 */
	public void setActiveMarker(Marker marker) {
        this.activeMarker = marker;
        if (marker != null) {
            String markerTitle = "";
            if (!StringUtils.isNullOrEmpty(marker.getTitle())) {
                markerTitle = marker.getTitle(); 
            }
            // activeMarker is already set, so the text watcher fires here: setText("") blanks the
            // marker title and append writes markerTitle back. A null title therefore ends as "",
            // and the cursor ends after the text.
            editTitle.setText("");
            editTitle.append(markerTitle);
        }
	}
	
	public Marker getActiveMarker() {
		return activeMarker;
	}

	public String getActiveText() {
		return activeMarker == null ? "" : activeMarker.getTitle();
	}
	
	@Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
        	showKeyboardOnEditText();
        } else {
        	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
        }
    }
	
    public void showKeyboardOnEditText() {
    	editTitle.requestFocus();
    	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which onHiddenChanged
        // does when the fragment is hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

}
