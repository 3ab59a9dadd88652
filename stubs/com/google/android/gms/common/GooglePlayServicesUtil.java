package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stands in for Google Play services' GooglePlayServicesUtil (play-services-base 16.x, which no
 * registry serves). The stand-ins in this folder are the Play services here, so they are always
 * available.
 */
public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
