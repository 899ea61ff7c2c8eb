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
 * An activity representing a list of Sets. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link SetDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
public class SetListActivity extends AppCompatActivity {

    /**
     * True only when the layout contains the detail container, i.e. the large-screen layout.
     */
    private boolean mTwoPane;
    private OnlineContent OC;

    /**
     * Static, so MainActivity's receiver can recognise the finished list download and reopen this
     * screen with it.
     */
    public static long download_reference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if the activity was started from Main to prepare list of sets
        String action_from_main = getIntent().getStringExtra("action");
        // The "action" extra must be present: "start_download" from the menu or
        // "download_finished" from the receiver.
        OC = new OnlineContent(this);

        setContentView(R.layout.activity_set_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        if (findViewById(R.id.set_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }

        // Populate the set list with online set information

        // A recreated activity (e.g. after rotation) has requested the content already
        if (action_from_main.equals("start_download") && savedInstanceState == null) {

            long reference_received;

            // Returns 0 on failure. The list is filled only later, when MainActivity relays the
            // completion and this screen is started with "download_finished".
            reference_received = OC.init_data();

            if (reference_received > 0) {
                View context_view = findViewById(android.R.id.content);
                Snackbar.make(context_view, "Requesting online content", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                download_reference = reference_received;
            } else {
                View context_view = findViewById(android.R.id.content);
                Snackbar.make(context_view, "Error: Could not request online content.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        } else if (action_from_main.equals("download_finished")) {
            // If the reference is missing, the value is 0. Then no row is found and the list stays
            // empty.
            long reference_received = getIntent().getLongExtra("reference",0);

            // Parses the file into OC.ITEMS first. The adapter uses that same list.
            OC.fill_list(reference_received);
            fill_list();
        }


    }

    @Override
    public void onBackPressed() {
        // Clearing the static reference stops a late completion from being routed back to this
        // screen.
        OC.cancel_download();
        download_reference = 0;
        // Back to Main Activity
        Intent return_main = new Intent(this, MainActivity.class);
        // Return to the MainActivity below and finish this one, instead of starting a new one on top
        return_main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(return_main);
    }

    private void fill_list(){

        View recyclerView = findViewById(R.id.set_list);
        setupRecyclerView((RecyclerView) recyclerView);

    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(OC.ITEMS));
    }

    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<OnlineContent.OnlineSet> mValues;

        public SimpleItemRecyclerViewAdapter(List<OnlineContent.OnlineSet> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.set_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.mItem = mValues.get(position);
            holder.mIdView.setText(mValues.get(position).id);
            holder.mContentView.setText(mValues.get(position).set_name);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In two-pane mode the detail fragment is swapped in place. On handsets
                    // SetDetailActivity opens with "display", so it skips the finished-download
                    // path.
                    if (mTwoPane) {
                        Bundle arguments = new Bundle();
                        arguments.putString("title", holder.mItem.set_name);
                        arguments.putString("details", holder.mItem.details);
                        SetDetailFragment fragment = new SetDetailFragment();
                        fragment.setArguments(arguments);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.set_detail_container, fragment)
                                .commit();
                    } else {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, SetDetailActivity.class);

                        intent.putExtra("ID", holder.mItem.id);
                        intent.putExtra("title", holder.mItem.set_name);
                        intent.putExtra("details", holder.mItem.details);
                        intent.putExtra("action", "display");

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
            public OnlineContent.OnlineSet mItem;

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
