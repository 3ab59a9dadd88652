package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.preference.ListPreference;

/**
 * A list preference over the constants of a Type enum: the entries come from an array resource in
 * the enum's order, and each entry's stored value is its constant's string value.
 */
public abstract class AbstractTypeListPreference extends ListPreference {

	public interface Type {
		String getStringValue();
	}

	public AbstractTypeListPreference(Context context) {
		super(context);
		init();
	}

	public AbstractTypeListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(21)
	public AbstractTypeListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(21)
	public AbstractTypeListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		setEntries(getEntriesResourcesId());
		Type[] types = allValues();
		CharSequence[] values = new CharSequence[types.length];
		for (Type type : types) {
			values[ordinal(type)] = type.getStringValue();
		}
		setEntryValues(values);
		setDefaultValue(getTypeDefault().getStringValue());
	}

	protected abstract Type getTypeDefault();

	/**
	 * @return the array resource of the entries, in the order of the Type constants
	 */
	protected abstract int getEntriesResourcesId();

	protected abstract Type[] allValues();

	protected abstract int ordinal(Type type);

	/**
	 * The Type stored as value, or the default one for a value that names none.
	 */
	public Type getType(String value) {
		int index = findIndexOfValue(value);
		return index < 0 ? getTypeDefault() : allValues()[index];
	}

	/**
	 * Stores the given Type, or the default one for null.
	 */
	public void setType(Type type) {
		setValueIndex(ordinal(type == null ? getTypeDefault() : type));
	}
}
