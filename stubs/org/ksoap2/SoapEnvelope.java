package org.ksoap2;

/**
 * Stands in for ksoap2-android's SoapEnvelope (no registry serves ksoap2): the SOAP versions and
 * the envelope namespace each one writes.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final int VER12 = 120;
    public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    public final int version;
    public final String env;

    public SoapEnvelope(int version) {
        this.version = version;
        this.env = version == VER12 ? ENV12 : ENV11;
    }
}
