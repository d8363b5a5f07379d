/*
 * Reads an Atom document: isRoot accepts only an Atom-namespace feed root. read fills the feed
 * title if it is empty and turns each entry into a FeedItem using FeedParser's shared helpers.
 */
package app.feed.io.parsers;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;

/**
 * Parses Atom (root feed): entries with their alternate and enclosure links.
 */
public class AtomParser extends FeedParser {
    public AtomParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isRoot(Node root) {
        return root.is(ATOM, "feed");
    }

    @Override
    protected void read(Node root, Feed feed, List<FeedItem> items) {
        setTitle(feed, root.text(ATOM, "title"));
        for (Node n : root.all(ATOM, "entry")) {
            // Summary wins over content and published over updated; the date is tried against the
            // ISO 8601 patterns in order.
            FeedItem item = newItem(n, ATOM, first(n.text(ATOM, "summary"), n.text(ATOM, "content")),
                    date(first(n.text(ATOM, "published"), n.text(ATOM, "updated")), ISO8601), n.text(ATOM, "id"));
            for (Node l : n.all(ATOM, "link")) {
                String rel = l.attr("rel");
                if ("enclosure".equals(rel)) {
                    item.setEnclosureLink(link(l.attr("href")));
                } else if ((rel == null || rel.equals("alternate")) && item.getLink() == null) {
                    item.setLink(link(l.attr("href")));
                }
            }
            // newItem's fallback to the link ran while link was still null, so an entry without an
            // id gets its guid from the link here instead.
            if (item.getGuid() == null)
                item.setGuid(item.getLink());
            // The iTunes duration is read in seconds; it stays null when the entry has none or it
            // does not parse.
            item.setEnclosureDuration(duration(n.text(ITUNES, "duration")));
            items.add(item);
        }
    }
}
