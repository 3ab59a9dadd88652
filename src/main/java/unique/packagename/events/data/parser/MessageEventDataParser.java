/*
 * Turns a stored JSON message record, or a raw SIP message body, into a MessageEventData with a
 * conversation thread attached. parse fills the common fields through the inherited parse, sets
 * type 3 and the conf id from "mid", and works out the state. It then either marks a body starting
 * with SIPLINK_COMMAND with subtype -1 or passes the body to parseBody. parseBody attaches an
 * insert-only thread, built from the matching contact or from the display name. It then uses
 * CONF_ID_MATCHER to strip an optional ~[KEYWORD:id] prefix and a {...} block, which set
 * direction, state, conf id and reply data.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;

public class MessageEventDataParser extends EventDataParser implements ISipMessageEventParser {

    private final String TAG = MessageEventDataParser.class.getSimpleName();

    protected static final String JSON_TYPE = "m";

    /**
     * Group 1 is the keyword, group 2 the alphanumeric id, group 3 a brace block and group 4 the
     * rest, with DOTALL letting text span lines. Because every part but the last is optional, a
     * body with no prefix lands whole in group 4. The brace match is greedy, so "{a}x{b}y" gives
     * group 3 "{a}x{b}" and group 4 "y".
     */
    public static final Pattern CONF_ID_MATCHER =
            Pattern.compile("(?:~\\[(ID|CONF|READ):([0-9a-zA-Z]+)\\])?(?:(\\{.*\\}))?(.*)", Pattern.DOTALL);

    @Override
    public EventData parse(final JSONObject json, final boolean parseBody) {
        // The conf id from "mid" is set here first; parseBody replaces it only when the body
        // carries an id in group 2.
        final EventData eventData = parse(new MessageEventData(), json).setType(3)
                .setConfId(json.optString("mid"));

        determineMessageState(eventData, json.optString("ms"), json.optString("mid"));

        final String body = json.optString("mb");
        // Command bodies skip parseBody, so they get no thread and no "data1" entry.
        if (body.startsWith("SIPLINK_COMMAND")) {
            eventData.setSubtype(-1);
        } else {
            // A null SipUri keeps whatever URI the inherited parse already put on the event.
            parseBody(eventData, body, null, parseBody);
        }

        return eventData;
    }

    @Override
    public boolean matchTo(final JSONObject json, final boolean parseBody) {
        return JSON_TYPE.equals(json.optString("s"));
    }

    @Override
    public boolean matchBodyTo(final String string, final boolean parseBody) {
        return true;
    }

    public MessageEventDataParser() {
    }

    @Override
    public String parseBody(
            final EventData eventData, final String currentBody, final SipUri sipUri, final boolean parseBody) {

        if (sipUri != null) {
            eventData.setAndFormatUri(sipUri);
        }

        // The contact lookup works from the event, so the URI must be set before it, which is why
        // the optional setAndFormatUri comes first.
        Contact contact = ContactsDAOProvider.getProvider().fetchByEvent(eventData, false);

        if (contact != null) {
            ThreadData threadData = ThreadData.newInstanceFromContact(eventData, contact);
            threadData.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
            eventData.setThread(threadData);
        } else {
            ThreadData threadData = new ThreadData(eventData, eventData.getDisplayName());
            threadData.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
            eventData.setThread(threadData);
        }

        eventData.setSubtype(0);

        String body = currentBody;
        Matcher matcher = CONF_ID_MATCHER.matcher(body);
        if (matcher.find()) {
            String keyword = matcher.group(1);
            // A body with no keyword leaves direction and state as they were, for example as set
            // by determineMessageState on the JSON path.
            if ("ID".equals(keyword)) {
                eventData.setDirection(1);
                eventData.setState(0);
            } else if ("CONF".equals(keyword)) {
                eventData.setDirection(0);
                eventData.setState(2);
            } else if ("READ".equals(keyword)) {
                eventData.setDirection(0);
                eventData.setState(3);
            }

            if (matcher.group(2) != null) {
                eventData.setConfId(matcher.group(2));
            }

            // add normal body
            eventData.setData("data1", matcher.group(4));

            String replyBody = "";
            // add replay data
            if (!TextUtils.isEmpty(matcher.group(3))) {
                replyBody = matcher.group(3);
                String confirmationReplayJson = parseConfirmtionReplayJsonInBody(replyBody);

                if (!TextUtils.isEmpty(confirmationReplayJson)) {
                    eventData.setConfIdReplay(confirmationReplayJson);
                }
            }

            // The returned body drops only the ~[..] prefix and keeps the brace block. For
            // example, "~[ID:7]{x}hi" gives conf id "7", direction 1, state 0, data1 "hi", and
            // returns "{x}hi".
            body = replyBody + matcher.group(4);

        } else {
            eventData.setData("data1", body);
        }

        return body;
    }
}
