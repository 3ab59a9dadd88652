package unique.packagename.features.rates;

/**
 * One destination of a country and its formatted rate.
 */
public class RateEntry {

    private final String mCountry;
    private final String mRate;

    public RateEntry(String country, String rate) {
        mCountry = country;
        mRate = rate;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getRate() {
        return mRate;
    }
}
