package unique.packagename.util;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A CursorAdapter that puts a header row before each run of rows sharing the value of the
 * section column. Headers have view type 0 and show getGroupCustomFormat of the section value in
 * the header layout, whose root is a TextView; cursor rows have type 1 and come from
 * newView/bindView.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROW = 1;

	private final LayoutInflater mInflater;
	private final int mHeaderLayout;
	private final int mSectionColumn;
	/**
	 * For each list position: the cursor position of a row, or -1 for a header.
	 */
	private final List<Integer> mCursorPositions = new ArrayList<Integer>();
	/**
	 * For each list position: the section value of a header, or null for a row.
	 */
	private final List<String> mSectionValues = new ArrayList<String>();

	public SectionCursorAdapter(Context context, Cursor cursor, int headerLayout, int sectionColumn) {
		super(context, cursor, 0);
		mInflater = LayoutInflater.from(context);
		mHeaderLayout = headerLayout;
		mSectionColumn = sectionColumn;
		buildSections();
	}

	public abstract String getGroupCustomFormat(Object cursorSectionValue);

	private void buildSections() {
		mCursorPositions.clear();
		mSectionValues.clear();
		Cursor cursor = getCursor();
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		String previous = null;
		for (int i = 0; cursor.moveToPosition(i); i++) {
			String value = cursor.getString(mSectionColumn);
			if (i == 0 || (value == null ? previous != null : !value.equals(previous))) {
				mCursorPositions.add(-1);
				mSectionValues.add(value);
			}
			mCursorPositions.add(i);
			mSectionValues.add(null);
			previous = value;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		buildSections();
		super.notifyDataSetChanged();
	}

	private boolean isHeader(int position) {
		return mCursorPositions.get(position) < 0;
	}

	@Override
	public int getCount() {
		return getCursor() == null ? 0 : mCursorPositions.size();
	}

	/**
	 * The section value for a header, else the cursor moved to the row.
	 */
	@Override
	public Object getItem(int position) {
		if (isHeader(position)) {
			return mSectionValues.get(position);
		}
		return super.getItem(mCursorPositions.get(position));
	}

	@Override
	public long getItemId(int position) {
		return isHeader(position) ? -1 : super.getItemId(mCursorPositions.get(position));
	}

	/**
	 * Header rows have no id of their own.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? TYPE_HEADER : TYPE_ROW;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isHeader(position)) {
			TextView header = (TextView) (convertView != null ? convertView : mInflater.inflate(mHeaderLayout, parent, false));
			header.setText(getGroupCustomFormat(mSectionValues.get(position)));
			return header;
		}
		return super.getView(mCursorPositions.get(position), convertView, parent);
	}
}
