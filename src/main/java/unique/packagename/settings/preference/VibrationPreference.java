/*
 * List preference of four vibration patterns that stores the enum ordinal as a string and defaults
 * to TYPE_DEFAULT. Unlike PreferencePrivacy, its constructors apply no type and it manages no
 * summary.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import unique.packagename.R;

public class VibrationPreference extends AbstractTypeListPreference {

    public VibrationPreference(Context context) {
        super(context);
    }

    public VibrationPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @TargetApi(21)
    public VibrationPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @TargetApi(21)
    public VibrationPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    /**
     * GETTER
     */

    @Override
    protected AbstractTypeListPreference.Type getTypeDefault() {
        return Type.TYPE_DEFAULT;
    }

    public static Type getTypeByIndex(int index) {
        // The index must be 0 to 3, e.g. 2 gives TYPE_SHORT; any other value throws
        // ArrayIndexOutOfBoundsException.
        return Type.values()[index];
    }

    public Type getType() {
        return (Type) this.getType(this.getValue());
    }

    @Override
    protected int getEntriesResourcesId() {
        // Array entries must be in the same order as the enum constants.
        return R.array.vibration_strings;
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
        TYPE_OFF(new long[]{0, 0, 0}),
        TYPE_DEFAULT(new long[]{0, 400, 400}),
        TYPE_SHORT(new long[]{0, 300, 300, 300, 300}),
        TYPE_LONG(new long[]{0, 600, 600, 600, 600});

        /**
         * Set once per constant; getVibrationTime returns this same array, so a caller that
         * changes it changes it for every later use.
         */
        long[] vibrationTimeParrent;

        private Type(long[] vibration) {
            vibrationTimeParrent = vibration;
        }

        public final long[] getVibrationTime() {
            return vibrationTimeParrent;
        }

        @Override
        public final String getStringValue() {
            // The stored value is the ordinal, e.g. TYPE_LONG is "3", which getTypeByIndex maps
            // back once parsed.
            return String.valueOf(this.ordinal());
        }
    }
}
