package unique.packagename.widget.draglist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Starts, moves and ends the drags of a DragSortListView from the touches on it: a drag starts
 * where a touch goes down on a row's drag handle (the whole row where no handle id is set).
 * Removing rows is not offered.
 */
public class DragSortController implements View.OnTouchListener {

	/** Start the drag as soon as the touch goes down on a handle. */
	public static final int ON_DOWN = 0;

	/** No row may be dragged from where the touch went down. */
	public static final int MISS = -1;

	private final DragSortListView mList;
	private final int mDragInitMode;
	private int mDragHandleId;
	private final Rect mHitRect = new Rect();

	/**
	 * @param removeMode how rows would be removed; unused, as removing is not offered
	 */
	public DragSortController(DragSortListView list, int dragHandleId, int dragInitMode, int removeMode) {
		mList = list;
		mDragHandleId = dragHandleId;
		mDragInitMode = dragInitMode;
	}

	/**
	 * Removing is not offered, so only false is meaningful here.
	 */
	public void setRemoveEnabled(boolean enabled) {
	}

	public void setDragHandleId(int id) {
		mDragHandleId = id;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mDragInitMode == ON_DOWN) {
				int position = startDragPosition(ev);
				if (position != MISS) {
					return mList.startDrag(position, (int) ev.getY());
				}
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mList.isDragging()) {
				mList.moveDrag((int) ev.getY());
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
			if (mList.isDragging()) {
				mList.stopDrag((int) ev.getY(), true);
				return true;
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			if (mList.isDragging()) {
				mList.stopDrag((int) ev.getY(), false);
				return true;
			}
			return false;
		default:
			return mList.isDragging();
		}
	}

	/**
	 * The image that floats under the finger while the row is dragged: a snapshot of the row.
	 */
	public Bitmap onCreateFloatView(View row) {
		Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The row to drag for this touch, or MISS. Subclasses narrow where a drag may start.
	 */
	public int startDragPosition(MotionEvent ev) {
		return dragHandleHitPosition(ev);
	}

	/**
	 * The position of the row whose drag handle is under the touch, or MISS.
	 */
	public int dragHandleHitPosition(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = mList.pointToPosition(x, y);
		if (position == DragSortListView.INVALID_POSITION) {
			return MISS;
		}
		View row = mList.getChildAt(position - mList.getFirstVisiblePosition());
		if (row == null) {
			return MISS;
		}
		View handle = mDragHandleId == 0 ? row : row.findViewById(mDragHandleId);
		if (handle == null) {
			return MISS;
		}
		handle.getHitRect(mHitRect);
		// The handle's rectangle is relative to its parent; bring it into the list's coordinates.
		for (View parent = (View) handle.getParent(); parent != null && parent != mList; parent = (View) parent.getParent()) {
			mHitRect.offset(parent.getLeft(), parent.getTop());
		}
		return mHitRect.contains(x, y) ? position : MISS;
	}
}
