/*
 * Lays the emoticon list out as horizontally swiped pages of icon grids. On each measure pass the
 * pager reads the cell sizes from dimension resources and works out how many columns fit the given
 * width. It then works out how many rows per page put all icons on MAX_PAGES pages, fixes its own
 * height to those rows and hands the geometry to its page adapter. The page adapter rebuilds its
 * pages only when that geometry changes. Each page is a GridView backed by a PageAdapter that
 * shows one slice of the shared, duplicate-free icon array, and clicks on any page go to one
 * listener, which is cleared when the view leaves its window.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.messages.EmotIcons;

public class HorizontalEmotIconsPicker extends ViewPager {
	public static final int MAX_PAGES = 2;
	
	private IconPagesAdapter mAdapter;
	
	public HorizontalEmotIconsPicker(Context context) {
		super(context);
		init(context);
	}
	
	public HorizontalEmotIconsPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mAdapter = new IconPagesAdapter(context);
		setAdapter(mAdapter);
	}
	
	@Override
	protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
		int wMode = MeasureSpec.getMode(wMeasureSpec);
		int wSize = MeasureSpec.getSize(wMeasureSpec);
		int hMode = MeasureSpec.getMode(hMeasureSpec);
		int hSize = MeasureSpec.getSize(hMeasureSpec);
		Resources res = getResources();
		int iconSize = res.getDimensionPixelSize(R.dimen.emot_icons_picker_icon_width);
		int iconHeight = res.getDimensionPixelSize(R.dimen.emot_icons_picker_icon_height);
		int iconPadding = res.getDimensionPixelSize(R.dimen.emot_icons_picker_icon_padding);
		int maxHeight = res.getDimensionPixelSize(R.dimen.emot_icons_picker_max_height);
		
		// Columns are the width divided by one padded cell, rounded down: 480 px wide with 32 px
		// icons and 8 px padding gives 480 / 48 = 10 columns.
		int colsNum = wSize / (iconPadding * 2 + iconSize);
		
		int rowsPerPage = countRowsPerPage(colsNum);
		// The height covers each padded row plus four extra paddings: 3 rows of 32 px icons with 8
		// px padding give 48 * 3 + 32 = 176 px.
		int usedHeight = (iconHeight + 2 * iconPadding) * rowsPerPage + iconPadding * 4;

		Log.v(String.format("EMOTS maxH:%d H:%d rows : %d iconSize:%d iconPadding:%d", maxHeight, usedHeight, rowsPerPage, iconHeight, iconPadding));
		// The height is forced to EXACTLY the computed value whatever mode the parent asked for,
		// and maxHeight is only logged.
		super.onMeasure(wMeasureSpec, MeasureSpec.makeMeasureSpec(usedHeight, MeasureSpec.EXACTLY));

		// This runs on every measure, and updatePages returns early when the values have not
		// changed.
		mAdapter.updatePages(rowsPerPage, colsNum, iconSize, iconHeight, iconPadding);
	}

	// Rows needed so that all icons fit on MAX_PAGES pages
	protected int countRowsPerPage(int colsNum) {
		// Example: 50 icons in 10 columns need ceil(5.0) = 5 rows, which over 2 pages gives
		// ceil(2.5) = 3 rows per page.
		int rowsNum = (int) Math.ceil((double)mAdapter.mEmots.length / colsNum);
		return (int) Math.ceil((double) rowsNum / MAX_PAGES);
	}
	
	private String specMode(int hMode) {
		String s = "";
		switch (hMode) {
		case MeasureSpec.AT_MOST:
			s = "AT_MOST";
			break;
		case MeasureSpec.UNSPECIFIED:
			s = "UNSPECIFIED";
			break;
		case MeasureSpec.EXACTLY:
			s = "EXACTLY";
			break;
		}
		return s;
	}
	
	public void setEmotIconPickedListener(EmotIconsPicker.IEmotIconPickedListener listener) {
		mAdapter.setEmotIconPickedListener(listener);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Clearing the listener on detach means the adapter neither keeps nor calls it once the
		// view has left the window.
		mAdapter.setEmotIconPickedListener(null);
		super.onDetachedFromWindow();
	}
	
	private static class IconPagesAdapter extends PagerAdapter {
		private Context mContext;
		/**
		 * Filtered once in the constructor and shared by every PageAdapter, each of which reads
		 * its own slice by offset.
		 */
		private EmotIcons.Entry[] mEmots;
		/**
		 * Stays zero until the first updatePages call, so the pager shows no pages before it has
		 * been measured.
		 */
		private int mPagesCount;
		private int mCols;
		private int mIconWidth;
		private int mIconHeight;
		private int mIconPadding;
		private int mIconsPerPage;
		private EmotIconsPicker.IEmotIconPickedListener mListener;
		
		public IconPagesAdapter(Context context) {
			mContext = context;
			mEmots = filterDuplicates(EmotIcons.getEmotIcons());
		}
		
	    // Keeps only the first entry for each icon drawable
	    private EmotIcons.Entry[] filterDuplicates(EmotIcons.Entry[] list) {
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
	    
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by the GridView itself, because instantiateItem returns the same
			// view it adds.
			return view.equals(object);
		}

		@Override
		public int getCount() {
			return mPagesCount;
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages carry the geometry they were built with, so rebuild them when it changes.
			return POSITION_NONE;
		}

		@Override 
		public Object instantiateItem(View collection, int position) {
			GridView gridView = new GridView(mContext);
			gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			gridView.setHorizontalSpacing(0);
			gridView.setVerticalSpacing(0);
			gridView.setNumColumns(mCols);
			gridView.setGravity(Gravity.CENTER);
			gridView.setOnItemClickListener(new GridItemClickListener());
			int paddingTop = mContext.getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_padding);
			gridView.setPadding(0, paddingTop, 0, 0);
			// Page n starts at n * mIconsPerPage, and PageAdapter.getCount trims the last page
			// when it holds fewer icons.
			PageAdapter pageAdapter = new PageAdapter(mContext, mEmots, position * mIconsPerPage, mIconsPerPage, mIconWidth, mIconHeight, mIconPadding);
			gridView.setAdapter(pageAdapter);
			((ViewPager) collection).addView(gridView, 0);
			return gridView;
		}

		@Override 
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((GridView) view);
		}
		
		public void updatePages(int rowsPerPage, int colsNum, int iconSize,
				int iconHeight, int iconPadding) {
			// Returns early when nothing has changed, so repeated onMeasure calls do not rebuild
			// every page.
			if (rowsPerPage * colsNum == mIconsPerPage && colsNum == mCols && iconSize == mIconWidth
					&& iconHeight == mIconHeight && iconPadding == mIconPadding) {
				return;
			}
			mIconsPerPage = rowsPerPage * colsNum;
			mCols = colsNum;
			mIconWidth = iconSize;
			mIconHeight = iconHeight;
			mIconPadding = iconPadding;
			calculatePagesCount();
			// Together with POSITION_NONE in getItemPosition, this makes the pager drop and
			// recreate all pages with the new geometry.
			notifyDataSetChanged();
		}

		private void calculatePagesCount() {
			// Ceiling division, e.g. 50 icons at 30 per page give 1 + 1 = 2 pages. A non-positive
			// mIconsPerPage gives no pages.
			if (mIconsPerPage <= 0) {
				mPagesCount = 0;
				return;
			}
			mPagesCount = mEmots.length / mIconsPerPage;
			if ((mEmots.length % mIconsPerPage) > 0) {
				mPagesCount++;
			}
		}
		
		public void setEmotIconPickedListener(EmotIconsPicker.IEmotIconPickedListener listener) {
			mListener = listener;
		}
		
		
		private class GridItemClickListener implements AdapterView.OnItemClickListener {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The entry is read from the clicked grid's own adapter, so the position counts
				// from the start of that page's slice.
				EmotIcons.Entry emotIcon = (EmotIcons.Entry) parent.getAdapter().getItem(position);
				EmotIconsPicker.IEmotIconPickedListener listener = mListener;
				if (listener != null) {
					listener.onEmotIconPicked(emotIcon);
				}
				
			}
			
		}
	}
	
	private static class PageAdapter extends BaseAdapter {

		private EmotIcons.Entry[] mEmotIcons;
		private int mOffset;
		private int mCount;
		private Context mContext;
		private int mIconWidth;
		private int mIconHeight;
		private int mIconPadding;
		private int mIconWidthWithPaddings;
		private int mIconHeightWithPaddings;
		
		public PageAdapter(Context context, EmotIcons.Entry[] emotIcons, int offset, int count, int iconWidth, int iconHeight, int iconPadding) {
			mEmotIcons = emotIcons;
			mOffset = offset;
			mCount = count;
			mContext = context;
			mIconWidth = iconWidth;
			mIconHeight = iconHeight;
			mIconPadding = iconPadding;
			mIconWidthWithPaddings = iconPadding * 2 + iconWidth;
			mIconHeightWithPaddings = iconPadding * 2 + iconHeight;
		}
		
		@Override
		public int getCount() {
			// Trims the last page: 50 icons with offset 30 and count 30 give min(30, 20) = 20
			// items.
			return Math.min(mCount, mEmotIcons.length - mOffset);
		}

		@Override
		public Object getItem(int position) {
			return mEmotIcons[mOffset + position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView emotIconView = (convertView != null) ? (ImageView) convertView : new ImageView(mContext);
			EmotIcons.Entry emotIconEntry = (EmotIcons.Entry) getItem(position);
			// Each cell is the icon plus padding on both sides, the same cell width that onMeasure
			// divides into the width to get the column count.
			emotIconView.setLayoutParams(new AbsListView.LayoutParams(mIconWidthWithPaddings, mIconHeightWithPaddings));
			emotIconView.setImageResource(emotIconEntry.iconResId());
			emotIconView.setAdjustViewBounds(true);
			emotIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Size, image, scaling and padding are all set on every call, because convertView may
			// be a recycled view.
			emotIconView.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
			return emotIconView;
		}
		
	}
	
}
