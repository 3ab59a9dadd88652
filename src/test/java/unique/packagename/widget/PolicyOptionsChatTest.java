/*
 * Drives a group chat's info screen and checks that each option is stored in the policies
 * repository. Two users sign up, the first makes a group with the second as member and opens the
 * chat, whose toolbar header leads to the info screen. The test mutes the group with the second
 * period, enables custom notifications with the first row and picks a bundled wallpaper. After
 * each step it fetches the group's policy anew. Finally the chat is reopened to check that its
 * background is now a bitmap.
 */
package unique.packagename.widget;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import unique.packagename.AppHost;
import unique.packagename.R;
import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.contacts.DeviceContacts;
import unique.packagename.contacts.Users;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.wallpaper.WallpaperGalleryActivity;
import unique.packagename.messages.ChatUsers;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PolicyOptionsChatTest {

    /**
     * The chat's options panel: mute for a week, own notification settings, and a bundled
     * wallpaper, which the conversation then shows.
     */
    @Test
    public void aGroupIsMutedGetsItsOwnNotificationsAndABundledWallpaper() {
        AppHost host = new AppHost();
        DeviceContacts.register();
        String ann = Users.signUp("48600333444");
        String bob = Users.signUp("48600111222");
        ChatUsers.group(ann, "addGroup", "{\"gs\":\"Trip\",\"dn\":\"Ann\",\"gm\":[{\"l\":\"" + bob + "\",\"dn\":\"Bob\"}]}");
        ChatUsers.signInAndStart(host, ann, false);
        GroupChatActivity chat = ChatUsers.openGroup(host);
        chat.findViewById(R.id.toolbar_header_view).performClick();
        GroupChatInfoActivity info = host.waitFor(GroupChatInfoActivity.class, 5000);

        info.findViewById(R.id.contact_info_options_mute_switch).performClick();
        host.settle(300);
        AlertDialog mute = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup periods = mute.findViewById(R.id.mute_dialog_periods);
        // The second period is chosen; the check below only needs its end to lie more than six
        // days ahead.
        periods.check(periods.getChildAt(1).getId());
        mute.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        // The policy is read straight from the repository with id "1" and the group type, so the
        // check sees what was stored rather than what the screen shows.
        Policy policy = new PoliciesRepository().fetch("1", Policy.TYPE_GROUP_ID);
        assertTrue(policy.isMuteEnabledAndValidate());
        // 6 * 24 * 3600 * 1000L is 518400000 ms, which is six days.
        assertTrue(policy.getMuteDate().getTime() > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L);
        assertTrue(info.findViewById(R.id.contact_info_options_mute_date).isShown());

        info.findViewById(R.id.contact_info_options_custom_notifacations).performClick();
        CustomNotificationsActivity notifications = host.waitFor(CustomNotificationsActivity.class, 5000);
        ListView rows = notifications.findViewById(android.R.id.list);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        // The notifications screen is closed and the looper settled before the policy is read
        // back.
        notifications.finish();
        host.settle(300);
        assertTrue(new PoliciesRepository().fetch("1", Policy.TYPE_GROUP_ID).enableCustomNotification());

        info.findViewById(R.id.contact_info_options_background_image_button).performClick();
        host.settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.wallpaper_galery).performClick();
        WallpaperGalleryActivity wallpapers = host.waitFor(WallpaperGalleryActivity.class, 5000);
        ((RecyclerView) wallpapers.findViewById(R.id.gallery_recycler)).getChildAt(1).performClick();
        host.settle(300);
        // The gallery's second item was picked, and the URI stored for it must point to a file
        // that exists.
        Uri wallpaper = new PoliciesRepository().fetch("1", Policy.TYPE_GROUP_ID).getBackgroundImageUri();
        assertTrue(String.valueOf(wallpaper), new File(wallpaper.getPath()).exists());
        info.finish();
        chat.finish();
        host.settle(300);
        // The chat screen is built anew, so its background must come from the saved policy.
        chat = ChatUsers.openGroup(host);
        assertTrue(chat.findViewById(R.id.messages_layout).getBackground() instanceof BitmapDrawable);
    }
}
