/*
 * Sends and receives group attachments other than photos, through the app's UI and against the
 * test server. The first test records a voice note by holding the record button while a simulated
 * microphone runs. It then picks a PDF through the file chooser, answered with a DeviceMedia URI,
 * and sends a contact's vCard. Finally it reads bob's server history to match each attachment's
 * RID, type and extension, and downloads the files back. The second test feeds in a vCard that has
 * only an N field and follows the card's invite action to an SMS intent.
 */
package unique.packagename.features.attachment;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Screens;
import unique.packagename.contacts.Users;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.features.gallery.DeviceMedia;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.GroupChatActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AttachmentKindsTest {

    /** A voice note held on the button, a document from the file chooser and a contact's card. */
    @Test
    public void aVoiceNoteADocumentAndAContactCardGoToTheGroup() throws Exception {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        DeviceMedia.register();
        // the phone's card is in, and its microphone gives 8 kHz 16-bit sound as it is spoken
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each read sleeps size/16 ms and then reports size bytes. A 16000-byte buffer therefore
        // takes 1000 ms: 16 bytes a millisecond, which is 8000 two-byte samples a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(size / 16);
                return size;
            }
        });
        String ann = Users.signUp("48600333444");
        final String bob = Users.signUp("48600111222");
        DeviceContacts.add("Dave", "600 777 888");
        // The PDF is written under the app's external files directory, so the fake store can later
        // open it by its path.
        File plan = new File(host.app.getExternalFilesDir(null), "Download/plan.pdf");
        plan.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(plan);
        out.write("%PDF plan".getBytes("UTF-8"));
        out.close();
        // Ann creates the group on the server, with bob as a member, before she signs in, so the
        // group exists when she opens it.
        ChatUsers.group(ann, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Ann\",\"gm\":[{\"l\":\"" + bob + "\",\"dn\":\"Bob\"}]}");
        ChatUsers.signInAndStart(host, ann, false);
        GroupChatActivity chat = ChatUsers.openGroup(host);

        View record = chat.findViewById(R.id.btn_message_rec_voice);
        long down = SystemClock.uptimeMillis();
        // The down and up events are 1300 ms apart in event time, and the real sleep between them
        // lets the recorder take about 1.3 s of sound: 1300 × 16 = 20800 bytes.
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1300);
        record.dispatchTouchEvent(MotionEvent.obtain(down, down + 1300, MotionEvent.ACTION_UP, 12, 10, 0));

        ChatUsers.attach(host, chat, R.string.notification_file_attachment);
        // the file manager answers with the document it was asked for
        Intent chooser = host.outside().get(host.outside().size() - 1);
        // The chooser wraps the real request; its inner EXTRA_INTENT must be a GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The answer carries the plan file's content URI from DeviceMedia, filed under the
        // Download album, so the app reads the document through the fake store.
        host.answer(chooser, Activity.RESULT_OK, new Intent().setData(DeviceMedia.add(plan, "Download")));

        ChatUsers.attach(host, chat, R.string.notification_vcard_attachment);
        ContactsFragmentActivity contacts = host.waitFor(ContactsFragmentActivity.class, 5000);
        Screens.tap(contacts.getWindow().getDecorView(), "Dave");
        host.waitFor(CreateVcardFromContactActivity.class, 5000).findViewById(R.id.send).performClick();

        host.await(new AppHost.Condition() {
            public boolean holds() {
                String history = ChatUsers.history(bob);
                // Waits until all three entries are in bob's history; the patterns below pair type
                // 2 with .wav and type 6 with pdf, and the card check pairs type 5 with .vcf.
                return history.contains("type:'2'") && history.contains("type:'6'") && history.contains("type:'5'");
            }
        }, 20000);
        String history = ChatUsers.history(bob);
        // The card travels inline in the message body, after the attachment header; its CRLF line
        // breaks appear escaped in the JSON history, and it carries Dave's name and his number as
        // stored.
        assertTrue(history, history.contains("ext:'.vcf' or:'0']BEGIN:VCARD\\r\\nVERSION:3.0\\r\\nPRODID:ez-vcard 0.10.6\\r\\nFN:Dave\\r\\nTEL:600 777 888"));
        Matcher voice = Pattern.compile("RID:'(\\d+)' type:'2' ext:'.wav'").matcher(history);
        Matcher document = Pattern.compile("RID:'(\\d+)' type:'6' ext:'pdf' or:'0' caption:'plan.pdf'").matcher(history);
        assertTrue(history, voice.find() && document.find());
        // The RID captured from the history is the attachment's id on the server; downloading it
        // as bob must give back the file's exact bytes.
        assertEquals("%PDF plan", new String(ChatUsers.download(bob, "/attachment/" + document.group(1)), "UTF-8"));
        byte[] wav = ChatUsers.download(bob, "/attachment/" + voice.group(1));
        // The first four bytes must be the RIFF header of a WAV file.
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // More than 16000 bytes means over a second of sound was kept, which fits the 1.3 s hold.
        assertTrue(wav.length > 16000);
    }

    /**
     * A member's card with a number but no formatted name (N only) shows in the group, to be saved,
     * and its person, not a user of the app, is invited.
     */
    @Test
    public void aContactCardWithNoFormattedNameShowsInTheGroup() {
        final AppHost host = new AppHost();
        DeviceContacts.register();
        String ann = Users.signUp("48600333555");
        String bob = Users.signUp("48600111333");
        // Reduces addGroup's reply to the digits of an "id" field. The greedy leading .* makes
        // this the last such id, so {"id":7,...} gives "7".
        String group = ChatUsers.group(ann, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Ann\",\"gm\":[{\"l\":\"" + bob + "\",\"dn\":\"Bob\"}]}")
                .replaceAll(".*\"id\":(\\d+).*", "$1");
        ChatUsers.signInAndStart(host, ann, false);
        final GroupChatActivity chat = ChatUsers.openGroup(host);

        // Bob posts a type 5 .vcf attachment header followed by a card that has N and TEL but no
        // FN.
        ChatUsers.group(bob, "sendMessage", "{\"id\":" + group + ",\"dn\":\"Bob\",\"mb\":\"~[ATT RID:'0' type:'5' ext:'.vcf' or:'0']"
                + "BEGIN:VCARD\\r\\nVERSION:3.0\\r\\nN:Smith;Carol\\r\\nTEL:600 777 888\\r\\nEND:VCARD\\r\\n\",\"mid\":true}");
        ChatUsers.push(host);
        host.await(new AppHost.Condition() {
            public boolean holds() {
                // The card counts as shown once the conversation offers the save-contact text.
                return ChatUsers.conversation(chat).contains(chat.getString(R.string.save_contact));
            }
        }, 10000);

        // the card names no user of the app, so Carol is invited, by SMS to the card's number
        Screens.tap(chat.getWindow().getDecorView(), chat.getString(R.string.share_contact_action_invite));
        TellFriendActivity tell = host.waitFor(TellFriendActivity.class, 5000);
        // Chooses SMS as the way to invite; the app then starts an outside intent.
        Screens.tap(tell.getWindow().getDecorView(), tell.getString(R.string.push_notyfication_sms));
        host.settle(300);
        // The last outside intent must address the card's number, spaces kept, with the smsto
        // scheme.
        assertEquals("smsto:600 777 888", host.outside().get(host.outside().size() - 1).getDataString());
    }
}
