/*
 * Tests sharing from other apps into the group thread that sara shares with Bob. Her app is
 * started once so its syncs bring that thread in. Three share intents follow: text, two pictures,
 * and a text share without extras. Each picks the first recent thread and sends, then waits until
 * Bob's server history holds exactly the expected messages from sara. The expected strings grow
 * with each share because sentBySara rereads the whole history, and the last one expects nothing
 * new.
 */
package unique.packagename.messages.share;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ShareMessagesActivityTest {

    /**
     * Both fields are set at the start of the test, before share or sentBySara reads them.
     */
    private AppHost mHost;
    private String mBob;

    /** Another app shares into this one; the user picks the group's thread and sends. */
    private void share(Intent intent, final String expected) {
        mHost.launch(intent);
        ShareMessagesActivity share = mHost.waitFor(ShareMessagesActivity.class, 10000);
        // The send button stays hidden until a thread is picked.
        assertFalse(share.findViewById(R.id.share_fab).isShown());
        // The first row is the group's thread, the only one synced.
        ListView recent = ((MsgThreadsFragment) share.getSupportFragmentManager().getFragments().get(0)).getListView();
        recent.performItemClick(recent.getChildAt(0), 0, recent.getItemIdAtPosition(0));
        share.findViewById(R.id.share_fab).performClick();
        // Sending returns to the tabs.
        mHost.waitFor(TabsFragmentActivity.class, 5000);
        mHost.await(new AppHost.Condition() {
            public boolean holds() {
                // Exact equality, so an extra or duplicated send also fails the wait.
                return sentBySara().equals(expected);
            }
        }, 15000);
    }

    /** What the group's other member finds from sara in the group's history on the server. */
    private String sentBySara() {
        StringBuilder sent = new StringBuilder();
        // The history is split into items at the boundary between objects starting with "id", and
        // only items whose rs is sara are kept. The bracketed prefix is dropped and any RID token
        // with its trailing space is removed, so "~[GC M:'MG' …]Look at this" becomes "Look at
        // this". Each result is followed by a '|'.
        for (String item : Users.as(mBob, "/ch.ashx", "cm=getList&pm={}").split("\\},\\{\"id\"")) {
            if (item.contains("\"rs\":\"sara\"")) {
                sent.append(item.replaceAll(".*\"mb\":\"~\\[GC M:'MG'[^\\]]*\\]([^\"]*)\".*", "$1").replaceAll("RID:'\\d+' ", "")).append('|');
            }
        }
        return sent.toString();
    }

    @Test
    public void sharedTextAndPicturesGoToThePickedThread() throws Exception {
        mHost = new AppHost();
        DeviceContacts.register();
        mHost.signedUp("sara");
        mBob = Users.signUp("4915100002");
        Users.as(mBob, "/gch.ashx", "gm=addGroup&pm={\"gs\":\"Trip\",\"dn\":\"Bob\",\"gm\":[{\"l\":\"sara\",\"dn\":\"Sara\"}]}");
        // she has used the app before: its first syncs brought the group's thread
        mHost.launch(new Intent(mHost.app, Main.class).setAction(Intent.ACTION_MAIN));
        mHost.waitFor(TabsFragmentActivity.class, 10000).finish();
        mHost.settle(6000);

        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"), "Look at this|");

        // Two blank 40×30 PNG files in the app's external files folder are shared as file URIs.
        ArrayList<Uri> pictures = new ArrayList<Uri>();
        for (String name : new String[]{"beach.png", "hill.png"}) {
            File file = new File(mHost.app.getExternalFilesDir(null), name);
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
            pictures.add(Uri.fromFile(file));
        }
        // Each shared picture shows in the history as one attachment marker like this.
        String picture = "~[ATT type:'0' ext:'.jpg' or:'0']|";
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures),
                "Look at this|" + picture + picture);
        // a text share with no text (no extras at all) opens the picker too
        share(new Intent(Intent.ACTION_SEND).setType("text/plain"), "Look at this|" + picture + picture);
    }
}
