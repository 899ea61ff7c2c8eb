/*
 * Shows one online set's details and installs that set on request. The button queues the set's zip
 * through DownloadManager and publishes the ID in download_reference; MainActivity's completion
 * receiver matches that ID and restarts this activity with action download_finished. That path
 * unzips into a staging folder, rewrites its __info.ini with the current download time, moves it
 * to set_<id> beside the zip, replacing an older copy, and sends MainActivity the ID to open. The
 * details fragment is built from the title and details extras only on a fresh start.
 */
package net.sollebex.www.openguidelines;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SetDetailActivity extends AppCompatActivity {

    /**
     * Starts as the ID extra; unzip_contents overwrites it with the id line of the new __info.ini,
     * and that value names the installed folder and is passed to MainActivity. The intent
     * MainActivity sends on completion carries no ID extra, so on that path the value comes only
     * from __info.ini.
     */
    String set_ID;
    private Context this_context;

    /**
     * Static so that MainActivity's receiver can compare broadcast IDs against it without holding
     * this activity; it keeps the last zip ID queued.
     */
    public static long download_reference;
    private DownloadManager downloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        set_ID = getIntent().getStringExtra("ID");

        this_context = SetDetailActivity.this;
        downloadManager = (DownloadManager) this_context.getSystemService(Context.DOWNLOAD_SERVICE);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Downloading set...", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                // Each tap queues another download and replaces the stored ID, so only the latest
                // download is routed back here.
                download_reference = download_zip();
            }
        });

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {

            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("title", getIntent().getStringExtra("title"));
            arguments.putString("details", getIntent().getStringExtra("details"));

            SetDetailFragment fragment = new SetDetailFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.set_detail_container, fragment)
                    .commit();
        }

        // Check if main activity reported that the zip download has finished

        String action = getIntent().getStringExtra("action");
        // The set list sends display and MainActivity sends download_finished; any other value
        // only shows the details.
        if(action.equals("download_finished")){
            finished_zip_download();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. Use NavUtils to
            // navigate up one level in the application structure.
            NavUtils.navigateUpTo(this, new Intent(this, SetListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private long download_zip()  {

        // Example: set_ID 1000 requests data/set_1000/upload.zip and saves it as
        // download_set_1000.zip in the app's external Downloads folder.
        String uri = "https://www.sets-portal.example/data/set_" + set_ID + "/upload.zip";

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));

        request.setTitle("Set " + set_ID);
        request.setDescription("downloading");
        request.allowScanningByMediaScanner();

        request.setDestinationInExternalFilesDir(this_context, Environment.DIRECTORY_DOWNLOADS, "download_set_" + set_ID + ".zip");

        return downloadManager.enqueue(request);
    }

    public void finished_zip_download(){

        // The ID that MainActivity attached when it routed the completion broadcast here.
        long received_reference = getIntent().getLongExtra("reference",0);

        View context_view = findViewById(android.R.id.content);
        Snackbar.make(context_view, "Finished downloading new set", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();


        // Runs on the main thread, so the screen waits until extraction and the file moves have
        // finished.
        unzip_contents(received_reference);

        // Back to Main Activity

        Intent return_main = new Intent(this, MainActivity.class);
        // Carries the id read from __info.ini; MainActivity loads that set's home page and makes
        // it the active set only if its html/_chapters.htm exists.
        return_main.putExtra("ID", set_ID);
        startActivity(return_main);

    }

    /**
     * Only acts when the download row exists and reports success; otherwise it just closes the
     * cursor.
     */
    private void unzip_contents(long reference_received){

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(reference_received);
        Cursor c = downloadManager.query(query);

        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

            int status = c.getInt(columnIndex);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // Successfully downloaded

                    // Unzip

                    String processFilePathName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).substring(7);
                    File localFile = new File(processFilePathName);

                    FileInputStream fis;
                    // The staging folder new_set sits next to the zip, so the installed set stays
                    // untouched until the final rename.
                    String unzip_folder = localFile.getParent() +  File.separator + "new_set";
                    try {
                        fis = new FileInputStream(processFilePathName);
                        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                        ZipEntry ze;

                        int count;
                        byte[] buffer = new byte[1024];
                        String file_name;

                        File subdir = new File(unzip_folder + File.separator + "html");
                        // The three standard subfolders exist before any entry is written, so
                        // files inside them can be opened even if the zip lists no folder entries.
                        subdir.mkdirs();
                        subdir = new File(unzip_folder + File.separator + "images");
                        subdir.mkdirs();
                        subdir = new File(unzip_folder + File.separator + "include");
                        subdir.mkdirs();

                        // Canonical form with a trailing separator: without the separator, a path
                        // such as .../new_setX would also pass the prefix test below.
                        String unzip_root = new File(unzip_folder).getCanonicalPath() + File.separator;

                        while ((ze = zis.getNextEntry()) != null) {

                            file_name = unzip_folder + File.separator + ze.getName();

                            // Skip entries that would end up outside the unzip folder
                            if (!new File(file_name).getCanonicalPath().startsWith(unzip_root)) {
                                continue;
                            }

                            if (ze.isDirectory()) {
                                File fmd = new File(file_name);
                                fmd.mkdirs();
                                continue;
                            }

                            // Copies the entry in 1024-byte chunks; read returns -1 at the end of
                            // the current entry, not at the end of the whole zip.
                            FileOutputStream fout = new FileOutputStream(file_name);

                            while ((count = zis.read(buffer)) != -1) {
                                fout.write(buffer, 0, count);
                            }

                            fout.close();
                            zis.closeEntry();
                        }

                        zis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Keep the installed set: drop what was unzipped and stop here
                        deleteRecursive(new File(unzip_folder));
                        // The cursor has to be closed here because this return skips the close at
                        // the end of the method; the zip file is left in place.
                        c.close();
                        return;
                    }

                    // Delete zip file and re-create &renew __info.ini file, and overwrite existing folder (or create one)

                    localFile.delete();

                    // Update __info.ini

                    StringBuilder fb = new StringBuilder();
                    // Current time formatted by the pattern yyyy-MM-dd HH:mm:ss, in the device's
                    // default time zone.
                    String downloaded_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

                    File edit_file = new File(unzip_folder, "__info.ini");
                    Scanner s;
                    try {
                        s = new Scanner(edit_file);
                        // Every line containing '=' is copied unchanged except downloaded_on,
                        // whose value is replaced; lines without '=' are dropped, and no
                        // downloaded_on line is added if the file had none.
                        while(s.hasNextLine()) {
                            String conf_pair = s.nextLine();
                            String[] conf_vals = conf_pair.split("=");
                            // Sanity check: if string splitting was incorrect or something was left out in the .conf
                            if (conf_vals.length < 2){
                                continue;
                            }
                            String conf_id = conf_vals[0].trim();

                            if (conf_id.equals("id")){
                                // Changes both the target folder name below and the ID sent back
                                // to MainActivity.
                                set_ID = conf_vals[1].trim();
                            }

                            if (conf_id.equals("downloaded_on")){
                                fb.append("downloaded_on = " + downloaded_date + "\n");
                            } else {
                                fb.append(conf_pair + "\n");
                            }
                        }
                        s.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // So what if failed to delete
                    edit_file.delete();

                    try {
                        // If __info.ini was missing, fb is empty and an empty file is created
                        // here.
                        edit_file.createNewFile();
                        FileWriter fw = new FileWriter(edit_file.getAbsoluteFile());
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write(fb.toString());
                        bw.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Rename unzipped folder to be new

                    File reload_dir = new File(unzip_folder);
                    // Example: id 1000 targets Download/set_1000, the folder naming that
                    // OfflineContent lists.
                    File main_dir = new File(localFile.getParent() +  File.separator + "set_" + set_ID);

                    // The set folder has to be a direct child of the download folder
                    boolean inDownloadDir;
                    try {
                        // Canonical paths resolve any .. in the id, so an id such as ../x fails
                        // the parent check and nothing is moved.
                        File main_parent = main_dir.getCanonicalFile().getParentFile();
                        inDownloadDir = main_parent != null
                                && main_parent.equals(new File(localFile.getParent()).getCanonicalFile());
                    } catch (IOException e) {
                        e.printStackTrace();
                        inDownloadDir = false;
                    }

                    if (inDownloadDir) {
                        boolean isPresent = main_dir.isDirectory();

                        if (isPresent){
                            // Main directory already exists, so remove all and replace with new one
                            deleteRecursive(main_dir);
                        }

                        // The old folder is removed first so the rename has a free target; if
                        // renameTo returns false, the files remain in new_set.
                        reload_dir.renameTo(main_dir);
                    }
            }

        }

        c.close();

    }

    /**
     * Depth-first: children are deleted before their folder, since File.delete removes only empty
     * directories.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

}
