/*
 * Tests the online side: fetching the set list from the portal, showing a set's details,
 * downloading and installing a set's zip, cancelling, and failed or damaged downloads. Each
 * download is run by hand. The app queues a request, DownloadService.complete serves its URI from
 * the SetsPortal, writes the body and broadcasts completion. idle() then runs the app's receiver,
 * and follow() takes the activity it starts. Some tests swap in SetsPortal subclasses whose open()
 * returns a hand-made list or archive.
 */
package net.sollebex.www.openguidelines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.CollapsingToolbarLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.DownloadService;
import stubs.SetsPortal;

public class OnlineSetsTest extends AppTest {

    @Test
    public void fetchesAndListsTheOnlineSets() {
        // Recreated, as on rotation: only the new main screen takes the finished download
        SetListActivity list = fetchList(Robolectric.buildActivity(MainActivity.class).setup().recreate().get());
        assertEquals("[1001 Basic Life Support, 1002 Wound Care]", listed(list, R.id.set_list));
        // Nothing else was started, so the finished download was taken only once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void takesEmptyFieldsAndATrailingNewlineInTheSetList() {
        // Replacing the portal field before fetchList makes the list download read this subclass.
        portal = new SetsPortal(SAMPLE_SETS) {
            @Override
            public InputStream open(Uri uri) {
                // The first record has an empty authors field, the second an empty description,
                // and a newline follows the last <br/>.
                return new ByteArrayInputStream(("1001|Basic Life Support||ajansen|2.1||2026-03-14|CPR<br/>"
                        + "1002|Wound Care|C. Bakker|cbakker|1.0||2026-05-02|<br/>\n").getBytes());
            }
        };
        SetListActivity list = fetchList(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("[1001 Basic Life Support, 1002 Wound Care]", listed(list, R.id.set_list));
        tapItem(list, R.id.set_list, 0);
        // The details text travels to SetDetailActivity as the "details" extra, so the empty
        // authors field shows as "Authors: " followed by a newline.
        String details = follow(SetDetailActivity.class).getIntent().getStringExtra("details");
        assertTrue(details, details.startsWith("Name: Basic Life Support\nAuthors: \nUploaded by: ajansen\n"));
    }

    @Test
    public void showsTheDetailsOfATappedSet() {
        SetListActivity list = fetchList(Robolectric.buildActivity(MainActivity.class).setup().get());
        tapItem(list, R.id.set_list, 0);
        SetDetailActivity detail = follow(SetDetailActivity.class);
        CollapsingToolbarLayout bar = (CollapsingToolbarLayout) detail.findViewById(R.id.toolbar_layout);
        assertEquals("Basic Life Support", bar.getTitle().toString());
        String details = ((TextView) detail.findViewById(R.id.set_detail)).getText().toString();
        // The description text begins on the line after "Description: ".
        assertTrue(details, details.startsWith("Name: Basic Life Support\nAuthors: A. Jansen, B. de Vries\n"
                + "Uploaded by: ajansen\nVersion: 2.1\nUploaded on: 2026-03-14 10:20:00\n\nDescription: \nResuscitation"));
    }

    @Test
    public void downloadsInstallsAndOpensASet() throws Exception {
        SetListActivity list = fetchList(Robolectric.buildActivity(MainActivity.class).setup().get());
        tapItem(list, R.id.set_list, 0);
        SetDetailActivity detail = follow(SetDetailActivity.class);
        // The button queues the set's zip, and download_reference holds the request id passed to
        // complete().
        detail.findViewById(R.id.fab).performClick();
        DownloadService.complete(context, portal, SetDetailActivity.download_reference);
        idle();
        // The finished install starts SetDetailActivity again and then MainActivity, and follow()
        // takes them in that order.
        follow(SetDetailActivity.class);
        MainActivity main = follow(MainActivity.class);

        File set = new File(downloads(), "set_1001");
        assertEquals("file://" + set + "/html/_chapters.htm", page(main));
        // No new_set folder is left in the download folder once the install is done.
        assertFalse(new File(downloads(), "new_set").exists());
        String info = new String(Files.readAllBytes(new File(set, "__info.ini").toPath()));
        // The install writes downloaded_on into __info.ini as a yyyy-MM-dd HH:mm:ss timestamp.
        assertTrue(info, info.matches("(?s).*\ndownloaded_on = \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
        // The next start opens the installed set again
        assertEquals(page(main), page(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void backFromTheListCancelsTheRequest() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_download);
        SetListActivity list = follow(SetListActivity.class);
        DownloadService service = Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));
        // The Download menu queued exactly one request, and Back on the list removes it.
        assertEquals(1, service.getRequestCount());
        list.onBackPressed();
        assertEquals(0, service.getRequestCount());
        // Leaving the list returns to the main screen.
        follow(MainActivity.class);
    }

    /** Taps the download button of set id's details, with MainActivity listening for the download. */
    static void downloadSet(String id) {
        // This activity is built only so that a MainActivity exists to receive the completion
        // broadcast; the instance isn't kept.
        Robolectric.buildActivity(MainActivity.class).setup();
        SetDetailActivity detail = Robolectric.buildActivity(SetDetailActivity.class,
                new Intent().putExtra("ID", id).putExtra("action", "display")).setup().get();
        detail.findViewById(R.id.fab).performClick();
    }

    @Test
    public void aFailedDownloadIsIgnored() {
        // The portal throws FileNotFoundException for an unknown set, so complete() marks the
        // request STATUS_FAILED and the app starts nothing.
        downloadSet("9999"); // the portal has no such set
        DownloadService.complete(context, portal, SetDetailActivity.download_reference);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void installSkipsEntriesOutsideItsFolderAndReplacesTheOldSet() throws Exception {
        installSampleSets();
        // A broken archive leaves the installed set as it was
        downloadSet("1001");
        SetsPortal truncated = new SetsPortal(SAMPLE_SETS) {
            @Override
            public InputStream open(Uri uri) throws IOException {
                byte[] zip = super.open(uri).readAllBytes();
                String name = "html/_chapters.htm"; // the entry after __info.ini: cut in its data
                // ISO-8859-1 maps each byte to one char, so indexOf gives a byte offset. The
                // name's first occurrence is in the entry's local header, and the cut keeps 10
                // bytes of its data.
                int cut = new String(zip, StandardCharsets.ISO_8859_1).indexOf(name) + name.length() + 10;
                return new ByteArrayInputStream(zip, 0, cut);
            }
        };
        DownloadService.complete(context, truncated, SetDetailActivity.download_reference);
        idle();
        follow(SetDetailActivity.class);
        // The old set's adult.htm is still in place after the broken archive.
        assertTrue(new File(downloads(), "set_1001/html/adult.htm").isFile());
        assertFalse(new File(downloads(), "new_set").exists());

        downloadSet("1001");
        SetsPortal tampered = new SetsPortal(SAMPLE_SETS) {
            @Override
            public InputStream open(Uri uri) throws IOException {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    // The entry "../outside.htm" points one level above the set's folder.
                    for (String name : new String[] {"__info.ini", "html/_chapters.htm", "../outside.htm"}) {
                        zip.putNextEntry(new ZipEntry(name));
                        // Every entry, __info.ini included, gets the same text, so the archive
                        // still names set 1001.
                        zip.write("id = 1001\ndownloaded_on = never\n".getBytes());
                    }
                }
                return new ByteArrayInputStream(bytes.toByteArray());
            }
        };
        DownloadService.complete(context, tampered, SetDetailActivity.download_reference);
        idle();
        follow(SetDetailActivity.class);

        assertTrue(new File(downloads(), "set_1001/html/_chapters.htm").isFile());
        // The new archive replaces the whole set: adult.htm, which the new archive lacks, is gone
        // rather than kept.
        assertFalse(new File(downloads(), "set_1001/html/adult.htm").exists());
        // The entry outside the folder was not written.
        assertFalse(new File(downloads(), "outside.htm").exists());
    }
}
