package unique.packagename.features.rates;

import java.util.Set;

/**
 * Receives RatesProvider results, on its worker thread.
 */
public interface IRatesProvider {

    void onRates(RateEntries entries);

    void onIsoListReady(Set<String> allAvailableISO);
}
