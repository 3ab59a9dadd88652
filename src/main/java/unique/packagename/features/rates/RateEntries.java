package unique.packagename.features.rates;

import java.util.ArrayList;

/**
 * The call and SMS rates of one country, in the order the server lists them.
 */
public class RateEntries {

    private final ArrayList<RateEntry> mCallRates = new ArrayList<RateEntry>();
    private final ArrayList<RateEntry> mSmsRates = new ArrayList<RateEntry>();

    public void addCallRateEntry(RateEntry entry) {
        mCallRates.add(entry);
    }

    public void addSmsRateEntry(RateEntry entry) {
        mSmsRates.add(entry);
    }

    public ArrayList<RateEntry> getCallRatesList() {
        return mCallRates;
    }

    public ArrayList<RateEntry> getSmsRatesList() {
        return mSmsRates;
    }
}
