/*
 * Base of the format parsers. parse resolves the feed's link against the configured server URL,
 * downloads the body and builds a tree of Node elements from it. The subclass's isRoot decides
 * whether the tree is its format, and read fills the feed's items. For feeds that already have an
 * id, a SHA-256 hex hash of the body is kept per link in syncManager.feedVersions, and an
 * unchanged hash returns NoChange without reading any items. Any exception on the way comes back
 * as Failed.
 */
package app.feed.io.parsers;

import android.text.TextUtils;
import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.util.ErrorLogger;

/**
 * Shared part of the feed parsers: fetches the feed document over HTTP, reads it into an element tree
 * and gives NoChange when a saved feed's document is the one seen last.
 */
public abstract class FeedParser {
    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String RSS1 = "http://purl.org/rss/1.0/";
    static final String DC = "http://purl.org/dc/elements/1.1/";
    static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    static final String MEDIA = "http://search.yahoo.com/mrss/";
    /**
     * Tried in order by date(); the first pattern that parses wins.
     */
    static final String[] RFC822 = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z"};
    /**
     * XXX accepts "Z" or "+hh:mm" offsets; a timestamp with milliseconds fails the first pattern
     * and is taken by the second.
     */
    static final String[] ISO8601 = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd"};

    protected final ApplicationContext appContext;
    /**
     * Set by each parse and read by link(), so links resolve against the URL of this parser's
     * latest fetch.
     */
    private URL base;

    protected FeedParser(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    protected abstract boolean isRoot(Node root);

    protected abstract void read(Node root, Feed feed, List<FeedItem> items);

    public ParseResult parse(Feed feed) {
        try {
            // A relative feed link resolves against the server URL, while an absolute one replaces
            // it.
            base = new URL(new URL(appContext.settings.getServerUrl()), feed.getLink());
            byte[] body;
            HttpURLConnection con = (HttpURLConnection) base.openConnection();
            try {
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);
                // Any non-2xx code counts as a failure: for example 304 / 100 is 3.
                if (con.getResponseCode() / 100 != 2)
                    return new ParseResult(ParseResult.ResultStatus.Failed, feed);
                try (InputStream in = con.getInputStream()) {
                    body = in.readAllBytes();
                }
            } finally {
                // disconnect runs on success, on a bad status and on a read error alike.
                con.disconnect();
            }
            Node root = Node.read(body);
            // root is null when the body has no elements.
            if (root == null || !isRoot(root))
                return new ParseResult(ParseResult.ResultStatus.Failed, feed);

            // A feed id of null or -1 marks an unsaved feed. Such feeds are always read in full,
            // and their hash is never recorded.
            boolean saved = feed.getFeedId() != null && feed.getFeedId() != -1;
            String hash = hash(body);
            Map<String, String> seen = appContext.syncManager.feedVersions;
            // Keyed by the feed's link, so two saved feeds sharing a link share one hash entry.
            if (saved && hash.equals(seen.get(feed.getLink())))
                return new ParseResult(ParseResult.ResultStatus.NoChange, feed);

            List<FeedItem> items = new ArrayList<>();
            read(root, feed, items);
            feed.setFeedItems(items);
            // The hash is stored only after read returns. A failure inside read leaves the old
            // hash, so the next sync reads the feed again.
            if (saved)
                seen.put(feed.getLink(), hash);
            return new ParseResult(ParseResult.ResultStatus.Success, feed);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new ParseResult(ParseResult.ResultStatus.Failed, feed);
        }
    }

    protected void setTitle(Feed feed, String title) {
        // A title the feed already has is kept, so a user-set title is not overwritten.
        if (TextUtils.isEmpty(feed.getTitle()))
            feed.setTitle(title);
    }

    protected FeedItem newItem(Node n, String ns, String description, Date date, String guid) {
        FeedItem item = new FeedItem();
        item.setTitle(n.text(ns, "title"));
        item.setLink(link(n.text(ns, "link")));
        item.setDescription(description);
        item.setPubDate(date);
        // An empty guid falls back to the item's link, which may itself be null.
        item.setGuid(TextUtils.isEmpty(guid) ? item.getLink() : guid);
        Node thumb = n.child(MEDIA, "thumbnail");
        if (thumb != null)
            item.setThumbnail(link(thumb.attr("url")));
        return item;
    }

    protected String link(String href) {
        if (TextUtils.isEmpty(href))
            return null;
        try {
            // Resolving against base turns "/post/1" into an absolute URL on the feed's host; a
            // malformed href is returned trimmed as it is.
            return new URL(base, href.trim()).toString();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return href.trim();
        }
    }

    static String first(String a, String b) {
        // An empty first value counts as missing, the same as null.
        return TextUtils.isEmpty(a) ? b : a;
    }

    static Date date(String s, String[] patterns) {
        if (s == null)
            return null;
        for (String p : patterns) {
            try {
                // Locale.US makes English day and month names parse whatever the device locale;
                // each failed pattern is logged before the next is tried.
                return new SimpleDateFormat(p, Locale.US).parse(s.trim());
            } catch (ParseException ex) {
                ErrorLogger.log(ex);
            }
        }
        // null when no pattern matches.
        return null;
    }

    static Integer duration(String s) {
        if (TextUtils.isEmpty(s))
            return null;
        try {
            int seconds = 0;
            for (String part : s.trim().split(":"))
                seconds = seconds * 60 + (int) Double.parseDouble(part);
            return seconds;
        } catch (NumberFormatException ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    private static String hash(byte[] body) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * One element of the document: namespace, local name, attributes by local name, text and children.
     */
    protected static final class Node {
        final String ns;
        final String name;
        final Map<String, String> attrs = new HashMap<>();
        final List<Node> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Node(String ns, String name) {
            // A missing namespace becomes "", so is() never compares against null.
            this.ns = ns == null ? "" : ns;
            this.name = name;
        }

        static Node read(byte[] body) throws Exception {
            XmlPullParser p = Xml.newPullParser();
            // With namespace processing, getNamespace returns the URI and getName the local name,
            // which is what is() compares with the constants.
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(new ByteArrayInputStream(body), null);
            Deque<Node> open = new ArrayDeque<>();
            Node root = null;
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    Node n = new Node(p.getNamespace(), p.getName());
                    for (int i = 0; i < p.getAttributeCount(); i++)
                        n.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
                    // The first start tag becomes the root; every later element is attached to the
                    // innermost open one.
                    if (open.isEmpty())
                        root = n;
                    else
                        open.peek().children.add(n);
                    open.push(n);
                } else if (e == XmlPullParser.END_TAG) {
                    open.pop();
                } else if (e == XmlPullParser.TEXT && !open.isEmpty()) {
                    // All text events of an element, including whitespace between its children,
                    // are appended; text() trims the result.
                    open.peek().text.append(p.getText());
                }
            }
            return root;
        }

        boolean is(String ns, String name) {
            return this.ns.equals(ns) && this.name.equals(name);
        }

        Node child(String ns, String name) {
            // Searches direct children only and returns the first match.
            for (Node c : children)
                if (c.is(ns, name))
                    return c;
            return null;
        }

        List<Node> all(String ns, String name) {
            List<Node> list = new ArrayList<>();
            for (Node c : children)
                if (c.is(ns, name))
                    list.add(c);
            return list;
        }

        String text(String ns, String name) {
            Node c = child(ns, name);
            // null means the child is missing, while "" means it exists but holds only whitespace
            // or nothing.
            return c == null ? null : c.text.toString().trim();
        }

        String attr(String name) {
            return attrs.get(name);
        }
    }
}
