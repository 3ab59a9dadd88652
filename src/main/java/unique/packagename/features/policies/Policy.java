/*
 * Holds the notification settings for one identity and type: ringtones, vibration and popup types,
 * light colour, media saving, mute state and a background image. Instances come from
 * PoliciesRepository.fetch, which starts from the defaults set in the field initializers and
 * overlays any stored row. save() picks insert or update from the written flag. The mute state is
 * time based. When the mute date has passed, reading it clears the mute and turns notifications
 * back on. The nested FetchValues carries the identify and type pair through Intents and Bundles
 * so the policy can be fetched again elsewhere.
 */
package unique.packagename.features.policies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;
import unique.packagename.settings.preference.VibrationPreference.Type;
import unique.packagename.util.imageloader.AppImageLoader;

public class Policy {

    public static final String INDENTIFY_GLOBAL = "settings_global";
    public static final int TYPE_SIP_LOGIN = 0;
    public static final int TYPE_GROUP_ID = 1;
    public static final int PERIOD_8H = 0;
    public static final int PERIOD_1W = 1;
    public static final int PERIOD_1Y = 2;

    /**
     * Maps integer event kinds to policy types: keys 1, 2 and 3 give TYPE_SIP_LOGIN and key 4
     * gives TYPE_GROUP_ID.
     */
    public static final Map<Integer, Integer> EVENT_TYPE_MAP;

    static {
        EVENT_TYPE_MAP = new HashMap<>();
        EVENT_TYPE_MAP.put(3, TYPE_SIP_LOGIN);
        EVENT_TYPE_MAP.put(2, TYPE_SIP_LOGIN);
        EVENT_TYPE_MAP.put(4, TYPE_GROUP_ID);
        EVENT_TYPE_MAP.put(1, TYPE_SIP_LOGIN);
    }

    /**
     * Date(-1) stands for "not muted"; isMuteEnabledAndValidate treats any mute time at or below
     * this as disabled.
     */
    private static final long MUTE_DATE_DISABLE = -1;

    private static final String CALL_RINGTONE_DEFAULT = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
    private static final String MESSAGES_RINGTONE_DEFAULT = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

    public static final String MESSAGES_LIGHT_DEFAULT = "#ffffff";

    /**
     * Period ids and stored period numbers use the same values, so the lookups below either pass a
     * value through unchanged or substitute a default.
     */
    private static final int PERIODS[] = new int[]{PERIOD_8H, PERIOD_1W, PERIOD_1Y};

    private String mIdentify;
    private int mType;

    private boolean mEnableCustomNotification = false;

    private String mMessageRingtone = MESSAGES_RINGTONE_DEFAULT;
    private Type mMessageVibrateType = Type.TYPE_DEFAULT;
    private PopupNotificationPreference.Type mMessagePopupNotificationType = PopupNotificationPreference.Type.TYPE_NO_POPUP;
    private String mMessageLightColorHexString = MESSAGES_LIGHT_DEFAULT;

    private String mCallRingtone = CALL_RINGTONE_DEFAULT;
    private Type mCallVibrateType = Type.TYPE_DEFAULT;

    private boolean mSaveIncomingMedia = false;

    private Date mMuteDate = new Date(MUTE_DATE_DISABLE);
    private int mMuteDatePeriodId = getDefaultMutePeriodId();
    private boolean mMuteButNotifications = false;

    private boolean showNotifications = true;

    private String mBackgroundImage = "";

    private boolean wasWritten = false;

    /**
     * Package-private, so policies are created by code in this package, such as the repository's
     * fetch.
     */
    Policy(String indentify, int type) {
        this.mIdentify = indentify;
        this.mType = type;
    }

    private int getDefaultMutePeriodId() {
        return PERIOD_8H;
    }

    public void setEnableCustomNotification(boolean enableCustomNotification) {
        this.mEnableCustomNotification = enableCustomNotification;
    }

    public void setMessageRingtone(String messageRingtone) {
        this.mMessageRingtone = messageRingtone;
    }

    public void setMessageVibrateInt(int messageVibrate) {
        this.mMessageVibrateType = VibrationPreference.getTypeByIndex(messageVibrate);
    }

    public void setMessageVibrateType(Type messageVibrate) {
        this.mMessageVibrateType = messageVibrate;
    }

    public void setMessagePopupNotificationInt(int messagePopupNotificationInt) {
        this.mMessagePopupNotificationType = PopupNotificationPreference.getTypeByIndex(messagePopupNotificationInt);
    }

    public void setMessagePopupNotificationType(PopupNotificationPreference.Type messagePopupNotificationType) {
        this.mMessagePopupNotificationType = messagePopupNotificationType;
    }

    public void setMessageLightColor(int messageLightColor) {
        // The mask drops the alpha byte and keeps red, green and blue. For example 0xFFFF0000
        // becomes "#FF0000".
        mMessageLightColorHexString = String.format("#%06X", 0xFFFFFF & messageLightColor);
    }

    public void setMessageLightColorHexString(String messageLightColorHexString) {
        mMessageLightColorHexString = messageLightColorHexString;
    }

    public void setCallRingtone(String callRingtone) {
        this.mCallRingtone = callRingtone;
    }

    public void setCallVibrateInt(int callVibrate) {
        this.mCallVibrateType = VibrationPreference.getTypeByIndex(callVibrate);
    }

    public void setCallVibrateType(Type callVibrate) {
        this.mCallVibrateType = callVibrate;
    }

    public void setSaveIncomingMedia(boolean saveIncomingMedia) {
        this.mSaveIncomingMedia = saveIncomingMedia;
    }

    public void setMuteDate(Date muteDate) {
        this.mMuteDate = muteDate;
    }

    public void setMutePeriodId(int mutePeriod) {
        this.mMuteDatePeriodId = mutePeriod;
    }

    void setMutePeriodIdByPeriodNumber(int mutePeriodNumber) {
        this.mMuteDatePeriodId = getMutePeriodIdForMutePeriodNumber(mutePeriodNumber);
    }

    /**
     * Also forces showNotifications back on, so ending a mute re-enables notifications.
     */
    public void resetMute() {
        mMuteDate = new Date(MUTE_DATE_DISABLE);
        showNotifications = true;
    }

    public void setShowNotifications(boolean showNotifications) {
        this.showNotifications = showNotifications;
    }

    public void setBackgroundImage(String backgroundImage) {
        Log.d("Policy setBackgroundImage: " + backgroundImage);
        this.mBackgroundImage = backgroundImage;
    }

    /**
     * The old image is cleaned before the new value is assigned, because cleaning uses the current
     * mBackgroundImage as the cache key.
     */
    public void setBackgroundImage(String backgroundImage, boolean cleanOldBackgroundImage) {
        Log.d("Policy setBackgroundImage: " + backgroundImage);
        if (cleanOldBackgroundImage) {
            cleanBackgroundImageFromCache();
        }
        this.mBackgroundImage = backgroundImage;
    }

    /**
     * Deletes the disk-cached file, recycles the in-memory bitmap if it is still live, then
     * removes the memory-cache entry, all keyed by the current background image string.
     */
    public void cleanBackgroundImageFromCache() {
        File bgCache = AppImageLoader.getInstance().getDiskCache().get(mBackgroundImage);
        if (bgCache.exists()) {
            bgCache.delete();
        }
        Bitmap bitmap = AppImageLoader.getInstance().getMemoryCache().get(mBackgroundImage);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        AppImageLoader.getInstance().getMemoryCache().remove(mBackgroundImage);
    }

    public String getIdentify() {
        return mIdentify;
    }

    public int getType() {
        return mType;
    }

    public boolean enableCustomNotification() {
        return mEnableCustomNotification;
    }

    public String getMessageRingtone() {
        return this.mMessageRingtone;
    }

    public Uri getMessageRingtoneUri() {
        return parsePath(mMessageRingtone);
    }

    public int getMessageVibrateInt() {
        // The ordinal is what gets persisted, so reordering the Type enum constants changes the
        // number written for the same setting.
        return mMessageVibrateType.ordinal();
    }

    public Type getMessageVibrateType() {
        return mMessageVibrateType;
    }

    public int getMessagePopupNotificationInt() {
        return mMessagePopupNotificationType.ordinal();
    }

    public PopupNotificationPreference.Type getMessagePopupNotificationType() {
        return mMessagePopupNotificationType;
    }

    public boolean isEnableMessageLight() {
        // An empty or null colour string turns the message light off.
        return !TextUtils.isEmpty(mMessageLightColorHexString);
    }

    /**
     * Returns null instead of throwing when the stored string is not a colour Color.parseColor
     * accepts.
     */
    public Integer getMessageLightColor() {
        Integer result = null;
        try {
            result = Color.parseColor(mMessageLightColorHexString);
        } catch (IllegalArgumentException e) {
            Log.e("Policy error getMessageLightColor: ", e);
        }
        return result;
    }

    public String getMessageLightColorHexString() {
        return mMessageLightColorHexString;
    }

    public String getCallRingtone() {
        return mCallRingtone;
    }

    public Uri getCallRingtoneUri() {
        return parsePath(mCallRingtone);
    }

    public int getCallVibrateInt() {
        return mCallVibrateType.ordinal();
    }

    public Type getCallVibrateType() {
        return mCallVibrateType;
    }

    public boolean enableSaveIncomingMedia() {
        return mSaveIncomingMedia;
    }

    public Date getMuteDate() {
        return mMuteDate;
    }

    public int getMutePeriodId() {
        return mMuteDatePeriodId;
    }

    public boolean getMuteButNotifications() {
        return mMuteButNotifications;
    }

    /**
     * When the mute date has passed, including the disabled value -1, validateMuteState resets
     * showNotifications to true first. A false value therefore only survives while a mute is still
     * running, and this change is not saved.
     */
    public boolean isShowNotifications() {
        validateMuteState();
        return showNotifications;
    }

    public String getBackgroundImage() {
        Log.d("Policy getBackgroundImage: " + mBackgroundImage);
        return mBackgroundImage;
    }

    public Uri getBackgroundImageUri() {
        return parsePath(mBackgroundImage);
    }

    void setWritten(boolean wasWritten) {
        this.wasWritten = wasWritten;
    }

    public boolean wasWritten() {
        return this.wasWritten;
    }

    /**
     * A new repository is created on each call. The first save inserts and sets the flag, and
     * later saves update the row keyed by identify and type.
     */
    public void save() {
        IPoliciesRepository repository = new PoliciesRepository();
        if (wasWritten) {
            repository.update(this);
        } else {
            wasWritten = true;
            repository.add(this);
        }
    }

    /**
     * Null or empty strings give a null Uri rather than an empty one.
     */
    private Uri parsePath(String pathString) {
        if (TextUtils.isEmpty(pathString)) {
            return null;
        }
        return Uri.parse(pathString);
    }

    /**
     * Clears the mute in memory only; unlike isMuteEnabledAndValidate, it does not save.
     */
    public void validateMuteState() {
        Date now = Calendar.getInstance().getTime();
        if (now.before(mMuteDate)) {
            return;
        }
        resetMute();
    }

    /**
     * Returns true only while the mute date lies in the future. When it has expired, the mute is
     * reset and the policy saved, so the next check returns false at once through the -1 test.
     */
    public boolean isMuteEnabledAndValidate() {
        if (mMuteDate.getTime() <= MUTE_DATE_DISABLE) {
            return false;
        }
        Date now = Calendar.getInstance().getTime();
        boolean result = now.before(mMuteDate);
        if (!result) {
            resetMute();
            save();
        }
        return result;
    }

    /**
     * Passes a known number (0, 1 or 2) through unchanged and maps any other value to PERIOD_8H;
     * for example 7 gives 0.
     */
    int getMutePeriodIdForMutePeriodNumber(int mutePeriodNumber) {
        for (int i = 0; i < PERIODS.length; i++) {
            if (PERIODS[i] == mutePeriodNumber) {
                return PERIODS[i];
            }
        }
        return getDefaultMutePeriodId();
    }

    int getMutePeriodNumber() {
        return getMutePeriodNumberForMutePeriodId(mMuteDatePeriodId);
    }

    /**
     * Unlike the reverse lookup, an unknown id such as 7 falls back to PERIOD_1W, which is 1.
     */
    int getMutePeriodNumberForMutePeriodId(int periodId) {
        for (int i = 0; i < PERIODS.length; i++) {
            if (PERIODS[i] == periodId) {
                return PERIODS[i];
            }
        }
        return PERIOD_1W;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Policy{");
        sb.append("mIdentify='").append(mIdentify).append('\'');
        sb.append(", mType=").append(mType);
        sb.append(", mEnableCustomNotification=").append(mEnableCustomNotification);
        sb.append(", mMessageRingtone='").append(mMessageRingtone).append('\'');
        sb.append(", mMessageVibrateType=").append(mMessageVibrateType.ordinal());
        sb.append(", mMessagePopupNotificationType=").append(mMessagePopupNotificationType.ordinal());
        sb.append(", mMessageLightColorHexString=").append(mMessageLightColorHexString);
        sb.append(", mCallRingtone='").append(mCallRingtone).append('\'');
        sb.append(", mCallVibrate=").append(mCallVibrateType.ordinal());
        sb.append(", mSaveIncomingMedia=").append(mSaveIncomingMedia);
        sb.append(", mMuteDate=").append(mMuteDate);
        sb.append(", mMuteDatePeriod=").append(mMuteDatePeriodId);
        sb.append(", mShowNotifications=").append(showNotifications);
        sb.append(", mBackgroundImage='").append(mBackgroundImage).append('\'');
        sb.append(", wasWritten=").append(wasWritten);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Parcelable key for one policy. It holds the identifier and type that
     * PoliciesRepository.fetch(FetchValues) uses to find the row.
     */
    public static class FetchValues implements Parcelable {

        /**
         * The one key used for both Intent extras and Bundle entries, so the add and get helpers
         * stay paired.
         */
        private static final String EXTRA_FETCH_VALUES = "policy_fetch_values";

        public static void addPolicyFetchValues(Intent intent, FetchValues fetchValues) {
            intent.putExtra(EXTRA_FETCH_VALUES, fetchValues);
        }

        public static void addPolicyFetchValues(Bundle bundle, FetchValues fetchValues) {
            bundle.putParcelable(EXTRA_FETCH_VALUES, fetchValues);
        }

        public static FetchValues getPolicyFetchValues(Intent intent) {
            return getPolicyFetchValues(intent.getExtras());
        }

        public static FetchValues getPolicyFetchValues(Bundle bundle) {
            return bundle.getParcelable(EXTRA_FETCH_VALUES);
        }

        public final String identifier;
        public final int type;


        public FetchValues(String identifier, int type) {
            this.identifier = identifier;
            this.type = type;
        }

        /**
         * Reads fields in the same order writeToParcel writes them, string then int; changing one
         * order without the other would mix up the fields.
         */
        protected FetchValues(Parcel in) {
            identifier = in.readString();
            type = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(identifier);
            dest.writeInt(type);
        }

        @SuppressWarnings("unused")
        public static final Creator<FetchValues> CREATOR = new Creator<FetchValues>() {
            @Override
            public FetchValues createFromParcel(Parcel in) {
                return new FetchValues(in);
            }

            @Override
            public FetchValues[] newArray(int size) {
                return new FetchValues[size];
            }
        };

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("FetchValues{");
            sb.append("identifier='").append(identifier).append('\'');
            sb.append(", type=").append(type);
            sb.append('}');
            return sb.toString();
        }
    }

}
