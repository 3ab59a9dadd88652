package unique.packagename.settings;

/**
 * A stored setting with its key, value type and default value (as text).
 */
public interface ISettingDefault {

	enum Type {
		STRING, INT, BOOLEAN
	}

	String getKey();

	Type getType();

	String getDefaultValue();
}
