/*
 * Shows a screen that invites the user to scan a QR code to connect to a web portal, and forwards
 * a scanned code to the server. The view is inflated in onCreateView, then onViewCreated looks up
 * the widgets, fills the info text and makes this fragment the click listener for both buttons.
 * Tapping the scan button opens a barcode scanner set up for QR codes with autofocus. The
 * scanner's result comes back through onActivityResult, which hands the decoded text to a new
 * QrLoginConnector that posts it on a background thread.
 */
package unique.packagename.features.qrCode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.samples.vision.barcodereader.BarcodeHelper;

import unique.packagename.R;
import unique.packagename.VippieFragment;

public class LoginViaQrCodeFragment extends VippieFragment implements View.OnClickListener{

    /**
     * Passed to the scanner builder in doQrScan, which turns autofocus on and accepts only QR
     * codes.
     */
    private final static boolean USE_FOCUS = true;
    private final static boolean QR_CODE_ONLY = true;

    private View mScanCode;
    private View mLogOut;

    private TextView mConnectText;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.login_via_qr_code_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initWidgets must assign the views before setupWidgets and setupOnClicks
        // use them.
        initWidgets(view);
        setupWidgets();
        setupOnClicks();
    }

    private void setupOnClicks() {
        mScanCode.setOnClickListener(this);
        mLogOut.setOnClickListener(this);
    }

    private void initWidgets(View v) {
        mScanCode = v.findViewById(R.id.web_scan_qr);
        mLogOut = v.findViewById(R.id.web_log_out);
        mConnectText = (TextView) v.findViewById(R.id.web_connect_text);
    }

    private void setupWidgets() {
        // Html.fromHtml renders the <b> tags from buildInfoMsg, so the portal name shows in bold.
        mConnectText.setText(Html.fromHtml(buildInfoMsg()));
    }

    @NonNull
    private String buildInfoMsg() {
        return getString(R.string.web_connect) + " <b>" + getString(R.string.web_portal) +" </b>";
    }

    /**
     * Same pattern as buildInfoMsg, with the bold portal name placed between a start string and an
     * end string; the result is shown on the scanner screen through withInfo.
     */
    @NonNull
    private String buildQRInfoMsg() {
        return getString(R.string.web_qr_msg_start) + " <b>" + getString(R.string.web_portal) +" </b> " + getString(R.string.web_qr_msg_end);
    }

    @Override
    public String getName(final Context context) {
        return context.getString(R.string.web_title);
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();

        // Routes by view id because one listener serves both buttons; clicks from any other view
        // fall through to default and do nothing.
        switch (id) {
            case R.id.web_scan_qr:
                doQrScan();
                break;
            case R.id.web_log_out:
                doLogOut();
                break;
            default:
                break;
        }

    }

    private void doLogOut() {
    }

    private void doQrScan() {
        BarcodeHelper.Builder helper = new BarcodeHelper.Builder(this);
        helper.withAutoFocus(USE_FOCUS).withQROnly(QR_CODE_ONLY).withInfo(buildQRInfoMsg());
        // The scanner is started for a result, so its outcome is delivered to onActivityResult
        // below.
        helper.build().startBarCodeForResult();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // handleResult decides whether this result belongs to the scanner; results it does not
        // handle go to the superclass so other requests still reach their handlers, and a handled
        // result without a barcode is dropped.
        BarcodeHelper.BarcodeWrapper result = BarcodeHelper.handleResult(requestCode, resultCode, data);
        if (!result.isHandled()) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (result.hasBarcode()) {
            String code = result.getBarcode().displayValue;
            // A new connector is made for each scan; sendQRCode returns at once and does the
            // network work on its own thread.
            QrLoginConnector connector = new QrLoginConnector();
            connector.sendQRCode(code);
        }
    }

}
