/*
 * Runs a search for an incoming search intent over the current set's downloaded HTML pages and
 * lists the matches. Each regular file in the set's html directory gets a search_result, which
 * parses it and scores it against the query. Files scoring above zero are kept, sorted highest
 * first, and their titles become the list rows. Tapping a row opens MainActivity with that page's
 * file name.
 */
package net.sollebex.www.openguidelines;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class search extends ListActivity {

    /**
     * Kept in the same order as the list rows, so a clicked position indexes straight into it.
     */
    ArrayList<search_result> results = new ArrayList<>();
    search_result tmp_result;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle(this.getTitle());

        Intent intent = this.getIntent();
        // Any other action leaves the list without an adapter.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            find_pages(query);

        }


    }

    private void find_pages(String query){
        // Built from the static MainActivity.set_ID, so that must already point at the wanted set;
        // an ID of 3 gives .../set_3/html/.
        String guide_dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+
                "/set_"+MainActivity.set_ID+"/html/";

        File directory = new File(guide_dir);
        if(!directory.isDirectory()){
            return;
        }

        for(File file_itt: directory.listFiles()){
            if(file_itt.isFile()) {
                this.tmp_result = new search_result(file_itt, query);
                this.tmp_result.parse_file();
                if(this.tmp_result.get_score()>0){
                   results.add(this.tmp_result);
                }
            }
        }
        // Highest score first
        Collections.sort(results, new Comparator<search_result>() {
            @Override
            public int compare(search_result lhs, search_result rhs) {
                // A positive result puts rhs first: scores 3 and 10 give 10 - 3 = 7, so the 10
                // comes first.
                return rhs.get_score() - lhs.get_score();
            }
        });

        String[] score_titles = new String[results.size()];
        for(int i = 0; i <results.size(); i++){
            score_titles[i] = results.get(i).get_title();
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, score_titles);
        setListAdapter(adapter);
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        String str_temp_file = this.results.get(position).get_filename();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("page", str_temp_file);
        this.startActivity(intent);
    }
}
