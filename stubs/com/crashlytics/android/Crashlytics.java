package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stands in for Crashlytics (com.crashlytics.android, which no registry serves): keeps the user
 * it is told of and sends no crash reports.
 */
public class Crashlytics extends Kit {
    private static String sUserIdentifier;
    private static String sUserName;

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static void setUserName(String name) {
        sUserName = name;
    }
}
