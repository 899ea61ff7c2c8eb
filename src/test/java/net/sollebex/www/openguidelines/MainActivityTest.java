/*
 * Tests the main screen's web view: the page it opens at start, the menu items that switch pages,
 * and Back. Each check reads the WebView's current URL through page().
 */
package net.sollebex.www.openguidelines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    static final String HELP = "file:///android_asset/help.htm";
    static final String APP_INFO = "file:///android_asset/app_info.htm";

    @Test
    public void startsWithHelpWhenNoSetIsInstalled() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no set installed, the start page is the bundled help asset.
        assertEquals(HELP, page(main));
    }

    @Test
    public void menuLoadsAppInfoHelpAndHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_app_info);
        assertEquals(APP_INFO, page(main));
        shadowOf(main).clickMenuItem(R.id.action_help);
        assertEquals(HELP, page(main));
        shadowOf(main).clickMenuItem(R.id.action_home);
        // Home with no set installed falls back to help.
        assertEquals(HELP, page(main));

        installSampleSets();
        // After load_home, 1002 is the current set, so Home goes to its chapters page instead of
        // help.
        main.load_home("1002");
        shadowOf(main).clickMenuItem(R.id.action_help);
        shadowOf(main).clickMenuItem(R.id.action_home);
        assertEquals("file://" + downloads() + "/set_1002/html/_chapters.htm", page(main));
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's WebView keeps no history of its own: record each page as the engine would
        shadowOf(main.main_webview).pushEntryToHistory(page(main));
        shadowOf(main).clickMenuItem(R.id.action_app_info);
        shadowOf(main.main_webview).pushEntryToHistory(page(main));
        // The first Back steps from app info to help and keeps the activity open; the second, with
        // no history left, finishes it.
        main.onBackPressed();
        assertEquals(HELP, page(main));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
