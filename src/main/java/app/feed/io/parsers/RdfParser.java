/*
 * Reads an RSS 1.0 document into a feed title and a list of items, using helpers inherited from
 * FeedParser. isRoot decides whether this parser applies. read then takes the title from the
 * channel and builds one item for each item element, looking the items up under the root rather
 * than inside the channel.
 */
package app.feed.io.parsers;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;

/**
 * Parses RSS 1.0 (root rdf:RDF): items beside the channel, dated by dc:date.
 */
public class RdfParser extends FeedParser {
    public RdfParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected boolean isRoot(Node root) {
        return root.is(RDF, "RDF");
    }

    @Override
    protected void read(Node root, Feed feed, List<FeedItem> items) {
        // A missing channel only leaves the title unset. Items are still read, because they are
        // looked up under the root.
        Node channel = root.child(RSS1, "channel");
        if (channel != null)
            setTitle(feed, channel.text(RSS1, "title"));
        // The item id comes from the about attribute and the date from dc:date parsed as ISO 8601.
        // The description is the only body text tried.
        for (Node n : root.all(RSS1, "item"))
            items.add(newItem(n, RSS1, n.text(RSS1, "description"), date(n.text(DC, "date"), ISO8601), n.attr("about")));
    }
}
