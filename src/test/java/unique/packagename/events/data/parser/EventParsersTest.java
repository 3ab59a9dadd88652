/*
 * Runs every check from a single test, after a user is signed up and contacts are registered. The
 * peer's formatted SIP URI is the recipient of each outgoing event. Outgoing events are encoded
 * and fed back through the same factory lists used for incoming pages. Their fields are compared
 * as one string, so a failure shows every difference at once. Group chat bodies are built from a
 * server header plus an HTTP body. History items are JSON objects run through the pre-sync parsers
 * and then the sync parsers.
 */
package unique.packagename.events.data.parser;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.AppHost;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.util.StorageUtils;

import static org.junit.Assert.assertEquals;

/**
 * Each parser against a body of its kind: an event as the app sends it becomes a body, and the
 * body, received, becomes the same event again (SIP bodies); history items become their events.
 */
@RunWith(RobolectricTestRunner.class)
public class EventParsersTest {

    private SipFormattedUri mTo;

    /**
     * One test: the app's statics outlive a test's application, which the next one would trip on.
     * Bodies come from Bob to the signed-in user.
     */
    @Test
    public void eachParserTakesABodyOfItsKindAndGivesItBack() throws Exception {
        new AppHost().signedUp("me");
        DeviceContacts.register();
        // The recipient shared by every outgoing event built below.
        mTo = new SipUri("bob").buildFormattedUri();
        textLinkAndLocationBodies();
        attachmentBodies();
        groupChatBodies();
        historyItems();
    }

    /** A body received from Bob, as the engine's pager callback has it parsed. */
    static EventData received(String body) {
        for (IEventFactory factory : EventFactoryProvider.getSipFactoryParsers()) {
            // The first factory whose parser accepts the body handles it, so the order of the
            // provider's list decides which one is used.
            if (factory.getParser().matchBodyTo(body, false)) {
                EventData data = factory.newData();
                // Direction 1 is set before parsing, marking the event as incoming like a received
                // page.
                data.setDirection(1);
                // parseBody returns the text it did not consume. The sender URI is fixed, so
                // parsers that read it get a display name and an address.
                String rest = factory.getParser().parseBody(data, body, SipUri.parse("\"Bob\" <sip:bob@example.com>"), false);
                // Any leftover text is offered to the sub-parsers. The first match wraps the event
                // through newData and parses the rest into it. An empty rest leaves the top-level
                // event unchanged.
                for (IEventFactory sub : EventFactoryProvider.getSipFactorySubParsers()) {
                    if (!TextUtils.isEmpty(rest) && sub.getParser().matchBodyTo(rest, false)) {
                        data = sub.newData(data);
                        sub.getParser().parseBody(data, rest, null, false);
                        break;
                    }
                }
                return data;
            }
        }
        // No factory matched, so failing with the body as the message shows which input was not
        // recognised.
        throw new AssertionError(body);
    }

    /** The kind, subtype, confirmation id, the replied message's id and the data fields given. */
    static String fields(EventData e, String... keys) {
        // Building one string lets a single assertEquals report the class, subtype, both ids and
        // the chosen data fields together.
        StringBuilder b = new StringBuilder(e.getClass().getSimpleName()).append(' ').append(e.getSubtype())
                .append(' ').append(e.getConfId()).append(' ').append(e.getConfIdReplay());
        for (String key : keys) {
            b.append(' ').append(e.getData(key));
        }
        return b.toString();
    }

    static void roundTrip(EventData sent, String... keys) {
        // The reply target carries confirmation id r1, so the encoded body is a reply to it.
        EventData replied = new EventData().setConfId("r1");
        sent.setEventDataReplay(replied);
        EventData got = received(sent.getSipFormatedBody());
        // This is set only after encoding. The expected side then shows r1 as the replied id,
        // which the received event must have read from the body.
        sent.setConfIdReplay("r1");
        // The body is the failure message, so a mismatch also shows what was sent.
        assertEquals(sent.getSipFormatedBody(), fields(sent, keys), fields(got, keys));
    }

    private void textLinkAndLocationBodies() throws Exception {
        roundTrip(MessageEventData.newOutgoingMessage(mTo, "Hello", null), "data1");
        roundTrip(LinkEventData.newOutgoingLink(mTo, "see http://example.com/a"), "data1", "data2");
        String marker = "[{\"la\":52.2,\"lo\":21.01,\"d\":\"Here\",\"n\":\"Cafe\",\"u\":\"http://cafe.example\",\"a\":\"Main St 1\"},{\"z\":14}]";
        // The marker JSON is Base64-encoded without line wraps and placed between the location
        // prefix and a closing quote and bracket. All seven data fields must come back.
        roundTrip(LocationEventData.newOutgoingMessage(mTo, LocationEventData.LocationMessagePREFIX
                + Base64.encodeToString(marker.getBytes("UTF-8"), Base64.NO_WRAP) + "']"), "data1", "data2", "data3", "data4", "data5", "data6", "data7");

        // the other side's receipts: delivered (2) and read (3) of an outgoing message
        EventData conf = received("~[CONF:abc123]");
        EventData read = received("~[READ:abc123]");
        assertEquals("0 2 0 3", conf.getDirection() + " " + conf.getState() + " " + read.getDirection() + " " + read.getState());
    }

    private void attachmentBodies() {
        ImageAttachmentEventData image = ImageAttachmentEventData.newOutgoingAttachment(mTo, "/tmp/none.jpg").setAttSourceId("A1");
        // A value set directly in data5 must also survive the round trip.
        image.setData("data5", "Lake");
        roundTrip(image, "data1", "data5");
        roundTrip(VideoAttachmentEventData.newOutgoingAttachment(mTo, "/tmp/none.mp4").setAttSourceId("V1"), "data1");
        roundTrip(AudioAttachmentEventData.newOutgoingAttachment(mTo, "/tmp/none.wav").setAttSourceId("S1"), "data1");
        // File metadata is filled in by hand. Fields data1, data3, data5 and data6 of the
        // resulting event are compared.
        StorageUtils.FileMetadata file = new StorageUtils.FileMetadata();
        file.uri = Uri.parse("content://docs/1");
        file.filename = "notes.txt";
        file.extension = "txt";
        file.contentType = "text/plain";
        file.size = 3;
        roundTrip(FileEventData.newOutgoingFile(mTo, file).setAttSourceId("F1"), "data1", "data3", "data5", "data6");
        // The vCard text uses CRLF line ends, and only data2 is compared.
        roundTrip(ContactVCardEventData.newOutgoingVCard(mTo, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Carol Smith\r\nTEL:+48500600700\r\nEND:VCARD\r\n"), "data2");
    }

    private void groupChatBodies() {
        // a group's messages come with the server's header: the group, its message id, the kind
        GroupChatEventData sent = GroupChatEventData.newOutgoingMessage(new SipUri("7"), "Hi all");
        // The message replies to confirmation id 3, which must come back as the replied id.
        sent.setEventDataReplay(new EventData().setConfId("3"));
        // The header names group 7 and message 9. The expected string shows the group id becoming
        // the event's number and the message id its confirmation id, with type 4.
        EventData got = received("~[GC M:'MG' GID:7 MID:9]" + sent.getHttpFormatedBody());
        assertEquals("GroupChatEventData 4 7 9 3 Hi all", got.getClass().getSimpleName() + " " + got.getType() + " " + got.getNumber()
                + " " + got.getConfId() + " " + got.getConfIdReplay() + " " + got.getData("data1"));
        got = received("~[GC M:'NG' GID:7 MID:1]{\"gs\":\"Trip\"}");
        // The subject from the JSON comes back in data2.
        assertEquals("41 Trip", got.getSubtype() + " " + got.getData("data2"));
        got = received("~[GC M:'EG' GID:7 MID:2]{\"gs\":{\"old\":\"Trip\",\"new\":\"Tour\"}}");
        // For an edit, the old subject lands in data1 and the new one in data2.
        assertEquals("44 Trip Tour", got.getSubtype() + " " + got.getData("data1") + " " + got.getData("data2"));
        got = received("~[GC M:'RM' GID:7 MID:9]");
        // This header with no body yields direction 0 and state 3, the same pair the read receipt
        // gives above.
        assertEquals("0 3", got.getDirection() + " " + got.getState());
    }

    private void historyItems() throws Exception {
        String call = "{\"id\":5,\"s\":\"c\",\"rs\":\"bob\",\"sb\":\"out\",\"sn\":\"on\",\"dn\":\"Bob\",\"sdt\":\"2026-01-02T10:00:00\",\"cd\":42}";
        String voicemail = "{\"id\":6,\"s\":\"v\",\"rs\":\"bob\",\"sb\":\"in\",\"sn\":\"on\",\"dn\":\"Bob\",\"sdt\":\"2026-01-02T10:00:00\",\"cd\":12,\"vid\":77,\"new\":1}";
        String command = "{\"id\":7,\"s\":\"m\",\"rs\":\"bob\",\"sb\":\"in\",\"sn\":\"on\",\"sdt\":\"2026-01-02T10:00:00\",\"mb\":\"SIPLINK_COMMAND: {\\\"blocked\\\":\\\"bob\\\"}\"}";
        String message = "{\"id\":8,\"s\":\"m\",\"rs\":\"bob\",\"sb\":\"in\",\"sn\":\"on\",\"dn\":\"Bob\",\"sdt\":\"2026-01-02T10:00:00\",\"mb\":\"Hello\",\"ms\":\"s\",\"mid\":\"m8\",\"new\":1}";
        StringBuilder b = new StringBuilder();
        // Each item goes through the pre-sync parsers first, then the sync parsers. The null check
        // keeps the first match, so a pre-sync result is never replaced.
        for (String item : new String[]{call, voicemail, command, message}) {
            JSONObject json = new JSONObject(item);
            EventData e = null;
            for (IEventParser parser : EventFactoryProvider.getPreEventSyncParsers()) {
                if (e == null && parser.matchTo(json, false)) {
                    e = parser.parse(json, false);
                }
            }
            for (IEventParser parser : EventFactoryProvider.getEventSyncParsers()) {
                if (e == null && parser.matchTo(json, false)) {
                    e = parser.parse(json, false);
                }
            }
            // For each item, records type, source id, direction, state, data1 and data2, ended by
            // a bar.
            b.append(e.getType()).append(' ').append(e.getSourceId()).append(' ').append(e.getDirection()).append(' ')
                    .append(e.getState()).append(' ').append(e.getData("data1")).append(' ').append(e.getData("data2")).append('|');
        }
        // The call's cd value 42 lands in data1, and the voicemail's 12 and 77 land in data1 and
        // data2. The command item gets type -1 and keeps the JSON after its prefix. sb out gives
        // direction 0 and in gives 1.
        assertEquals("1 5 0 0 42 |2 6 1 0 12 77|-1 7 1 0 {\"blocked\":\"bob\"} |3 8 1 0 Hello |", b.toString());
    }
}
