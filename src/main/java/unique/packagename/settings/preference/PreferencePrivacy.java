/*
 * List preference offering three privacy choices (everyone, contacts, nobody), defaulting to
 * everyone. Each constructor applies the default through the overridden setType, which also
 * refreshes the summary, and closing the dialog refreshes it again, so the summary follows the
 * selected entry.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.google.gson.annotations.SerializedName;

import unique.packagename.R;

public class PreferencePrivacy extends AbstractTypeListPreference {

    public PreferencePrivacy(Context context) {
        super(context);

        setType(getTypeDefault());
    }

    public PreferencePrivacy(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setType(getTypeDefault());
    }

    @TargetApi(21)
    public PreferencePrivacy(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setType(getTypeDefault());
    }

    @TargetApi(21)
    public PreferencePrivacy(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        setType(getTypeDefault());
    }

    /**
     * GETTER
     */

    @Override
    protected Type getTypeDefault() {
        // Used by every constructor, so a new instance starts at everyone.
        return Type.TYPE_EVERYONE;
    }

    @Override
    protected int getEntriesResourcesId() {
        // Entries in this array must follow the enum order, because ordinal() is used as the
        // index.
        return R.array.settings_privacy_type;
    }

    @Override
    protected Type[] allValues() {
        return Type.values();
    }

    @Override
    protected int ordinal(AbstractTypeListPreference.Type type) {
        return ((Type) type).ordinal();
    }

    public Type getType() {
        // Maps the stored string value back to a constant; the cast holds because allValues
        // returns this enum.
        return (Type) this.getType(this.getValue());
    }

    @Override
    public void setType(@Nullable AbstractTypeListPreference.Type type) {
        super.setType(type);
        updateSummary();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Refreshes the summary after the dialog closes, since a new entry may have been picked.
        super.onDismiss(dialog);
        updateSummary();
    }

    private void updateSummary() {
        this.setSummary(getEntry());
    }

    public enum Type implements AbstractTypeListPreference.Type {
        /**
         * Gson writes these constants with the lowercase names, while getStringValue stores the
         * ordinal, e.g. TYPE_CONTACTS as "1".
         */
        @SerializedName("everyone")
        TYPE_EVERYONE,
        @SerializedName("contacts")
        TYPE_CONTACTS,
        @SerializedName("nobody")
        TYPE_NOBODY;

        @Nullable
        @Override
        public final String getStringValue() {
            return String.valueOf(this.ordinal());
        }

    }
}
