package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

/**
 * When received media of one kind (images, videos, audio, documents) is downloaded by itself:
 * never, on Wi-Fi only, or on Wi-Fi and mobile data.
 */
public class AutoDownloadPreference extends AbstractTypeListPreference {

	public AutoDownloadPreference(Context context) {
		super(context);
	}

	public AutoDownloadPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@TargetApi(21)
	public AutoDownloadPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}

	@TargetApi(21)
	public AutoDownloadPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
		super(context, attributeSet, defStyleAttr, defStyleRes);
	}

	@Override
	protected AbstractTypeListPreference.Type getTypeDefault() {
		return Type.AUTODOWNLOAD_WIFI;
	}

	/**
	 * The index is the stored setting value, 0–2.
	 */
	public static Type getTypeByIndex(int index) {
		return Type.values()[index];
	}

	@Override
	protected int getEntriesResourcesId() {
		// Entries follow the Type ordinal order, since the stored value is the ordinal.
		return R.array.autodownload_strings;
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
		AUTODOWNLOAD_NEVER,
		AUTODOWNLOAD_WIFI,
		AUTODOWNLOAD_WIFI_AND_3G;

		@Override
		public final String getStringValue() {
			return String.valueOf(ordinal());
		}
	}
}
