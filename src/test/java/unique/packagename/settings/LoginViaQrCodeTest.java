package unique.packagename.settings;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.samples.vision.barcodereader.BarcodeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import unique.packagename.AppHost;
import unique.packagename.features.qrCode.LoginViaQrCodeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LoginViaQrCodeTest {

    /** The QR service's host has no setting and is not reached here: the scan ends in the connector's send. */
    @Test
    public void theScannedCodeOfTheWebPageIsSent() {
        AppHost host = new AppHost();
        SettingsUser.openSettings(host, "qra");
        assertTrue(SettingsUser.tap(host, "Web") instanceof LoginViaQrCodeActivity);
        SettingsUser.tap(host, "Web");
        Intent scan = host.outside().get(host.outside().size() - 1);
        assertEquals(BarcodeHelper.ACTION_SCAN, scan.getAction());
        assertTrue(scan.getBooleanExtra("QrOnly", false));

        host.answer(scan, Activity.RESULT_OK, new Intent().putExtra(BarcodeHelper.EXTRA_BARCODE, "web-session-1"));
        host.await(new AppHost.Condition() {
            @Override
            public boolean holds() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Vippie")) {
                    if (item.msg.startsWith("Vup connector qr send method response")) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
    }
}
