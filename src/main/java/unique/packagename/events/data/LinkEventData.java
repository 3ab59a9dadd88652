/*
 * Stores a text message that contains a web link: the full body goes in data1 and the first URL
 * found in it in data2, with headline, description and icon link read from data3 to data5. URLs
 * are found with the shared WEB_URL_PATTERN.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;

import unique.packagename.messages.MessageHtmlFormater;

/**
 * Used for storing link message data.
 *
 * @see EventData
 */
public class LinkEventData extends EventData {

    public LinkEventData() {
    }

    public LinkEventData(Cursor cursor) {
        super(cursor);
    }

    public LinkEventData(EventData ed) {
        super(ed);
    }

    private LinkEventData(SipFormattedUri formattedUri, long dateOfCreation, int status, String messageBody) {
        super(formattedUri, dateOfCreation, status);
        // Subtype 7 marks a link message; the URL is extracted from the body once, here.
        setSubtype(7);
        setData("data1", messageBody);
        setData("data2", findHttpUrlString(messageBody));
    }

    /**
     * Creates new <code>LinkEventData</code> with specified number
     * and message body.
     */
    public static EventData newOutgoingLink(SipFormattedUri number, String text) {
        LinkEventData linkEventData = new LinkEventData(number, new Date().getTime(), 0, text);
        linkEventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return linkEventData;
    }

    @Override
    public String getMessageBody() {
        return getData("data1");
    }

    @Override
    public String getEmailString() {
        return getUrl();
    }

    public void setMessageBody(String value) {
        setData("data1", value);
    }

    public void findAndSetLink(String value) {
        setData("data2", findHttpUrlString(value));
    }

    public String getUrl() {
        // When no URL was stored, this scans the body again, so a row saved without data2 still
        // yields a link.
        return TextUtils.isEmpty(getData("data2")) ? findHttpUrlString(getData("data1")) : getData("data2");
    }

    /**
     * Returns capture group 1 of the first match, or null when the text has no URL.
     */
    private String findHttpUrlString(String link) {
        Matcher matcher = MessageHtmlFormater.WEB_URL_PATTERN.matcher(link);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    public String getDescription() {
        return getData("data4");
    }

    public String getIconLink() {
        return getData("data5");
    }

    public String getHeadLine() {
        return getData("data3");
    }
}
