package net.sollebex.www.openguidelines;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * An activity representing a list of openSets. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link openDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */

public class openListActivity extends AppCompatActivity {


    // Whether or not the activity is in two-pane mode, i.e. running on a tablet
    // device.
    private boolean mTwoPane;
    private OfflineContent OC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        // The layout chosen for the screen size decides the mode; the rest of the activity just
        // checks this flag.
        if (findViewById(R.id.open_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }

        //LoadOfflineSets
        OC = new OfflineContent(this);
        // The list is only filled when the offline sets load; on failure the RecyclerView is left
        // without an adapter.
        if (OC.init_data()) {
            Snackbar.make(findViewById(android.R.id.content), "Loaded sets", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            fill_list();
        } else {
            Snackbar.make(findViewById(android.R.id.content), "Error: Could not find offline content.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

    }

    private void fill_list() {
        View recyclerView = findViewById(R.id.open_list);
        setupRecyclerView((RecyclerView) recyclerView);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {

        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(OC.ITEMS));
    }

    /**
     * Inner (non-static) class so click handlers can read mTwoPane and use the activity's fragment
     * manager.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<OfflineContent.OfflineSet> mValues;

        public SimpleItemRecyclerViewAdapter(List<OfflineContent.OfflineSet> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.open_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The bound item is kept on the holder because the click listener reads it later,
            // after the holder may have been rebound to another position.
            holder.mItem = mValues.get(position);
            holder.mIdView.setText(mValues.get(position).id);
            holder.mContentView.setText(mValues.get(position).set_name);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Context context;

                    // In two-pane mode the detail is shown in place; handsets start a separate
                    // detail activity with the same title and details plus the "ID" its open
                    // button forwards.
                    if (mTwoPane) {
                        Bundle arguments = new Bundle();

                        arguments.putString("title", holder.mItem.set_name);
                        arguments.putString("details", holder.mItem.details);


                        openDetailFragment fragment = new openDetailFragment();
                        fragment.setArguments(arguments);
                        // Each click replaces the shown fragment in the container.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.open_detail_container, fragment)
                                .commit();


                    } else {
                        context = view.getContext();
                        Intent intent = new Intent(context, openDetailActivity.class);

                        intent.putExtra("ID", holder.mItem.id);
                        intent.putExtra("title", holder.mItem.set_name);
                        intent.putExtra("details", holder.mItem.details);

                        context.startActivity(intent);
                    }
                }
            });


        }




        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mIdView;
            public final TextView mContentView;
            public OfflineContent.OfflineSet mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mIdView = (TextView) view.findViewById(R.id.id);
                mContentView = (TextView) view.findViewById(R.id.content);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mContentView.getText() + "'";
            }
        }
    }
}
