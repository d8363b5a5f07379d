package app.feed.articles;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the last visible row comes within a few rows of the end; waits until
 * the list has grown before asking again.
 */
public abstract class PageScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int page;
    private int previousTotal;
    private boolean loading = true;

    public PageScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void reset() {
        page = 0;
        previousTotal = 0;
        loading = true;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (total < previousTotal) {
            previousTotal = total;
        }
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        if (!loading && total > 0 && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= total) {
            loading = true;
            page++;
            onLoadMore(page);
        }
    }
}
