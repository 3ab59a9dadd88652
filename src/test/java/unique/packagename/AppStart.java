package unique.packagename;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unique.packagename.registration.WelcomeActivity;

/**
 * The start (README): runs the app from its launcher as Android starts it, with the stubs/ web API
 * server on loopback, and prints each screen it reaches; with -Dapp.screenshots=DIR it also writes a
 * PNG of each. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() {
        AppHost host = new AppHost();
        System.out.println("web API server: " + AppHost.server().getBaseUrl());
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()));
        host.waitFor(WelcomeActivity.class, 10000);
        for (String screen : host.screens()) {
            System.out.println("screen: " + screen);
        }
    }
}
