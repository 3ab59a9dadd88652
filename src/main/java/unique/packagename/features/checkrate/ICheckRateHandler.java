package unique.packagename.features.checkrate;

import android.content.Context;

/**
 * Looks up the call and SMS rate of a number and reports it to the registered listeners.
 */
public interface ICheckRateHandler {

    void registerListener(ICheckRateListener checkRateListener);

    void unregisterListener(ICheckRateListener checkRateListener);

    void check(Context context, String locale, String app, String number);

    interface ICheckRateListener {
        void onCheckRate(RateInfo rateInfo);

        void onError();
    }

    /**
     * One reply. mPrefix is the number that was checked; the other fields may be null.
     */
    class RateInfo {
        public final String mDestination;
        public final String mRate;
        public final String mSmsRate;
        public final String mDuration;
        public final String mPrefix;

        public RateInfo(String destination, String rate, String duration, String prefix) {
            this(destination, rate, null, duration, prefix);
        }

        public RateInfo(String destination, String rate, String smsRate, String duration, String prefix) {
            mDestination = destination;
            mRate = rate;
            mSmsRate = smsRate;
            mDuration = duration;
            mPrefix = prefix;
        }
    }
}
