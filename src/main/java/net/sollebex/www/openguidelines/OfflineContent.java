/*
 * Builds an in-memory catalogue of the guideline sets already unpacked on the device. init_data
 * scans the app's external Downloads folder and hands each subfolder to check_dir, which accepts
 * only names of the form set_ plus four characters. check_dir reads that folder's __info.ini key =
 * value lines into an OfflineSet, renders its details text and files it in both ITEMS, in listing
 * order, and ITEM_MAP, by id. Nothing is cleared between calls, so calling init_data twice lists
 * every set twice.
 */
package net.sollebex.www.openguidelines;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class OfflineContent {

    /**
     * Both collections are filled only through addItem; a repeated id appends a second entry to
     * ITEMS but replaces the earlier one in ITEM_MAP.
     */
    public List<OfflineSet> ITEMS = new ArrayList<OfflineSet>();
    public Map<String, OfflineSet> ITEM_MAP = new HashMap<String, OfflineSet>();

    /**
     * Used only to locate the app's external files directory.
     */
    private Context activity_context;

    public OfflineContent(Context getting_context) {

        activity_context = getting_context;

        }

    /**
     * Returns false only when the Downloads folder does not exist yet; true means the folder was
     * scanned, even if it held no sets.
     */
    public boolean init_data(){

        return check_directory();

    }

    private boolean check_directory(){

        // Start listing directory (the one DownloadManager writes to; getExternalFilesDir
        // (DIRECTORY_DOWNLOADS) itself would create it)
        File directory_listing = new File(activity_context.getExternalFilesDir(null),
                Environment.DIRECTORY_DOWNLOADS);

        // Check if there are any items in the Download directory
        if(!directory_listing.isDirectory()){
            return false;
        }

        // Plain files, such as downloaded zips or the set list text, are passed over; only
        // subfolders are checked.
        File[] list = directory_listing.listFiles();

        // Go through all entries in directory_listing
        for (File file : list) {
            // Check whether entry is a directory or a file
            if (file.isDirectory()) {
                String current_folder = file.getAbsoluteFile().toString();
                // The result is ignored: a rejected folder is simply not listed.
                check_dir(current_folder);
            }
        }

        return true;
    }

    private boolean check_dir(String path){

        // Extract the leaf name of the directory
        String folder_name = path.substring(path.lastIndexOf("/")+1);

        // Check name length (also prohibits folder names starting with "set_" but continuing something after)
        if(folder_name.length() != 8){
            // Example: set_1000 has eight characters and yields the ID 1000, while set_12345 (nine
            // characters) or set_1 (five) is rejected here.
            return false;
        }
        // Check "set_" prefix in folder name
        if (!folder_name.substring(0,4).equals("set_")){
            return false;
        }
        // If accepted as set directory, create new set entry (the set ID)
        OfflineSet current_set = new OfflineSet(folder_name.substring(4));

        // Open to read __info.ini

        File info_file = new File(path + File.separator + "__info.ini");
        Scanner s;
        try {
            // One token per line; the trim calls below also strip a trailing carriage return, so
            // files with Windows line endings still match the keys.
            s = new Scanner(info_file).useDelimiter("\n");
            while(s.hasNext()) {
                String conf_pair = s.next();
                String[] conf_vals = conf_pair.split("=");
                // Sanity check: if string splitting was incorrect or something was left out in the .conf
                if (conf_vals.length < 2){
                    continue;
                }
                String conf_id = conf_vals[0].trim();
                String conf_value = conf_vals[1].trim();
                if (conf_id.equals("id")){
                    // An id line overrides the ID taken from the folder name, and that value
                    // becomes the ITEM_MAP key in addItem.
                    current_set.id = conf_value;
                }
                if (conf_id.equals("name")){
                    current_set.set_name = conf_value;
                }
                if (conf_id.equals("authors")){
                    current_set.authors = conf_value;
                }
                if (conf_id.equals("uploaded_by")){
                    current_set.uploaded_by = conf_value;
                }
                if (conf_id.equals("version")){
                    current_set.set_version = conf_value;
                }
                if (conf_id.equals("downloaded_on")){
                    current_set.downloaded_on = conf_value;
                }
                if (conf_id.equals("uploaded_on")){
                    current_set.uploaded_on = conf_value;
                }
                if (conf_id.equals("description")){
                    current_set.description = conf_value;
                }
            }
            s.close();

        } catch (IOException e) {
            // A missing __info.ini lands here as FileNotFoundException; the set is still added,
            // with its ID from the folder name and every text field null.
            e.printStackTrace();
        }

        // Fields that were never set stay null and render as the word null, for example "Name:
        // null".
        current_set.generate_strings();

        addItem(current_set);

        return true;
    }

    private void addItem(OfflineSet item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    public class OfflineSet {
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

        public OfflineSet(String id) {
            this.id = id;
        }
        /**
         * Lays out details as labelled lines, with a blank line after each of the two dates; the
         * content field is not part of it.
         */
        public void generate_strings(){
            String full_name = "Name: " + set_name + "\n";
            String full_authors = "Authors: " + authors + "\n";
            String full_uploader = "Uploaded by: " + uploaded_by + "\n";
            String full_version = "Version: " + set_version + "\n";
            String full_uploaded_date = "Uploaded on: " + uploaded_on + "\n\n";
            String full_installed_date = "Downloaded on: " + downloaded_on + "\n\n";
            String full_description = "Description: \n" + description + "\n";
            details = full_name + full_authors + full_uploader + full_version + full_uploaded_date + full_installed_date + full_description;
        }
        @Override
        public String toString() {
            // Returns null when __info.ini had no name line.
            return set_name;
        }
    }
}
