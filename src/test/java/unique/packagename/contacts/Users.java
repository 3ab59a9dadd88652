package unique.packagename.contacts;

import android.content.Intent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import unique.packagename.AppHost;
import unique.packagename.Main;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Users for the contacts tests: accounts signed up by phone number on the stubs/ server (as
 * another phone would), and this device left signed in as registration leaves it.
 */
public class Users {

    public static final String PASSWORD = "secret1";

    /** Signs a number up on the server; returns the login it got. */
    public static String signUp(String number) {
        post("POST", "/register.ashx", "API_USER:API_PASSWORD", "pn=" + number + "&code=-1&udid=other" + number);
        List<String> codes = AppHost.server().outbox(number);
        String code = codes.get(codes.size() - 1).replaceAll("\\D", "");
        return post("POST", "/register.ashx", "API_USER:API_PASSWORD", "pn=" + number + "&code=" + code + "&p=" + PASSWORD + "&udid=other" + number);
    }

    /** A request of that user's own app to the server (form fields "l" and "p" added). */
    public static String as(String login, String path, String form) {
        return post("POST", path, login + ":" + PASSWORD, form + "&l=" + login + "&p=" + PASSWORD);
    }

    /** What that user's app gets from the server: the body, or null when there is nothing. */
    public static String get(String login, String path) {
        return post("GET", path, login + ":" + PASSWORD, null);
    }

    /**
     * Leaves the app signed in as "me" from Poland (as sign-up leaves it), then starts it from the
     * launcher and waits for the tabs, past the splash's first sync.
     */
    public static TabsFragmentActivity signIn(AppHost host) {
        host.signedUp("me");
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_country_code").setValue("48");
        editor.get("settings_key_country_iso").setValue("PL");
        editor.commit();
        host.launch(new Intent(host.app, Main.class).setAction(Intent.ACTION_MAIN));
        return host.waitFor(TabsFragmentActivity.class, 15000);
    }

    /** As signIn(host); the number is no longer used (kept for callers written against it). */
    public static TabsFragmentActivity signIn(AppHost host, String number) {
        return signIn(host);
    }

    private static String post(String method, String path, String credentials, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().getBaseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(form.replace("+", URLEncoder.encode("+", "UTF-8")).getBytes("UTF-8"));
                out.close();
            }
            if (c.getResponseCode() == 404) {
                return null;
            }
            InputStream in = c.getInputStream();
            Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String text = body.hasNext() ? body.next() : "";
            in.close();
            return text;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
