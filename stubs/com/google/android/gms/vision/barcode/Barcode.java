package com.google.android.gms.vision.barcode;

/**
 * Stands in for Mobile Vision's Barcode (play-services-vision 16.x, which no registry serves): a
 * scanned code's value as text.
 */
public class Barcode {
    public final String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
