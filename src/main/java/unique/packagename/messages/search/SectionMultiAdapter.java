/*
 * Merges several child list adapters into one expandable list, with one group per adapter, headed
 * by a HeaderData and showing that adapter's rows as its children. All three sparse arrays are
 * keyed by header type, and most group lookups pass the group position straight in as that key.
 * The header types must therefore run 0 to n-1, and groups appear in key order rather than in the
 * order they were added. One shared observer on every child adapter forwards change and
 * invalidation to this adapter's listeners.
 */
package unique.packagename.messages.search;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import unique.packagename.R;

public class SectionMultiAdapter extends BaseExpandableListAdapter
{

	/**
	 * Per header type, either a fixed child view type or -1, which asks the child adapter for each
	 * row's type.
	 */
	private SparseIntArray mViewTypes;
	private SparseArray<BaseAdapter> mAdapters;
	private SparseArray<HeaderData> mHeaders;
	private CascadeDataSetObserver dataSetObserver = new CascadeDataSetObserver();

	public SectionMultiAdapter()
	{
		mAdapters = new SparseArray<BaseAdapter>();
		mViewTypes = new SparseIntArray();
		mHeaders = new SparseArray<HeaderData>();
	}


	public void addAdapter(final HeaderData header, final BaseAdapter adapter)
	{
		addAdapter(header, adapter, -1);
	}

	/**
	 * A second adapter added under the same header type replaces the earlier entries in all three
	 * arrays.
	 */
	public void addAdapter(final HeaderData header, final BaseAdapter adapter, final int viewType)
	{
		mHeaders.put(header.getType(), header);
		mViewTypes.put(header.getType(), viewType);
		mAdapters.put(header.getType(), adapter);
		adapter.registerDataSetObserver(dataSetObserver);

	}

	public BaseAdapter getAdapter(final int id)
	{
		return mAdapters.get(id);
	}


	/**
	 * The id is the header type; passing null clears that section's cursor.
	 */
	public void changeCursor(final int id, final Cursor cursor)
	{
		BaseAdapter adapter = mAdapters.get(id);

		if (adapter instanceof CursorAdapter)
		{
			((CursorAdapter) adapter).changeCursor(cursor);
		}
	}

	@Override
	public int getGroupCount()
	{
		return mAdapters.size();
	}

	@Override
	public int getChildrenCount(final int groupPosition)
	{
		return mAdapters.get(groupPosition).getCount();
	}

	@Override
	public HeaderData getGroup(final int groupPosition)
	{
		return mHeaders.get(groupPosition);
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition)
	{
		return mAdapters.get(getGroup(groupPosition).getType()).getItem(childPosition);
	}

	@Override
	public long getGroupId(final int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition)
	{
		return mAdapters.get(getGroup(groupPosition).getType()).getItemId(childPosition);
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, final View convView, final ViewGroup viewGroup)
	{
		View v;

		// An empty section gets a zero-height header instead of its title, so it takes no visible
		// space.
		if (mAdapters.get(getGroup(groupPosition).getType()).getCount() != 0)
		{
			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_list_header_row, null);
			((TextView) v.findViewById(R.id.text_header)).setText(getGroup(groupPosition).getTitleResId());
		}
		else
		{
			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.zero_height_view, null);
		}

		final ExpandableListView expandableListView = (ExpandableListView) viewGroup;
		// Expanding each group as its header is built keeps every section open whenever the list
		// redraws it.
		expandableListView.expandGroup(groupPosition);

		return v;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLast, final View view, final ViewGroup viewGroup)
	{
		return mAdapters.get(mHeaders.get(groupPosition).getType()).getView(childPosition, view, viewGroup);
	}

	@Override
	public int getChildTypeCount()
	{
		// Sums the view type counts of all child adapters; every value from getChildType must fall
		// below this total.
		int typeCount = 0;
		for (int i = 0; i < mAdapters.size(); i++)
		{
			typeCount += mAdapters.get(i).getViewTypeCount();
		}

		return typeCount;
	}

	@Override
	public int getChildType(final int groupPosition, final int childPosition)
	{
		// A fixed type set in addAdapter wins; -1 defers to the child adapter's getItemViewType
		// for that row.
		return mViewTypes.get(getGroup(groupPosition).getType()) != -1 ? mViewTypes.get(getGroup(groupPosition).getType()) : mAdapters.get(getGroup(groupPosition).getType())
				.getItemViewType(childPosition);
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition)
	{
		return true;
	}

	/**
	 * Because one instance is registered on every child adapter, a change in any section refreshes
	 * the whole expandable list.
	 */
	private class CascadeDataSetObserver extends DataSetObserver
	{
		@Override
		public void onChanged()
		{
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated()
		{
			notifyDataSetInvalidated();
		}
	}
}
