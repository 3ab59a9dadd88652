package unique.packagename.widget.draglist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place. Its DragSortController (set as float
 * view manager and touch listener) drives the drag; the dragged row floats under the finger, and
 * on release the adapter, when it is a DropListener, hears the move.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DragSortController mController;
	private DropListener mDropListener;
	private final Paint mFloatPaint = new Paint();
	private Bitmap mFloatBitmap;
	private int mDragFrom = INVALID_POSITION;
	private int mFloatTop;
	private int mTouchOffset;

	public DragSortListView(Context context) {
		super(context);
		mFloatPaint.setAlpha(200);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFloatPaint.setAlpha(200);
	}

	/**
	 * Sets what makes the floating image of a dragged row.
	 */
	public void setFloatViewManager(DragSortController controller) {
		mController = controller;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mDropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
	}

	boolean isDragging() {
		return mFloatBitmap != null;
	}

	/**
	 * Lifts the row at position, touched at y, out of the list.
	 */
	boolean startDrag(int position, int y) {
		View row = getChildAt(position - getFirstVisiblePosition());
		if (mController == null || row == null || row.getWidth() == 0 || row.getHeight() == 0) {
			return false;
		}
		mFloatBitmap = mController.onCreateFloatView(row);
		mDragFrom = position;
		mTouchOffset = y - row.getTop();
		mFloatTop = row.getTop();
		row.setVisibility(INVISIBLE);
		getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
		return true;
	}

	void moveDrag(int y) {
		mFloatTop = y - mTouchOffset;
		invalidate();
	}

	/**
	 * Puts the row down where the touch left it (or back where it was when not dropped).
	 */
	void stopDrag(int y, boolean drop) {
		int from = mDragFrom;
		int to = targetPosition(y);
		mFloatBitmap = null;
		mDragFrom = INVALID_POSITION;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(VISIBLE);
		}
		if (drop && mDropListener != null && from != INVALID_POSITION) {
			mDropListener.drop(from, to);
		}
		invalidate();
	}

	private int targetPosition(int y) {
		int count = getCount();
		if (count == 0) {
			return 0;
		}
		int clamped = Math.max(0, Math.min(getHeight() - 1, y));
		int position = pointToPosition(getWidth() / 2, clamped);
		if (position == INVALID_POSITION) {
			// Between or past the rows: the last row when below them, the row above when between
			// them, else the first.
			View last = getChildAt(getChildCount() - 1);
			position = last != null && clamped >= last.getTop() ? count - 1 : getFirstVisiblePosition();
			for (int i = 0; i < getChildCount() - 1 && position != count - 1; i++) {
				if (clamped >= getChildAt(i).getTop()) {
					position = getFirstVisiblePosition() + i;
				}
			}
		}
		return position;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mFloatBitmap != null) {
			int top = Math.max(0, Math.min(getHeight() - mFloatBitmap.getHeight(), mFloatTop));
			canvas.drawBitmap(mFloatBitmap, 0, top, mFloatPaint);
		}
	}
}
