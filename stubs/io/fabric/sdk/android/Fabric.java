package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stands in for Fabric (io.fabric.sdk.android, which no registry serves): with() keeps the kits
 * and starts nothing, since there is no crash report server here.
 */
public class Fabric {
    private static Fabric sInstance;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(kits);
        }
        return sInstance;
    }
}
