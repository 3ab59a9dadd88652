package unique.packagename.events.entry;

import android.database.Cursor;
import android.support.annotation.DimenRes;

import java.util.Collection;

import unique.packagename.R;

/**
 * Tells an events adapter which entry draws a row of a given type and subtype, how many view types
 * there are, and in which mode the rows are drawn.
 */
public interface IEntryTypeProvider {

	/**
	 * IN_THREAD draws chat bubbles, STARRED the starred-message rows and COMMON the entry's own
	 * layout without a bubble.
	 */
	enum ViewMode {
		IN_THREAD, STARRED, COMMON;

		@DimenRes
		public int getPhotoInitialFontSizeDimen() {
			return R.dimen.initial_font_size_big;
		}
	}

	Collection<EventEntry> getEventTypeMap();

	int getViewTypeCount();

	ViewMode getViewMode();

	EventEntry getEntryByType(Integer type, Integer subType);

	int getIndexOfType(Integer type, Integer subType, Cursor cursor);
}
