package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Stands in for BarcodeHelper of the Mobile Vision barcode reader sample library (which no
 * registry serves; the camera scanner is not rebuilt). startBarCodeForResult asks, for the
 * fragment's result, for an activity answering ACTION_SCAN (none here does, so a test plays it);
 * handleResult reads that answer: RESULT_OK with the code's text in EXTRA_BARCODE.
 */
public class BarcodeHelper {
    public static final String ACTION_SCAN = "com.google.android.gms.samples.vision.barcodereader.SCAN";
    public static final String EXTRA_BARCODE = "Barcode";
    public static final int RC_BARCODE_CAPTURE = 9001;
    private static final String TAG = "BarcodeHelper";

    private final Fragment fragment;
    private final Intent intent;

    private BarcodeHelper(Fragment fragment, Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    public void startBarCodeForResult() {
        try {
            fragment.startActivityForResult(intent, RC_BARCODE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No barcode scanner", e);
        }
    }

    /** Handled when the request was the scan; holds a barcode when the scanner returned one. */
    public static BarcodeWrapper handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_BARCODE_CAPTURE) {
            return new BarcodeWrapper(false, null);
        }
        String value = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(EXTRA_BARCODE) : null;
        return new BarcodeWrapper(true, value == null ? null : new Barcode(value));
    }

    public static class Builder {
        private final Fragment fragment;
        private final Intent intent = new Intent(ACTION_SCAN);

        public Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder withAutoFocus(boolean autoFocus) {
            intent.putExtra("AutoFocus", autoFocus);
            return this;
        }

        public Builder withQROnly(boolean qrOnly) {
            intent.putExtra("QrOnly", qrOnly);
            return this;
        }

        public Builder withInfo(String info) {
            intent.putExtra("Info", info);
            return this;
        }

        public BarcodeHelper build() {
            return new BarcodeHelper(fragment, intent);
        }
    }

    public static class BarcodeWrapper {
        private final boolean handled;
        private final Barcode barcode;

        BarcodeWrapper(boolean handled, Barcode barcode) {
            this.handled = handled;
            this.barcode = barcode;
        }

        public boolean isHandled() {
            return handled;
        }

        public boolean hasBarcode() {
            return barcode != null;
        }

        public Barcode getBarcode() {
            return barcode;
        }
    }
}
