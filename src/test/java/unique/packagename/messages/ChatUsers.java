package unique.packagename.messages;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.Users;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.service.cloud.CloudMessagingService;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.tabs.TabsFragmentActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the chat tests need beside the app: other users' own apps talking to the stubs/ server
 * (signed up by user name here, or by number with contacts.Users): their group calls, history and
 * attachments; the push service telling this device of news; and the screens' lists, menus and
 * texts as a user reads and taps them.
 */
public final class ChatUsers {

    private ChatUsers() {
    }

    /** Signs a user up on the server by user name and activates it; its login is the name. */
    public static String signUp(String name) {
        String reply = app("/register.ashx", "code=-3&un=" + name + "&em=" + name + "@example.com&up=" + Users.PASSWORD);
        if (!"201".equals(reply)) {
            throw new IllegalStateException("sign-up of " + name + ": " + reply);
        }
        List<String> mail = AppHost.server().outbox(name + "@example.com");
        app("/aa.ashx", "ac=" + mail.get(mail.size() - 1).replaceAll(".*=", ""));
        return name;
    }

    /**
     * Leaves the device signed in as the user, its contacts synced before, then starts the app from
     * its launcher and waits for the tabs.
     */
    public static TabsFragmentActivity signInAndStart(AppHost host, String login) {
        return signInAndStart(host, login, true);
    }

    /** The same, with the first contacts sync still to run (contactsSynced false) or run before. */
    public static TabsFragmentActivity signInAndStart(AppHost host, String login, boolean contactsSynced) {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue(login);
        editor.get("settings_key_password").setValue(Users.PASSWORD);
        editor.get("settings_key_display_name").setValue(login);
        editor.get("settings_key_country_code").setValue("48");
        editor.get("settings_key_country_iso").setValue("PL");
        editor.commit();
        Authenticator.registerAppAccount(host.app, login, Users.PASSWORD, Users.PASSWORD);
        if (contactsSynced) {
            AccountManager.get(host.app).setUserData(Authenticator.getAccount(host.app),
                    "com.ccphone.pbx.CONTACTS_FINISHED_SYNC", "true");
        }
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        return host.waitFor(TabsFragmentActivity.class, 15000);
    }

    private static String app(String path, String form) {
        return call("API_USER:API_PASSWORD", path, form);
    }

    /** A request from that user's own app to the server (Basic login:password, form fields). */
    public static String as(String login, String path, String... form) {
        StringBuilder body = new StringBuilder();
        try {
            for (int i = 0; i < form.length; i += 2) {
                body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return call(login + ":" + Users.PASSWORD, path, body.toString());
    }

    private static String call(String credentials, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().getBaseUrl() + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            return new String(read(c), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uploads an attachment from that user's app for the receivers (logins joined by ';'), as the
     * app does: the thumbnail with the receivers, then the file by a resumable upload; gives its id.
     */
    public static String upload(String login, String receivers, byte[] thumbnail, byte[] data) {
        try {
            String boundary = "b0undary";
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            form.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"r\"\r\n\r\n" + receivers + "\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"thumbnail\"; filename=\"t.jpg\"\r\n\r\n").getBytes("UTF-8"));
            form.write(thumbnail);
            form.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            String id = new String(send(login, "POST", AppHost.server().getBaseUrl() + "/attachment-chunk",
                    "multipart/form-data; boundary=" + boundary, null, form.toByteArray()), "UTF-8");
            HttpURLConnection start = open(login, "POST", AppHost.server().getBaseUrl() + "/attachment-chunk/" + id, null, null);
            start.getOutputStream().close();
            String location = start.getHeaderField("Location");
            send(login, "PUT", location, "application/octet-stream", "bytes 0-" + (data.length - 1) + "/" + data.length, data);
            return id;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What that user's app downloads from the server (an attachment, a thumbnail). */
    public static byte[] download(String login, String path) {
        try {
            return read(open(login, "GET", AppHost.server().getBaseUrl() + path, null, null));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpURLConnection open(String login, String method, String url, String type, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (login + ":" + Users.PASSWORD).getBytes("UTF-8")));
        if (!"GET".equals(method)) {
            c.setDoOutput(true);
        }
        if (type != null) {
            c.setRequestProperty("Content-Type", type);
        }
        if (range != null) {
            c.setRequestProperty("Content-Range", range);
        }
        return c;
    }

    private static byte[] send(String login, String method, String url, String type, String range, byte[] body) throws IOException {
        HttpURLConnection c = open(login, method, url, type, range);
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
        return read(c);
    }

    private static byte[] read(HttpURLConnection c) throws IOException {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            reply.write(buf, 0, n);
        }
        return reply.toByteArray();
    }

    /** The user's group call (gch.ashx method and its JSON). */
    public static String group(String login, String method, String json) {
        return as(login, "/gch.ashx", "gm", method, "pm", json);
    }

    /** The user's whole history on the server, as its app would sync it. */
    public static String history(String login) {
        return as(login, "/ch.ashx", "cm", "getList", "pm", "{}");
    }

    /** A push for news, delivered as the push host hands it to the app's messaging service. */
    public static void push(AppHost host) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("key", "message");
        host.service(CloudMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** Swipes the tabs to the messages page and gives its list of threads. */
    public static ListView threads(AppHost host, Activity tabs) {
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
        host.settle(500);
        for (Fragment f : ((FragmentActivity) tabs).getSupportFragmentManager().getFragments()) {
            if (f instanceof MsgThreadsFragment) {
                return ((MsgThreadsFragment) f).getListView();
            }
        }
        throw new AssertionError("no messages page");
    }

    /**
     * Opens, from the messages tab, the one group the signed-in user has: its thread comes with
     * the first sync.
     */
    public static GroupChatActivity openGroup(AppHost host) {
        final ListView threads = threads(host, host.current());
        host.await(new AppHost.Condition() {
            public boolean holds() {
                return threads.getCount() == 1;
            }
        }, 10000);
        threads.performItemClick(threads.getChildAt(0), 0, threads.getItemIdAtPosition(0));
        return host.waitFor(GroupChatActivity.class, 5000);
    }

    /** Taps an item of the attachment picker (by its label) in the conversation's menu. */
    public static void attach(AppHost host, Activity chat, int label) {
        shadowOf(chat).clickMenuItem(R.id.messages_menu_attach);
        host.settle(200);
        ViewGroup picker = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.content_extra_fragment)).getChildAt(0);
        GridView grid = (GridView) picker.getChildAt(0);
        for (int i = 0; i < grid.getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            if (((TextView) item).getText().toString().equals(chat.getString(label))) {
                grid.performItemClick(item, i, i);
            }
        }
        host.settle(200);
    }

    /** Scrolls a conversation to its last row and taps it. */
    public static void tapLast(AppHost host, Activity chat) {
        ListView list = chat.findViewById(android.R.id.list);
        int last = list.getAdapter().getCount() - 1;
        list.setSelection(last);
        host.settle(300);
        list.performItemClick(list.getChildAt(last - list.getFirstVisiblePosition()), last, list.getItemIdAtPosition(last));
    }

    /** The texts of every row of a conversation, shown or scrolled away. */
    public static String conversation(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), rows);
        }
        return rows.toString();
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public static String texts(Activity activity) {
        return AppHost.texts(activity.getWindow().getDecorView()).toString();
    }
}
