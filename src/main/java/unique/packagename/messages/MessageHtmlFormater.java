package unique.packagename.messages;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds web links in message text and turns message text into the HTML that the entries give to
 * Html.fromHtml with an EmotIconsImageGetter.
 */
public class MessageHtmlFormater {

    /**
     * An http or https address up to the next blank or angle bracket, without trailing
     * punctuation; group 1 is the address.
     */
    public static final Pattern WEB_URL_PATTERN = Pattern.compile("(?i)\\b(https?://[^\\s<>\"]*[^\\s<>\".,;:!?)\\]'])");

    /**
     * Each emoticon string becomes an img tag whose source is the string itself, line breaks
     * become br tags and angle brackets are escaped. Entities already in the text, such as the
     * entries' trailing &amp;#160;, are kept.
     */
    public static String formatAsHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder html = new StringBuilder(text.length() + 32);
        Matcher matcher = EmotIcons.ALL_EMOT_STRINGS_PATTERN.matcher(text);
        int start = 0;
        while (matcher.find()) {
            appendPlain(html, text.substring(start, matcher.start()));
            html.append("<img src=\"").append(TextUtils.htmlEncode(matcher.group(1))).append("\"/>");
            start = matcher.end();
        }
        appendPlain(html, text.substring(start));
        return html.toString();
    }

    private static void appendPlain(StringBuilder html, String plain) {
        html.append(plain.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>"));
    }
}
