/*
 * Picks the layout resource for the splash screen. Each entry in a fixed table pairs a date with a
 * layout, and the first entry that DateAndTimeFormater.compareDatesByDate matches against the
 * requested date wins. When no entry matches, the default splash layout is used. The safe variant
 * wraps the lookup for the current moment, so any Throwable also yields the default.
 */
package unique.packagename.features.event;

import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.R;
import unique.packagename.util.DateAndTimeFormater;

public class SplashEventManager {

    private static int defaultLay = R.layout.splash;

    /**
     * Scanned in order, so if two entries match the same day the earlier one is returned.
     */
    private static SplashEvent[] splashEvents = {
            // add more events here
            new SplashEvent(new Date(114,1,14),R.layout.splash_02_14_14),
    };

    public static int getSplashLayoutForDate(Date date){
        for (SplashEvent splashEvent : splashEvents) {

            Log.d("SplashEventManager date date"+splashEvent.date.toString() + date.toString());
            if (DateAndTimeFormater.compareDatesByDate(date,splashEvent.date)) {
                return splashEvent.splashLay;
            }
        }
        return defaultLay;
    }

    public static int getSplashLayout(){
        return getSplashLayoutForDate(Calendar.getInstance().getTime());
    }

    public static int getSplashLayoutSafe(){
        try{
            return getSplashLayout();
        }catch(Throwable t){
            Log.e("SplashEventManager sth went wrong getting splash layout ");
            return defaultLay;
        }
    }

    private static class SplashEvent{

        Date date;
        int splashLay;

        public SplashEvent(Date date, int splashLay) {
            this.date = date;
            this.splashLay = splashLay;
        }
    }
}
