package net.sollebex.www.openguidelines;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A fragment representing a single Set detail screen.
 * This fragment is either contained in a {@link SetListActivity}
 * in two-pane mode (on tablets) or a {@link SetDetailActivity}
 * on handsets.
 */
public class SetDetailFragment extends Fragment {

    /**
     * Placeholders only. onCreate overwrites both from the arguments, which callers must always
     * set.
     */
    String title = "title test";
    String details = "details test";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getArguments().getString("title");
        details = getArguments().getString("details");

        Activity activity = this.getActivity();
        // toolbar_layout belongs to the hosting activity. When it is absent, as in the two-pane
        // list, the title is not set.
        CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
        if (appBarLayout != null) {
            appBarLayout.setTitle(title);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.set_detail, container, false);

        // Show the list item details contents as text in a TextView.

        TextView details_box = ((TextView) rootView.findViewById(R.id.set_detail));

        // details is the multi-line text built by generate_strings.
        details_box.setText(details);

        return rootView;
    }
}
