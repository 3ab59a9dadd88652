/*
 * Robolectric tests of SipUri: parsing of quoted, plain and bare-number forms, the strings it
 * writes back, equality, the rewriting of external numbers and a Parcel round trip. Before each
 * test, the FeaturesManager singleton is cleared.
 */
package com.jalvatra.sip;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SipUriTest {

    /**
     * Clearing sInstance by reflection makes the next use build a new FeaturesManager for this
     * test's application.
     */
    @org.junit.Before
    public void newProcess() {
        // as AppHost does: each test's application is a new process's
        org.robolectric.util.ReflectionHelpers.setStaticField(unique.packagename.features.FeaturesManager.class, "sInstance", null);
    }

    @Test
    public void readsEachFormTheEngineAndTheAppWrite() {
        SipUri full = SipUri.parse("\"Ann Lee\" <sip:ann@sip.example.com:5070;transport=tcp>");
        assertEquals("Ann Lee", full.getDisplayName());
        assertEquals("ann", full.getUser());
        assertEquals("sip.example.com", full.getHost());
        // The parameters keep their leading semicolon, and getUriString keeps the port but drops
        // the name and scheme.
        assertEquals(";transport=tcp", full.getParams());
        assertEquals("ann@sip.example.com:5070", full.getUriString());
        assertFalse(full.isExternal());

        SipUri plain = SipUri.parse("sips:bob@host");
        assertNull(plain.getDisplayName());
        assertEquals("bob", plain.getUser());
        // A sips: input is written back with the sip: scheme.
        assertEquals("sip:bob@host", plain.getFullUriString());

        SipUri number = SipUri.parse("0048601234567");
        assertEquals("0048601234567", number.getUser());
        assertNull(number.getHost());
        // Digits alone give a user and no host, and the URI counts as external and callable over
        // GSM.
        assertTrue(number.isExternal() && number.isGsmCallable());
        assertNull(SipUri.parse(null));
    }

    @Test
    public void writesTheEngineFormsAndComparesByUser() {
        SipUri uri = new SipUri("ann", "sip.example.com", 5061, "Ann", ";transport=tls");
        assertEquals("\"Ann\" <sip:ann@sip.example.com:5061;transport=tls>", uri.getFullUriString());
        assertEquals(uri.getFullUriString(), uri.getFullUriWithPrefix());
        // Equality goes by user alone: a different host and no display name still compare equal.
        assertEquals(uri, SipUri.parse("sip:ann@other.host"));
        assertFalse(uri.equals(SipUri.parse("sip:bob@sip.example.com")));

        SipUri external = new SipUri("+48 601 234 567", "sip.example.com", "", "");
        external.setExternal(true);
        // As external, the plus sign becomes 00 and the spaces go: "+48 601 234 567" gives
        // 0048601234567.
        assertEquals("sip:0048601234567@sip.example.com", external.getFullUriWithPrefix());
        SipFormattedUri formatted = external.buildFormattedUri();
        // The formatted URI drops the 00 prefix and the host.
        assertEquals("48601234567", formatted.getUser());
        assertTrue(formatted.isExternal() && formatted.getHost() == null);
    }

    @Test
    public void survivesAParcel() {
        SipUri uri = new SipUri("ann", "sip.example.com", 5061, "Ann", ";transport=tls");
        uri.setExternal(true);
        Parcel parcel = Parcel.obtain();
        uri.writeToParcel(parcel, 0);
        // Rewinding to the start lets createFromParcel read what writeToParcel wrote.
        parcel.setDataPosition(0);
        SipUri back = SipUri.CREATOR.createFromParcel(parcel);
        assertEquals(uri.getFullUriString(), back.getFullUriString());
        assertTrue(back.isExternal());
    }
}
