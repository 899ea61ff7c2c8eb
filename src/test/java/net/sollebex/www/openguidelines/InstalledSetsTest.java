/*
 * Tests the offline side of the app: listing the sets installed in the app's download folder,
 * opening one on the main screen, searching its pages, and the two-pane layout on wide screens.
 * Most tests first copy the sample sets into that folder with installSampleSets. They then build
 * activities with Robolectric, take each activity the app starts with follow(), and read the
 * screen back through listed, snackbar and page.
 */
package net.sollebex.www.openguidelines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

public class InstalledSetsTest extends AppTest {

    @Test
    public void listsTheInstalledSetsFromTheirFolders() throws Exception {
        installSampleSets();
        // Without __info.ini this folder is still expected in the list, with its id from the
        // folder name and an empty name: the row reads "2000 ".
        new File(downloads(), "set_2000").mkdir(); // no __info.ini
        // Neither this folder nor images appears in the expected list below, unlike set_2000.
        new File(downloads(), "set_12345").mkdir();
        new File(downloads(), "images").mkdir();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_open);
        openListActivity open = follow(openListActivity.class);
        assertEquals("Loaded sets", snackbar(open));
        // listed() sorts the rows as strings, so this checks which sets are shown, not the order
        // the adapter keeps.
        assertEquals("[1001 Basic Life Support, 1002 Wound Care, 2000 ]", listed(open, R.id.open_list));
    }

    @Test
    public void saysSoWhenNothingWasEverDownloaded() {
        // Nothing was installed here, so the list is left with no adapter at all rather than an
        // empty one.
        openListActivity open = Robolectric.buildActivity(openListActivity.class).setup().get();
        assertEquals("Error: Could not find offline content.", snackbar(open));
        assertNull(((RecyclerView) open.findViewById(R.id.open_list)).getAdapter());
    }

    @Test
    public void opensAnInstalledSet() throws Exception {
        installSampleSets();
        openListActivity open = Robolectric.buildActivity(openListActivity.class).setup().get();
        tapItem(open, R.id.open_list, 0);
        openDetailActivity detail = follow(openDetailActivity.class);
        String title = ((CollapsingToolbarLayout) detail.findViewById(R.id.toolbar_layout)).getTitle().toString();
        String details = ((TextView) detail.findViewById(R.id.set_detail)).getText().toString();
        detail.findViewById(R.id.fab_open).performClick();
        MainActivity main = follow(MainActivity.class);
        // Row 0 may hold either sample set, so the expected id is taken from the title the details
        // screen shows.
        String id = title.equals("Wound Care") ? "1002" : "1001";
        // installSampleSets copies the files as they are, so the details show the stored
        // downloaded_on value.
        assertTrue(details, details.contains("\nDownloaded on: never\n"));
        assertEquals("file://" + downloads() + "/set_" + id + "/html/_chapters.htm", page(main));
        // A new MainActivity built later in the same test opens the same set's chapters page.
        assertEquals(page(main), page(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /**
     * Delivers the query the way the system's search box does: an ACTION_SEARCH intent carrying
     * the text in SearchManager.QUERY.
     */
    static search search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(search.class, intent).setup().get();
    }

    @Test
    public void searchesTheCurrentSetBestMatchFirst() throws Exception {
        installSampleSets();
        // The "ID" extra makes 1001 the current set, which decides the folder that search reads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ID", "1001")).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search); // the system's search box then starts search
        // The query is in capitals, so the hits depend on matching regardless of case.
        search results = search("COMPRESSIONS");
        ListAdapter titles = results.getListAdapter();
        // adult.htm: h2 + 2 texts = 7; child.htm: h3 + 1 text = 4; _chapters.htm is never searched
        assertEquals(2, titles.getCount());
        // Best score first: adult.htm scores 7 and child.htm scores 4, so adult comes before
        // paediatric.
        assertEquals("Adult resuscitation", titles.getItem(0));
        assertEquals("Paediatric resuscitation", titles.getItem(1));
        // Choosing the second title opens its page on the main screen.
        shadowOf(results.getListView()).performItemClick(1);
        assertEquals("file://" + downloads() + "/set_1001/html/child.htm", page(follow(MainActivity.class)));

        assertEquals(0, search("defibrillation").getListAdapter().getCount());

        // A page that isn't well-formed, with a tag after </html>: its search still ends
        File notes = new File(downloads(), "set_1001/html/notes.htm");
        // The trailing <p> after </html> makes the page malformed.
        Files.write(notes.toPath(), "<html><body><p>Compressions only</p></body></html><p>".getBytes());
        search_result result = new search_result(notes, "compressions");
        // A daemon thread cannot keep the JVM alive if the parse never ends; join waits at most 10
        // seconds, and isAlive then shows whether it finished.
        Thread parse = new Thread(result::parse_file);
        parse.setDaemon(true);
        parse.start();
        parse.join(10000);
        assertFalse(parse.isAlive());
        // One match in one paragraph's text scores 1, the per-text count used above.
        assertEquals(1, result.get_score());
    }

    @Test
    @Config(qualifiers = "w900dp")
    public void wideScreensShowTheDetailsBesideEitherList() throws Exception {
        installSampleSets();
        openListActivity open = Robolectric.buildActivity(openListActivity.class).setup().get();
        tapItem(open, R.id.open_list, 0);
        tapItem(open, R.id.open_list, 1); // the second tap's details take the place of the first's
        // The name is read from row 1 rather than assumed, because the installed list's order
        // isn't fixed.
        View row = ((RecyclerView) open.findViewById(R.id.open_list)).findViewHolderForAdapterPosition(1).itemView;
        String second = ((TextView) row.findViewById(R.id.content)).getText().toString();
        TextView details = (TextView) open.findViewById(R.id.open_detail_container).findViewById(R.id.set_detail);
        assertTrue(details.getText().toString().startsWith("Name: " + second + "\n"));

        SetListActivity online = fetchList(Robolectric.buildActivity(MainActivity.class).setup().get());
        tapItem(online, R.id.set_list, 0);
        tapItem(online, R.id.set_list, 1);
        details = (TextView) online.findViewById(R.id.set_detail_container).findViewById(R.id.set_detail);
        // Here row 1 is Wound Care, because the portal lists the sets in sorted folder order.
        assertTrue(details.getText().toString().startsWith("Name: Wound Care"));
        // In two-pane mode tapping a row starts no activity.
        assertNull(shadowOf(online).getNextStartedActivity());
    }
}
