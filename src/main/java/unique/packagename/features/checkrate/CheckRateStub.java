/*
 * No-op handler: registering listeners does nothing, and check sends no request, so no listener is
 * ever notified.
 */
package unique.packagename.features.checkrate;

import android.content.Context;

public class CheckRateStub implements ICheckRateHandler {

    @Override
    public void registerListener(ICheckRateListener checkRateListener) {

    }

    @Override
    public void unregisterListener(ICheckRateListener checkRateListener) {

    }

    @Override
    public void check(final Context context, final String locale, final String app, final String numberToCheck) {

    }
}
