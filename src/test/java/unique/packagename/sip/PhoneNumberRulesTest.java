/*
 * Feeds literal inputs through the static number helpers and checks their outputs, each assertion
 * being one worked case. No app screen runs; the Robolectric runner only provides the Android
 * environment. The cases show which dial-out and trunk prefixes are stripped, when the given
 * country code is prepended, and how the display form gains a plus.
 */
package unique.packagename.sip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.util.SipNumberConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The number rules that contact sync, the dialer, search and events rest on: a number as typed or
 * saved becomes the country-code form the server keys on, and the dial-out prefix comes off for
 * display.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberRulesTest {

    @Test
    public void typedAndSavedNumbersBecomeTheCountryCodeFormAndLoseTheirDialOutPrefix() {
        // normalize moves a plus found inside the number to the front and keeps the # as typed.
        assertEquals("+4812#", PhoneNumberVippie.normalize("48+12#"));
        // Each spelling reduces to the same digits: international with +, with 00 or with 011,
        // national with a trunk 0, bare national, and already carrying 48. The typed input serves
        // as the failure message.
        for (String typed : new String[] {"+48 601-234-567", "0048 601 234 567", "0601234567", "601234567", "48601234567", "011 48601234567"}) {
            assertEquals(typed, "48601234567", PhoneNumberVippie.normalizeNumber(typed, "48"));
        }
        // A service code with * and # passes unchanged, null gives "", and a name with no digits
        // stays as it is.
        assertEquals("*100#", PhoneNumberVippie.normalizeNumber("*100#", "48"));
        assertEquals("", PhoneNumberVippie.normalizeNumber(null, "48"));
        assertEquals("alice", PhoneNumberVippie.normalizeNumber("alice"));

        // Brazil: a leading 0 and the operator code come off
        assertEquals("55987", PhoneNumberVippie.normalizeNumber("021987", "55"));
        assertEquals("5521987", PhoneNumberVippie.normalizeNumber("+55 21987", "55"));
        assertEquals("5521987", PhoneNumberVippie.normalizeNumber("21987", "55"));
        // getRawNumber removes the 55 country code or only the leading 0. It keeps the 21 that
        // normalizeNumber drops when it follows a 0.
        assertEquals("21987", PhoneNumberVippie.getRawNumber("+5521987", "55"));
        assertEquals("21987", PhoneNumberVippie.getRawNumber("021987", "55"));

        // dial-out prefixes and country codes
        assertEquals("+48123", PhoneNumberVippie.normalizePrefix("0048123", "", "+"));
        assertEquals("48", PhoneNumberVippie.getCountryCodeFromNumber("+48601234567"));
        // 011 is taken as a dial-out prefix, leaving country code 1, while a number with no prefix
        // gives null.
        assertEquals("1", PhoneNumberVippie.getCountryCodeFromNumber("01112025550123"));
        assertNull(PhoneNumberVippie.getCountryCodeFromNumber("601234567"));
        assertEquals("601234567", PhoneNumberVippie.getNationalNumber("0048601234567"));
        // A national number is mapped to its region through the country code passed in.
        assertEquals("PL", PhoneNumberVippie.getIsoFromNumber("601234567", "48"));
        assertTrue(PhoneNumberVippie.isMobileNumberValid("+48 601 234 567"));
        // Validity needs the country code: the same digits without it fail.
        assertFalse(PhoneNumberVippie.isMobileNumberValid("601234567"));

        // truncatePrefixesFromNumber drops 00. The display form puts a + in its place, adds a + to
        // bare digits and leaves a name alone.
        assertEquals("4420", SipNumberConverter.truncatePrefixesFromNumber("004420"));
        assertEquals("+4420", SipNumberConverter.truncatePrefixesFromDisplayName("004420"));
        assertEquals("+123", SipNumberConverter.truncatePrefixesFromDisplayName("123"));
        assertEquals("Ann", SipNumberConverter.truncatePrefixesFromDisplayName("Ann"));
        // Only the 00-prefixed form counts as external.
        assertTrue(SipNumberConverter.isExternal("0044"));
        assertFalse(SipNumberConverter.isExternal("44"));
    }
}
