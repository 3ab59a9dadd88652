package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stands in for the Play Store's billing service (bound with the action
 * com.android.vending.billing.InAppBillingService.BIND), which can't be had here. It answers
 * unpaid: a buy request gets BILLING_UNAVAILABLE and no buy intent, so nothing is ever bought
 * through it. Only a test's own addPurchase call puts an owned purchase in; getPurchases lists
 * those, and consumePurchase removes one by its token.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    private final ArrayList<String> purchaseData = new ArrayList<String>();
    private final ArrayList<String> signatures = new ArrayList<String>();
    private final ArrayList<String> tokens = new ArrayList<String>();

    /** For tests: an owned purchase, its JSON data (holding purchaseToken) and signature. */
    public synchronized void addPurchase(String purchaseToken, String json, String signature) {
        tokens.add(purchaseToken);
        purchaseData.add(json);
        signatures.add(signature);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int index = tokens.indexOf(purchaseToken);
        if (index < 0) {
            return RESULT_ITEM_NOT_OWNED;
        }
        tokens.remove(index);
        purchaseData.remove(index);
        signatures.remove(index);
        return RESULT_OK;
    }
}
