/*
 * Reads an RSS 2.0 document into a feed title and a list of items, using helpers inherited from
 * FeedParser. read walks the items inside the channel and builds each one with newItem. It then
 * adds an enclosure link and an itunes duration before appending the item.
 */
package app.feed.io.parsers;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;

/**
 * Parses RSS 2.0 (root rss): items with enclosures and itunes:duration.
 */
public class RssParser extends FeedParser {
    public RssParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isRoot(Node root) {
        return root.is("", "rss");
    }

    @Override
    protected void read(Node root, Feed feed, List<FeedItem> items) {
        Node channel = root.child("", "channel");
        // Without a channel nothing at all is read, because the title and the items both sit
        // inside it.
        if (channel == null)
            return;
        setTitle(feed, channel.text("", "title"));
        for (Node n : channel.all("", "item")) {
            // first chooses the body from description and content:encoded. The date is pubDate in
            // RFC 822 form, and the guid becomes the item id.
            FeedItem item = newItem(n, "", first(n.text("", "description"), n.text(CONTENT, "encoded")),
                    date(n.text("", "pubDate"), RFC822), n.text("", "guid"));
            Node enclosure = n.child("", "enclosure");
            // The enclosure link is set only when an enclosure element exists. The duration is set
            // either way, from whatever duration() returns for the itunes:duration text.
            if (enclosure != null) {
                item.setEnclosureLink(link(enclosure.attr("url")));
            }
            item.setEnclosureDuration(duration(n.text(ITUNES, "duration")));
            items.add(item);
        }
    }
}
