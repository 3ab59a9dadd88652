/*
 * Shows a grid of emoticon icons inside a relative layout and reports the tapped entry to a
 * listener. Every constructor runs init, which inflates the content layout into this view, finds
 * the grid in it and binds an inner adapter built from the emoticon list with repeated drawables
 * removed. A grid click looks up the entry at the clicked position in that adapter and passes it
 * to the listener set through setEmotIconPickedListener, if there is one. In the layout editor's
 * edit mode nothing is inflated or bound.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.messages.EmotIcons;

public class EmotIconsPicker extends RelativeLayout {

	private GridView mEmotsGrid;
	private EmotsAdapter mAdapter = new EmotsAdapter();
	private IEmotIconPickedListener mListener;
	
	public EmotIconsPicker(Context context) {
		super(context);
		init();
	}
	
	public EmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public EmotIconsPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		// In edit mode inflation is skipped and mEmotsGrid stays null, so any code that touches
		// the grid has to stay inside this check.
		if (!isInEditMode()) {
			inflateFromXML();
			
			mEmotsGrid.setAdapter(mAdapter);
			mEmotsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					EmotIcons.Entry emotIcon = (EmotIcons.Entry) mAdapter.getItem(position);
					// The field is read once into a local, so the null check and the call both use
					// the same listener.
					IEmotIconPickedListener listener = mListener;
					if (listener != null) {
						listener.onEmotIconPicked(emotIcon);
					}
				}
				
			});
		}
	}
	
	private void inflateFromXML() {
		LayoutInflater.from(getContext()).inflate(getContentLayoutId(), this);
		// The inflated layout has to contain a GridView with this id, because init sets the
		// adapter on it right after this call.
		mEmotsGrid = (GridView) findViewById(R.id.grid_emot_icons);
	}
	
	public void setEmotIconPickedListener(IEmotIconPickedListener listener) {
		mListener = listener;
	}
	
	/**
	 * A subclass can override this to inflate a different layout, but that layout still needs the
	 * grid id that inflateFromXML looks up.
	 */
	protected int getContentLayoutId() {
		return R.layout.messages_emot_icons_picker;
	}
	
	private class EmotsAdapter extends BaseAdapter {
		
		/**
		 * Filled once when the adapter is created, which happens in the picker's field initialiser
		 * before any constructor runs init.
		 */
		private EmotIcons.Entry[] mEmotIcons = filterDuplicates(EmotIcons.getEmotIcons());
		
		@Override
		public int getCount() {
			return mEmotIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return mEmotIcons[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are cast back to ImageView, so every view this adapter returns has to
			// be one.
			ImageView emotIconView = (convertView != null) ? (ImageView) convertView : new ImageView(getContext());
			EmotIcons.Entry emotIconEntry = (EmotIcons.Entry) getItem(position);
			
			emotIconView.setImageResource(emotIconEntry.iconResId());
			
			return emotIconView;
		}

        // Keeps only the first entry for each icon drawable
        private EmotIcons.Entry[] filterDuplicates(EmotIcons.Entry[] list) {
        	// Example: entries A, B and C with drawables 1, 2 and 1 give A and B, and the order of
        	// first appearance is kept.
        	Set<Integer> drawables = new HashSet<Integer>();
        	List<EmotIcons.Entry> tempList = new ArrayList<EmotIcons.Entry>();
        			
    		for (EmotIcons.Entry entry : list) {
    			Integer drawableId = entry.iconResId();
    			if (!drawables.contains(drawableId)) {
    				drawables.add(drawableId);
    				tempList.add(entry);
    			}
    		}
    		EmotIcons.Entry[] result = new EmotIcons.Entry[tempList.size()];
    		tempList.toArray(result);
			return result;
        }
    }

    
	public interface IEmotIconPickedListener {
		public void onEmotIconPicked(EmotIcons.Entry entry);
	}
}
