package com.jalvatra.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The number-prefix to SIP host lookup of SipServersStorage: the longest inserted prefix of the
 * dialled number decides.
 */
public class PrefixTreeTest {

    @Test
    public void theLongestInsertedPrefixOfTheNumberWins() {
        PrefixTree tree = new PrefixTree();
        tree.insert("48601", "mobile.pl");
        tree.insert("48", "pl");
        tree.insert("4860123", "special.pl");

        assertEquals("mobile.pl", tree.searchObject("48601999"));
        // a longer path with no value of its own falls back to the last prefix passed
        assertEquals("mobile.pl", tree.searchObject("4860129"));
        assertEquals("special.pl", tree.searchObject("4860123"));
        assertEquals("pl", tree.searchObject("4822"));
        assertEquals("pl", tree.searchObject("48"));
        assertNull(tree.searchObject("4"));
        assertNull(tree.searchObject("1800"));
        assertNull(tree.searchObject(null));

        tree.insert("48", "poland");
        assertEquals("poland", tree.searchObject("4822"));
        tree.insert("", "default");
        assertEquals("default", tree.searchObject("1800"));
        assertEquals("mobile.pl", tree.searchObject("486019"));
    }
}
