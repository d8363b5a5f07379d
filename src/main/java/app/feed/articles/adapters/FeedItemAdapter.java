/*
 * Binds article rows from a list in which null entries are slots rather than articles.
 * getItemViewType maps a null at position 0 to -2, drawn as a zero-height spacer. A null anywhere
 * else maps to -1, inflated from the ad placeholder layout, and an article maps to 1, inflated
 * from layoutId into a RowHolder. The list is held by reference, so addItems and removeItem change
 * the caller's list in place and then send the matching range notifications. setActive controls
 * thumbnail loading and rebinds every row when the adapter becomes active again.
 */
package app.feed.articles.adapters;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.feed.explorer.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Article rows of one layout. Null entries are slots: the first is an empty leading slot (type -2), later ones ad
 * placeholders (type -1); items are type 1. No list means just the leading slot. While inactive (screen paused) rows load no thumbnails; on
 * reactivation all rows are bound again.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ApplicationContext appContext;
    private final int layoutId;
    private List<FeedItem> items;
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedMap,
                           Hashtable<Long, Module> moduleMap, int layoutId, int layoutId3Thumb, int spacing, boolean isGrid,
                           boolean showDivider, String layout, ImagePipeline imageLoader, int columns) {
        this.appContext = appContext;
        // A null list becomes a list holding a single null, the -2 leading slot, so getItemCount
        // is 1 rather than 0.
        this.items = items != null ? items : emptyList();
        this.layoutId = layoutId;
    }

    private static List<FeedItem> emptyList() {
        List<FeedItem> list = new ArrayList<>();
        list.add(null);
        return list;
    }

    public FeedItem getItem(int position) {
        // Both an out-of-range position and a slot position give null, so callers must check the
        // result.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items != null ? items : emptyList();
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // start is the old size. For example, 20 rows plus 10 more notifies positions 20 to 29 as
        // inserted.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void refreshItem(FeedItem item) {
        // indexOf relies on FeedItem.equals, and only the first match is refreshed; an item not in
        // the list is ignored.
        int position = items.indexOf(item);
        if (position >= 0)
            notifyItemChanged(position, item);
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setActive(boolean active) {
        // Only a change from inactive to active rebinds. Going inactive leaves the rows already on
        // screen as they are.
        boolean resumed = active && !this.active;
        this.active = active;
        if (resumed)
            notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) != null)
            return 1;
        // Position 0 is checked so that only a leading null becomes the spacer; a null later in
        // the list is an ad slot.
        return position == 0 ? -2 : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -2) {
            View spacer = new View(parent.getContext());
            // Zero height keeps the leading slot invisible while it still occupies position 0.
            spacer.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0));
            return new RecyclerView.ViewHolder(spacer) {
            };
        }
        int id = viewType == -1 ? R.layout.feeditem_ad_placeholder : layoutId;
        View view = LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass for the ad
        // placeholder.
        return viewType == -1 ? new RecyclerView.ViewHolder(view) {
        } : new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        // Slots carry no data. The holder check also skips an article that lands in a non-row
        // holder.
        if (item == null || !(holder instanceof RowHolder))
            return;
        RowHolder row = (RowHolder) holder;
        boolean dark = appContext.themeManager.isDarkTheme();

        row.title.setText(item.getTitle());
        // Unread articles are bold at full opacity; read ones use normal weight at 0.6 alpha.
        row.title.setTypeface(null, item.getIsRead() ? Typeface.NORMAL : Typeface.BOLD);
        row.title.setTextColor(ContextCompat.getColor(appContext, dark ? R.color.theme_dark_title : R.color.theme_light_title));
        row.title.setAlpha(item.getIsRead() ? 0.6f : 1f);

        String feedTitle = item.getFeed() != null ? item.getFeed().getTitle() : null;
        String date = item.getPubDate() != null ? DateFormat.getMediumDateFormat(appContext).format(item.getPubDate()) : null;
        // Feed title and date are joined by a middle dot when both exist. If only one exists it is
        // shown alone, and with neither the text is null.
        row.meta.setText(TextUtils.isEmpty(feedTitle) ? date : date == null ? feedTitle : feedTitle + " · " + date);
        row.meta.setTextColor(ContextCompat.getColor(appContext, dark ? R.color.theme_dark_footer : R.color.theme_light_footer));

        row.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        String[] states = appContext.getResources().getStringArray(R.array.download_states);
        // DownloadState indexes download_states; a negative or too-large state hides the label.
        // While downloading with a known percentage, 42.6 for example adds " 43%" after the state
        // name.
        if (item.DownloadState >= 0 && item.DownloadState < states.length) {
            String state = states[item.DownloadState];
            if (item.DownloadState == Download.STATE_DOWNLOADING && item.PercentDownloaded >= 0)
                state += " " + Math.round(item.PercentDownloaded) + "%";
            row.download.setText(state);
            row.download.setVisibility(View.VISIBLE);
        } else {
            row.download.setVisibility(View.GONE);
        }

        // While inactive no image request is made, so a recycled view keeps its previous image
        // until setActive(true) rebinds it.
        if (row.thumbnail != null && active)
            row.thumbnail.setImageURI(item.getThumbnail());
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView meta;
        final TextView star;
        final TextView download;
        final SimpleDraweeView thumbnail;

        RowHolder(View view) {
            super(view);
            // A layout without one of these ids gives null; only thumbnail is null-checked when
            // binding.
            title = view.findViewById(R.id.feeditem_title);
            meta = view.findViewById(R.id.feeditem_meta);
            star = view.findViewById(R.id.feeditem_star);
            download = view.findViewById(R.id.feeditem_download);
            thumbnail = view.findViewById(R.id.feeditem_thumbnail);
        }
    }
}
