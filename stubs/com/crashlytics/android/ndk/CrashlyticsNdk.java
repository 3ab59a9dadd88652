package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stands in for Crashlytics' native crash kit (com.crashlytics.android.ndk, which no registry
 * serves): reports nothing.
 */
public class CrashlyticsNdk extends Kit {
}
