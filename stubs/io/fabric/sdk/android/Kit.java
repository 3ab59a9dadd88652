package io.fabric.sdk.android;

/**
 * Stands in for Fabric's Kit (io.fabric.sdk.android, which no registry serves): a part started
 * by Fabric.with.
 */
public abstract class Kit {
}
