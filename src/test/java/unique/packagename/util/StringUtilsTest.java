/*
 * Checks the string helpers. The first test escapes only the characters a URI rejects, leaving the
 * rest of the URL and any existing escapes alone. The second checks MD5 written as 32 lower-case
 * hex digits, and XML escaping of the five special characters with null giving an empty string.
 */
package unique.packagename.util;

import org.junit.Test;

import java.net.URI;

import static org.junit.Assert.assertEquals;

/**
 * The text helpers the web API, device id, activation and presence rest on.
 */
public class StringUtilsTest {

    @Test
    public void aUrlTheAppBuildsBecomesOneAUriTakes() throws Exception {
        // Space, quotes, |, braces, ^, backtick, backslash and angle brackets become %XX.
        // Non-ASCII text becomes its UTF-8 bytes, so ż becomes %C5%BC. The existing %20 stays as
        // it is and does not turn into %2520.
        String escaped = StringUtils.urlEscapingIllegalCharacters(
                "http://127.0.0.1:8080/contacts.ashx?n=Ann Lee&q=\"x\"|{y}^`\\<>&c=%20&z=żó\uD83D\uDE00");
        assertEquals("http://127.0.0.1:8080/contacts.ashx?n=Ann%20Lee&q=%22x%22%7C%7By%7D%5E%60%5C%3C%3E&c=%20&z=%C5%BC%C3%B3%F0%9F%98%80",
                escaped);
        // java.net.URI decodes the query back to the original text, reading the kept %20 as a
        // space.
        assertEquals("n=Ann Lee&q=\"x\"|{y}^`\\<>&c= &z=żó\uD83D\uDE00", new URI(escaped).getQuery());
    }

    @Test
    public void hashesAndXmlText() {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", StringUtils.md5("a"));
        // The empty string still hashes to the full 32 hex digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtils.md5(""));
        assertEquals("&lt;b&gt;Tom &amp; &quot;Jerry&quot;&apos;s&lt;/b&gt;", StringUtils.escapeXml("<b>Tom & \"Jerry\"'s</b>"));
        assertEquals("", StringUtils.escapeXml(null));
    }
}
