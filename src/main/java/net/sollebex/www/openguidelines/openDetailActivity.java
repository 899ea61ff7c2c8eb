package net.sollebex.www.openguidelines;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

/**
 * An activity representing a single open detail screen. This
 * activity is only used narrow width devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link openListActivity}.
 */
public class openDetailActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab_open = (FloatingActionButton) findViewById(R.id.fab_open);
        fab_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Opening set...", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();


                // MainActivity gets the same "ID" extra this activity was started with, so a list
                // item must pass "ID" for the button to open the right set.
                Intent intent = new Intent(openDetailActivity.this, MainActivity.class);
                intent.putExtra("ID", getIntent().getStringExtra("ID"));
                startActivity(intent);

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
            // Only "title" and "details" reach the fragment; "ID" stays on the intent for the open
            // button.
            arguments.putString("title",
                    getIntent().getStringExtra("title"));

            arguments.putString("details",
                    getIntent().getStringExtra("details"));

            // The fragment reads its text in onCreate, so its arguments must be set before the
            // transaction commits.
            openDetailFragment fragment = new openDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.open_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // navigateUpTo returns to the list activity rather than starting a second copy of it
            // on top of the stack.
            NavUtils.navigateUpTo(this, new Intent(this, openListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
