package net.sollebex.www.openguidelines;

import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A fragment representing a single open detail screen.
 * This fragment is either contained in a {@link openListActivity}
 * in two-pane mode (on tablets) or a {@link openDetailActivity}
 * on handsets.
 */
public class openDetailFragment extends Fragment {
    /**
     * These placeholders are overwritten in onCreate, so they only show if the arguments lack the
     * keys, in which case the value becomes null.
     */
    String title = "title test";
    String details = "details test";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the title
        title = getArguments().getString("title");
        details = getArguments().getString("details");

        // The collapsing toolbar only exists in the hosting activity's layout on handsets, so in
        // two-pane mode the lookup returns null and the title is skipped.
        CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) getActivity().findViewById(R.id.toolbar_layout);
        if (appBarLayout != null) {
            appBarLayout.setTitle(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.set_detail, container, false);

        // Show the open details
        ((TextView) rootView.findViewById(R.id.set_detail)).setText(details);

        return rootView;
    }
}
