package net.sollebex.www.openguidelines;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * Shows the active set's HTML pages in a WebView and passes download-complete broadcasts on to the
 * list or detail screen that started the download.
 */
public class MainActivity extends AppCompatActivity {

    WebView main_webview;

    /**
     * Static, so it is shared by every MainActivity instance. onCreate replaces it with the saved
     * preference, and load_home changes it only when the new set's home page exists.
     */
    static String set_ID = "1000";
    File base_dir;

    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            DownloadManager downloadManager;
            // The value is -1 when the broadcast has no download id.
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // First check if download finished successfully

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(reference);
            downloadManager = (DownloadManager) getApplicationContext()
                    .getSystemService(DOWNLOAD_SERVICE);
            Cursor c = downloadManager.query(query);
            // If DownloadManager has no row for this id, the status check is skipped and the
            // broadcast is still routed below.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                int status = c.getInt(columnIndex);
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    // Download failed.
                    c.close();
                    return;
                }
            }
            c.close();

            // Check if message is coming from set list

            if(reference == SetListActivity.download_reference){

                // Each screen stores the id of its own request in a static field. An id that
                // matches neither field is ignored.
                Intent finished_SLdownload_intent = new Intent(MainActivity.this, SetListActivity.class);

                // "download_finished" makes the target screen process the finished file instead of
                // starting a new request. It queries DownloadManager itself with this reference.
                finished_SLdownload_intent.putExtra("action", "download_finished");
                finished_SLdownload_intent.putExtra("reference",reference);
                startActivity(finished_SLdownload_intent);

            // Check if message is coming from set detail

            } else if (reference == SetDetailActivity.download_reference) {

                Intent finished_SDdownload_intent = new Intent(MainActivity.this, SetDetailActivity.class);

                finished_SDdownload_intent.putExtra("action", "download_finished");
                finished_SDdownload_intent.putExtra("reference",reference);
                startActivity(finished_SDdownload_intent);

            }

        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

// -------------------------- INITIALIZE ---------------------------------

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main); //This activity class is bound to this layout file
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); // Custom toolbar widget found in the layout file
        setSupportActionBar(toolbar); // Toolbar is used in place of the Android action bar (top bar)
        // Sets are unpacked here as set_<ID>/html/..., and every page path below is built from
        // this folder.
        base_dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); // Where DownloadManager puts the sets

        // Start listening to downloads
        registerReceiver(downloadReceiver, filter);

// -------------------------- INITIALIZE ---------------------------------

        // Get last used set of guidelines
        SharedPreferences prefs = getSharedPreferences("guideline_prefs", MODE_PRIVATE);
        // "1000" is the fallback when no set has been opened yet.
        set_ID = prefs.getString("set_ID", "1000");

        // Fill content of main webview
        main_webview = (WebView) findViewById(R.id.main_webview);
        // With a WebViewClient set, links open inside this WebView rather than in an external
        // browser.
        main_webview.setWebViewClient(new WebViewClient());
        main_webview.getSettings().setSupportZoom(true); //enable zooming in WebView
        main_webview.getSettings().setBuiltInZoomControls(true); //add +/- controls

        // Check if main activity received message to load home or open specific file
        if(getIntent().hasExtra("page")){
            // "page" takes priority over "ID" and is resolved inside the current set's html
            // folder.
            String page_name = getIntent().getStringExtra("page");
            File active_page = new File(base_dir.getAbsolutePath() + "/set_"
                    + set_ID + "/html/" + page_name);
            main_webview.loadUrl("file://" + active_page);
        } else if (getIntent().hasExtra("ID")) {
            String load_id = getIntent().getStringExtra("ID");
            load_home(load_id);
        } else {
            load_home(set_ID);
        }

    }

    /**
     * Loads the given set's _chapters.htm and makes that set the active one. If the file is
     * missing, the bundled help page is shown and the active set and the saved preference stay as
     * they were.
     */
    public void load_home(String new_set_ID){

        File home_page = new File(base_dir.getAbsolutePath() + "/set_"
                + new_set_ID + "/html/_chapters.htm");

        // Check if a home page file has been downloaded and extracted already
        if (!home_page.isFile()){
            main_webview.loadUrl("file:///android_asset/help.htm");
        } else {
            // Load new home page
            main_webview.loadUrl("file://" + home_page);
            // Save new set ID as this is now the active set
            set_ID = new_set_ID;
            SharedPreferences.Editor editor = getSharedPreferences("guideline_prefs", MODE_PRIVATE).edit();
            editor.putString("set_ID", set_ID);
            // apply() writes the preference in the background, and set_ID above already holds the
            // new value.
            editor.apply();
        }
    }

    @Override
    protected void onDestroy() {
        // Stop listening to downloads
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through WebView history and leaves the activity only when there is
        // none.
        if(main_webview.canGoBack()) {
            main_webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The checks are independent, and every item also reaches the superclass call at the end.
        if (id == R.id.action_home) {
            load_home(set_ID);
        }

        if (id == R.id.action_search) {
            onSearchRequested();
        }

        if (id == R.id.action_open) {
            Intent openSetList = new Intent(this, openListActivity.class);
            startActivity(openSetList);
        }

        if (id == R.id.action_download) {
            Intent listSets = new Intent(this, SetListActivity.class);
            // "start_download" makes SetListActivity request the online set list.
            listSets.putExtra("action", "start_download");
            startActivity(listSets);
        }

        if (id == R.id.action_app_info){
            main_webview.loadUrl("file:///android_asset/app_info.htm");
        }

        if (id == R.id.action_help){
            main_webview.loadUrl("file:///android_asset/help.htm");
        }

        return super.onOptionsItemSelected(item);
    }
}
