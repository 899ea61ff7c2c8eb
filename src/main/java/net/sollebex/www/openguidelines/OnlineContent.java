/*
 * Fetches the catalogue of sets offered online and turns it into OnlineSet entries. init_data
 * queues a hidden DownloadManager download of the list into the app's external Downloads folder
 * and returns its ID. The caller must wait for the completion broadcast and pass that ID to
 * fill_list, which parses the file into ITEMS and ITEM_MAP and then deletes it. cancel_download
 * uses the stored ID to remove the request.
 */
package net.sollebex.www.openguidelines;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class OnlineContent {

    public List<OnlineSet> ITEMS = new ArrayList<OnlineSet>();
    public Map<String, OnlineSet> ITEM_MAP = new HashMap<String, OnlineSet>();

    private Context activity_context;
    /**
     * Static, so it outlives this object: it holds the last ID enqueued by any instance, and
     * cancel_download removes that one.
     */
    private static long reference_ID;
    private DownloadManager downloadManager;

    public OnlineContent(Context getting_context) {

        activity_context = getting_context;
        downloadManager = (DownloadManager) activity_context.getSystemService(Context.DOWNLOAD_SERVICE);

        }

    /**
     * Returns the DownloadManager ID, which is positive on success, or 0 when enqueueing threw
     * anything, so callers can test for a value above 0.
     */
    public long init_data() {

            try {
                reference_ID = DownloadData("https://www.sets-portal.example/request_sets.php");
            } catch (Exception e) {
                return 0;
            } catch (Throwable e) {
                return 0;
            } //Handling is returned by reference ID

            return reference_ID;

    }

    private long DownloadData(String uri)  {

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));

        request.allowScanningByMediaScanner();
        // No notification is shown; completion is seen only through the ACTION_DOWNLOAD_COMPLETE
        // broadcast.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // Fixed file name; fill_list deletes the file once it has been parsed.
        request.setDestinationInExternalFilesDir(activity_context, Environment.DIRECTORY_DOWNLOADS, "guideline_sets.txt");

        return downloadManager.enqueue(request);
    }

    /**
     * Does nothing unless the download with this ID exists and succeeded; parsed entries are
     * appended to whatever ITEMS already holds.
     */
    public void fill_list(long reference_received){

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(reference_received);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

            int status = c.getInt(columnIndex);
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // Successfully downloaded, parse the set list and remove it from Downloads
            String processFilePathName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).substring(7);
            File localFile = new File(processFilePathName);

                    Scanner s;
                    try {
                        // Records are separated by <br/> plus any whitespace after it, so a list
                        // with a line break after each <br/> still splits cleanly.
                        s = new Scanner(localFile).useDelimiter("<br/>\\s*");

                        while(s.hasNext()) {
                            String next_line = s.next();

                            // Fields may be empty; split keeps them in place
                            String[] p = next_line.split("\\|", -1);

                            // Field order is
                            // id|name|authors|uploaded_by|version|downloaded_on|uploaded_on|description;
                            // for example 1000|Cardio|A, B|ed|2|||Text gives eight fields, two of
                            // them empty.
                            String current_ID = p[0];
                            OnlineSet current_set = new OnlineSet(current_ID);
                            current_set.set_name = p[1];
                            current_set.authors = p[2];
                            current_set.uploaded_by = p[3];
                            current_set.set_version = p[4];
                            current_set.downloaded_on = p[5];
                            current_set.uploaded_on = p[6];
                            current_set.description = p[7];
                            current_set.generate_strings();
                            addItem(current_set);

                        }
                        s.close();

                    } catch (IOException e) {
                        // After a read error the list keeps the records parsed before it, and the
                        // file is still deleted below.
                        e.printStackTrace();
                    }

            // So what if failed to delete
            localFile.delete();
            }
        }

        c.close();
    }

    public void cancel_download(){
        // 0 means init_data failed or nothing has been queued yet, so there is nothing to remove.
        if(reference_ID > 0){
            downloadManager.remove(reference_ID);
        }
    }

    private void addItem(OnlineSet item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    public class OnlineSet {
        public String id;
        public String downloaded_on;
        public String set_name;
        public String authors;
        public String uploaded_by;
        public String set_version;
        public String uploaded_on;
        public String description;
        public String content;
        public String details;

        public OnlineSet(String id) {
            this.id = id;
        }
        /**
         * Unlike the offline variant, this text leaves out downloaded_on.
         */
        public void generate_strings(){
            String full_name = "Name: " + set_name + "\n";
            String full_authors = "Authors: " + authors + "\n";
            String full_uploader = "Uploaded by: " + uploaded_by + "\n";
            String full_version = "Version: " + set_version + "\n";
            String full_uploaded_date = "Uploaded on: " + uploaded_on + "\n\n";
            String full_description = "Description: \n" + description + "\n";
            details = full_name + full_authors + full_uploader + full_version + full_uploaded_date + full_description;
        }
        @Override
        public String toString() {
            return set_name;
        }
    }
}
