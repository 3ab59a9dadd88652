package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

/**
 * When a new message pops up on screen: never, only while the screen is on, only while it is off,
 * or always.
 */
public class PopupNotificationPreference extends AbstractTypeListPreference {

	public PopupNotificationPreference(Context context) {
		super(context);
	}

	public PopupNotificationPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@TargetApi(21)
	public PopupNotificationPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}

	@TargetApi(21)
	public PopupNotificationPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
		super(context, attributeSet, defStyleAttr, defStyleRes);
	}

	@Override
	protected AbstractTypeListPreference.Type getTypeDefault() {
		return Type.TYPE_NO_POPUP;
	}

	/**
	 * The index must be 0–3, as stored by Policy.
	 */
	public static Type getTypeByIndex(int index) {
		return Type.values()[index];
	}

	public Type getType() {
		return (Type) getType(getValue());
	}

	@Override
	protected int getEntriesResourcesId() {
		// Entries follow the Type ordinal order, since the stored value is the ordinal.
		return R.array.popup_notification_strings;
	}

	@Override
	protected AbstractTypeListPreference.Type[] allValues() {
		return Type.values();
	}

	@Override
	protected int ordinal(AbstractTypeListPreference.Type type) {
		return ((Type) type).ordinal();
	}

	public enum Type implements AbstractTypeListPreference.Type {
		TYPE_NO_POPUP,
		TYPE_ONLY_WHEN_SCREEN_ON,
		TYPE_ONLY_WHEN_SCREEN_OFF,
		TYPE_ALWAYS;

		@Override
		public final String getStringValue() {
			return String.valueOf(ordinal());
		}
	}
}
