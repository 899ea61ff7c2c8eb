package net.sollebex.www.openguidelines;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import stubs.DownloadService;
import stubs.SetsPortal;

/** What the tests share: the app run as the system runs it, with the sets portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final File SAMPLE_SETS = new File("stubs/sets");
    /**
     * Not final: a test may set another portal before fetchList, which reads this field.
     */
    SetsPortal portal = new SetsPortal(SAMPLE_SETS);
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // Robolectric keeps the app's statics from one test to the next; a new process would not
        MainActivity.set_ID = "1000";
        SetListActivity.download_reference = 0;
        SetDetailActivity.download_reference = 0;
    }

    /** Starts the activity that the app started last, as the system would, and checks its class. */
    static <T extends Activity> T follow(Class<T> expected) {
        // Takes the intent off the queue, so each start can be followed once; with none started it
        // is null and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Menu Download, and the set list that the portal sends back. */
    SetListActivity fetchList(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_download);
        SetListActivity requesting = follow(SetListActivity.class);
        assertEquals("Requesting online content", snackbar(requesting));
        // The finished list download makes the app start the list screen again, now with the sets.
        DownloadService.complete(context, portal, SetListActivity.download_reference);
        idle();
        return follow(SetListActivity.class);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapItem(Activity activity, int listId, int position) {
        // Rows are only found once laid out, hence the idle before; the one after runs what the
        // click posted.
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The list's rows as "id name", sorted. */
    static String listed(Activity activity, int listId) {
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // Every row must be laid out: a row off screen has no holder and fails.
        String[] rows = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows[i] = ((TextView) row.findViewById(R.id.id)).getText() + " "
                    + ((TextView) row.findViewById(R.id.content)).getText();
        }
        Arrays.sort(rows);
        return Arrays.toString(rows);
    }

    static String snackbar(Activity activity) {
        idle();
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    static String page(MainActivity main) {
        return main.main_webview.getUrl();
    }

    static File downloads() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Puts the sample sets in the download folder as if they had been installed. */
    static void installSampleSets() throws IOException {
        Path from = SAMPLE_SETS.toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // The walk gives each folder before its contents, so folders exist before copies;
            // Files.copy fails on an existing file, so call this once a test.
            for (Path file : (Iterable<Path>) files::iterator) {
                // The first entry is the folder itself, relativized to an empty path, so it
                // resolves to the download folder.
                Path to = downloads().toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to);
                }
            }
        }
    }
}
