/*
 * Launches the app the way a launcher does: it resolves the launcher activity from the package's
 * launch intent and builds that activity with Robolectric. It then prints the screen's class,
 * toolbar title, loaded page and menu titles.
 */
package net.sollebex.www.openguidelines;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, not a test: launches the app as a launcher would, under Robolectric, and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is taken from the launch intent's component, so the manifest's launcher entry
        // decides which activity is built.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Running the main looper lets posted work finish before the screen is read.
        shadowOf(activity.getMainLooper()).idle();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Screen: " + launcher.getSimpleName());
        System.out.println("Toolbar: " + toolbar.getTitle());
        // The cast requires the launcher to be MainActivity; the shadow WebView reports the last
        // URL it was asked to load.
        System.out.println("Page: " + shadowOf(((MainActivity) activity).main_webview).getLastLoadedUrl());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
    }
}
