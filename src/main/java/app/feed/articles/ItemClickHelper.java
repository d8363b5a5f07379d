/*
 * Gives each row a RecyclerView attaches its own click and long-click listeners. Each listener
 * maps the row back to its adapter position and forwards it to whichever helper listener is set at
 * tap time. The helper stores itself as a tag on the RecyclerView, and the constructor is private,
 * so addTo is the only way in and repeat calls return the same instance. Rows with no known
 * position or a negative view type are ignored.
 */
package app.feed.articles;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.feed.explorer.R;

/**
 * Hands taps and long presses on a RecyclerView's item rows (view type 0 or more) to listeners; one helper per
 * RecyclerView.
 */
public class ItemClickHelper implements RecyclerView.OnChildAttachStateChangeListener {
    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private ItemClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is what lets addTo find this instance again, so a second call does not register
        // a second attach listener.
        recyclerView.setTag(R.id.item_click_helper, this);
        recyclerView.addOnChildAttachStateChangeListener(this);
    }

    public static ItemClickHelper addTo(RecyclerView recyclerView) {
        ItemClickHelper helper = (ItemClickHelper) recyclerView.getTag(R.id.item_click_helper);
        return helper != null ? helper : new ItemClickHelper(recyclerView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    private int itemPosition(View v) {
        int position = recyclerView.getChildAdapterPosition(v);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // Gives -1 for a row with no adapter position (for example one being removed) and when no
        // adapter is set. It also gives -1 for negative view types, such as FeedItemAdapter's -2
        // leading slot and -1 ad placeholders.
        return position == RecyclerView.NO_POSITION || adapter == null || adapter.getItemViewType(position) < 0 ? -1 : position;
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        // Listeners are installed at every attach and read clickListener when tapped, so a
        // listener set after the rows appear still takes effect.
        view.setOnClickListener(v -> {
            int position = itemPosition(v);
            if (clickListener != null && position >= 0)
                clickListener.onItemClicked(recyclerView, position, v);
        });
        view.setOnLongClickListener(v -> {
            int position = itemPosition(v);
            // Returns false, leaving the long press unconsumed, when no listener is set or the row
            // is skipped.
            return longClickListener != null && position >= 0 && longClickListener.onItemLongClicked(recyclerView, position, v);
        });
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
