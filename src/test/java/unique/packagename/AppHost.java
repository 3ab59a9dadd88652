package unique.packagename;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import provider.ProviderServer;
import unique.packagename.contacts.auth.AuthenticationService;
import unique.packagename.contacts.sync.ContactsSyncService;
import unique.packagename.service.SipService;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part where Robolectric does not: it starts the activities the app starts, creates
 * and starts the services it starts, hands SipService to the app's binding, runs a requested contacts
 * sync through the sync adapter's binder, and answers AccountManager.addAccount through the app's
 * authenticator service. It also starts the stubs/ web API server and points the app at it (web API
 * and SIP port).
 */
public class AppHost {

    private static ProviderServer sServer;

    public final Application app;
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private final Map<String, Integer> mSyncRequests = new HashMap<String, Integer>();
    private final List<String> mScreens = new ArrayList<String>();
    private int mAddAccountCalls;

    public AppHost() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric ends each test's application with onTerminate, which releases the geolocation
        // manager for good: the next test's application gets a new one, as a new process would.
        ReflectionHelpers.setStaticField(unique.packagename.features.FeaturesManager.class, "sInstance", null);
        // The events sync adapter is kept in a static too, made with the application of the test that
        // first started the service: it would write that test's account flags, not this one's.
        ReflectionHelpers.setStaticField(unique.packagename.events.sync.EventsSyncService.class, "sSyncAdapter", null);
        grantRequestedPermissions();
        pointAppAtServer();
        // Binding with BIND_AUTO_CREATE creates the service: Robolectric needs its binder up front.
        ServiceController<SipService> sip = Robolectric.buildService(SipService.class).create();
        mServices.put(SipService.class, sip);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                sip.get().onBind(new Intent(app, SipService.class)));
    }

    public static synchronized ProviderServer server() {
        if (sServer == null) {
            try {
                sServer = ProviderServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    /**
     * A user who signed up (by user name, activated by the mailed code) and is signed in on this
     * device: the settings and the account as SignUpActivity.onAccountReady stores them.
     */
    public android.accounts.Account signedUp(String user) {
        String url = VippieApplication.getWAServersProvider().createUri("/register.ashx");
        List<org.apache.http.NameValuePair> form = new ArrayList<org.apache.http.NameValuePair>();
        for (String[] field : new String[][]{{"os", "and"}, {"un", user}, {"up", "pw-" + user}, {"em", user + "@example.com"}, {"code", "-3"}}) {
            form.add(new org.apache.http.message.BasicNameValuePair(field[0], field[1]));
        }
        new unique.packagename.http.FastPostHttp().request(form, url);
        String mail = server().outbox(user + "@example.com").get(0);
        form.clear();
        form.add(new org.apache.http.message.BasicNameValuePair("ac", mail.substring(mail.lastIndexOf('=') + 1)));
        new unique.packagename.http.FastPostHttp().request(form, url.replace("/register.ashx", "/aa.ashx"));
        unique.packagename.settings.SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue(user);
        editor.get("settings_key_password").setValue("pw-" + user);
        editor.get("settings_key_display_name").setValue(user);
        editor.commit();
        unique.packagename.features.profile.UserProfileProvider.getMyProfile().edit().setLogin(user).commit();
        unique.packagename.contacts.auth.Authenticator.registerAppAccount(app, user, "pw-" + user, "pw-" + user);
        return unique.packagename.contacts.auth.Authenticator.getAccount(app);
    }

    private void pointAppAtServer() {
        VippieApplication.getSettings().getEditor().setSetting("web_server_url", server().getBaseUrl());
        // the balanced SIP server is this machine (balancing.ashx); the stubs/ server is its SIP server too
        VippieApplication.getSettings().getEditor().setSetting("settings_key_sip_port", server().getPort());
        VippieApplication.getSettings().getEditor().commit();
        VippieApplication.getWAServersProvider().reset();
    }

    private void grantRequestedPermissions() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
    }

    /** Starts an activity as the launcher or another app would, and lets the app settle. */
    public Activity launch(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        return settle(500);
    }

    public Activity current() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            if (!mStack.get(i).get().isFinishing()) {
                return mStack.get(i).get();
            }
        }
        return null;
    }

    /** The screens reached so far, one line each: the activity and the texts it shows. */
    public List<String> screens() {
        return mScreens;
    }

    /** The activity starts the app asked of other apps (no activity of its own answers them). */
    public List<Intent> outside() {
        return mOutside;
    }

    private final List<Intent> mOutside = new ArrayList<Intent>();

    /**
     * The broadcasts the app has sent so far, copied while holding the lock of Robolectric's
     * synchronized list, which the engine's threads add to.
     */
    public List<Intent> broadcasts() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        synchronized (sent) {
            return new ArrayList<Intent>(sent);
        }
    }

    /** The activities started so far, in the order of screens(), finished ones too. */
    public List<Activity> started() {
        return mStarted;
    }

    private final List<Activity> mStarted = new ArrayList<Activity>();
    private final Map<Intent, Activity> mOutsideFrom = new HashMap<Intent, Activity>();

    /** Answers a start of outside() with its result, as the other app does when it finishes. */
    public void answer(Intent request, int resultCode, Intent data) {
        shadowOf(mOutsideFrom.remove(request)).receiveResult(request, resultCode, data);
        settle(500);
    }

    /**
     * Lets the app run for the given time on Robolectric's clock: the main looper, background
     * threads, and whatever it asks of Android. Returns the activity on top.
     */
    public Activity settle(long millis) {
        long step = 50;
        for (long t = 0; t <= millis; t += step) {
            shadowMainLooper().idleFor(step, TimeUnit.MILLISECONDS);
            sleep(5);
            while (serveStartedServices() | serveAddAccount() | serveSyncs() | serveActivities()) {
                shadowMainLooper().idle();
                sleep(5);
            }
        }
        shadowMainLooper().idle();
        return current();
    }

    /** Settles until the given kind of activity is on top, or the time runs out. */
    public <T extends Activity> T waitFor(Class<T> type, long millis) {
        for (long t = 0; t < millis; t += 250) {
            Activity top = settle(250);
            if (type.isInstance(top)) {
                return type.cast(top);
            }
        }
        throw new AssertionError("never reached " + type.getSimpleName() + "; on top: " + current() + "; screens: " + mScreens);
    }

    /** Draws the screen frame after frame for the time, as Android does while a view slides (a drawer). */
    public void drawFrames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        for (long t = 0; t < millis; t += 16) {
            root.draw(new android.graphics.Canvas(bitmap));
            shadowMainLooper().idleFor(16, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits in real time for background threads, while the main looper keeps running. */
    public void await(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms; on top: " + current());
            }
            settle(100);
            sleep(20);
        }
    }

    /** Waits for a toast, and gives its text. */
    public String toast() {
        await(new Condition() {
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    public interface Condition {
        boolean holds();
    }

    private boolean serveActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the same starts, listed a second time
        }
        boolean any = false;
        for (ShadowActivity.IntentForResult start : started) {
            Class<? extends Activity> cls = activityClass(start.intent);
            if (cls == null) {
                mOutside.add(start.intent);
                mOutsideFrom.put(start.intent, current());
                continue;
            }
            any = true;
            Activity requester = current();
            boolean singleTask = launchMode(cls) == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
            if ((start.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (start.intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || singleTask) {
                ActivityController<? extends Activity> existing = find(cls);
                if (existing != null) {
                    // a singleTask activity comes to the front: those above it in its task finish
                    for (int i = mStack.indexOf(existing) + 1; singleTask && i < mStack.size(); i++) {
                        mStack.get(i).get().finish();
                    }
                    existing.newIntent(start.intent);
                    continue;
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, start.intent);
            mStack.add(controller);
            controller.setup();
            record(controller.get());
            if (start.requestCode >= 0 && requester != null) {
                mResultTo.put(controller.get(), new Object[]{requester, start.requestCode});
            }
        }
        any |= finishFinished();
        return any;
    }

    private final Map<Activity, Object[]> mResultTo = new HashMap<Activity, Object[]>();

    private boolean finishFinished() {
        boolean any = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i);
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                any = true;
                controller.pause().stop().destroy();
                mStack.remove(i);
                Object[] to = mResultTo.remove(activity);
                if (to != null) {
                    ShadowActivity shadow = shadowOf(activity);
                    // the intent the requester started it with names the request
                    shadowOf((Activity) to[0]).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                }
            }
        }
        return any;
    }

    private int launchMode(Class<?> cls) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private ActivityController<? extends Activity> find(Class<?> cls) {
        for (ActivityController<? extends Activity> controller : mStack) {
            if (controller.get().getClass() == cls && !controller.get().isFinishing()) {
                return controller;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private boolean serveStartedServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            any = true;
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = mServices.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    mServices.put(cls, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            mServices.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** AccountManager.addAccount: the account manager asks the app's authenticator and starts its intent. */
    private boolean serveAddAccount() {
        AccountManager manager = AccountManager.get(app);
        List<?> calls = ReflectionHelpers.getField(shadowOf(manager), "addAccountOptionsList");
        if (calls.size() <= mAddAccountCalls) {
            return false;
        }
        mAddAccountCalls = calls.size();
        final Bundle[] reply = new Bundle[1];
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service(AuthenticationService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        try {
            authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                public void onResult(Bundle value) {
                    reply[0] = value;
                }

                public void onRequestContinued() {
                }

                public void onError(int errorCode, String errorMessage) {
                    throw new IllegalStateException(errorCode + " " + errorMessage);
                }
            }, app.getString(R.string.account_type), null, null, new Bundle());
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
        if (reply[0] != null && reply[0].getParcelable(AccountManager.KEY_INTENT) != null) {
            Intent intent = reply[0].getParcelable(AccountManager.KEY_INTENT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        }
        return true;
    }

    /** ContentResolver.requestSync for contacts: the sync manager runs the app's sync adapter. */
    private boolean serveSyncs() {
        android.accounts.Account account = unique.packagename.contacts.auth.Authenticator.getAccount(app);
        if (account == null) {
            return false;
        }
        String key = account.name + "/" + ContactsContract.AUTHORITY;
        int requests = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true).syncRequests;
        Integer served = mSyncRequests.get(key);
        if (served == null ? requests == 0 : served >= requests) {
            return false;
        }
        mSyncRequests.put(key, requests);
        runContactsSync(account);
        return true;
    }

    /** Runs the contacts sync as Android's sync manager does, and waits for it to finish. */
    public SyncResult runContactsSync(android.accounts.Account account) {
        final SyncResult[] result = new SyncResult[1];
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service(ContactsSyncService.class).onBind(new Intent("android.content.SyncAdapter")));
        // the sync manager calls as the system, and the adapter runs syncs for no one else
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        try {
            adapter.startSync(new ISyncContext.Stub() {
                public void sendHeartbeat() {
                }

                public void onFinished(SyncResult syncResult) {
                    synchronized (result) {
                        result[0] = syncResult;
                        result.notifyAll();
                    }
                }
            }, ContactsContract.AUTHORITY, account, new Bundle());
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid());
        }
        long end = System.currentTimeMillis() + 30000;
        synchronized (result) {
            while (result[0] == null && System.currentTimeMillis() < end) {
                try {
                    result.wait(50);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    shadowMainLooper().idle();
                }
            }
        }
        return result[0];
    }

    private void record(Activity activity) {
        shadowMainLooper().idle();
        mScreens.add(describe(activity));
        mStarted.add(activity);
        String folder = System.getProperty("app.screenshots");
        if (folder != null) {
            View root = activity.getWindow().getDecorView();
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                    Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            new java.io.File(folder).mkdirs();
            String name = String.format("%02d-%s.png", mScreens.size(), activity.getClass().getSimpleName());
            try {
                java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(folder, name));
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The activity and the texts it shows. */
    public static String describe(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getName() + " " + texts;
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
