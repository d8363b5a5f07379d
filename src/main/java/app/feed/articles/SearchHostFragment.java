/*
 * Wraps a search article list. newInstance stores the query under "SearchTerm". Once the view
 * exists, the fragment puts a FeedItemListFragment into its own FrameLayout, passing DisplayType
 * "Search" and that term.
 */
package app.feed.articles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.feed.explorer.R;

/**
 * Hosts the search list for a query that arrived in a search intent.
 */
public class SearchHostFragment extends Fragment {

    public static SearchHostFragment newInstance(String query) {
        SearchHostFragment fragment = new SearchHostFragment();
        Bundle args = new Bundle();
        args.putString("SearchTerm", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.search_host_container);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A child restored after recreation is kept, so the query does not start a second list.
        if (getChildFragmentManager().findFragmentById(R.id.search_host_container) != null)
            return;
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        args.putString("SearchTerm", getArguments().getString("SearchTerm"));
        Fragment list = new FeedItemListFragment();
        list.setArguments(args);
        // replace rather than add clears anything else in the container.
        getChildFragmentManager().beginTransaction().replace(R.id.search_host_container, list).commit();
    }
}
