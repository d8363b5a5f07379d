/*
 * Runs syncs one at a time on a single background thread. Each sync collects the ids of the
 * requested modules, walks every stored feed in them and lets syncFeed try the parsers until one
 * parses the feed. Parsed items then go through prepareFeedItems, which cleans each item, inserts
 * it and counts the inserts. The counter behind getSyncState covers both queued and running syncs.
 * When a sync stored at least one item and was asked to notify, the refresh broadcast is posted to
 * the main thread after the counter has already dropped.
 */
package com.appyet.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.util.ErrorLogger;
import app.feed.io.parsers.AtomParser;
import app.feed.io.parsers.FeedParser;
import app.feed.io.parsers.ParseResult;
import app.feed.io.parsers.RdfParser;
import app.feed.io.parsers.RssParser;

/**
 * Fetches the active feeds one sync at a time on a background thread, stores items not seen before
 * and broadcasts appContext.refreshAction when any were stored.
 */
public class SyncManager {
    /**
     * Captures the quoted src of an img tag in any letter case as group 1, so <IMG SRC='a.png'>
     * yields a.png; only the first match is used.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /** Content hash of the last document parsed per saved feed link, for NoChange. */
    public final Map<String, String> feedVersions = new ConcurrentHashMap<>();
    private final ApplicationContext appContext;
    /**
     * Syncs run one after another in the order requested, so two syncAll calls never fetch feeds
     * at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Incremented on the calling thread before queuing and decremented when the task ends, so it
     * counts queued plus running syncs and is 0 only when idle.
     */
    private final AtomicInteger pending = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public int getSyncState() {
        return pending.get();
    }

    public void syncAll(boolean notify) {
        // A null module id matches every module in sync().
        sync(null, notify);
    }

    public void syncModule(Long moduleId, boolean notify) {
        sync(moduleId, notify);
    }

    private void sync(Long moduleId, boolean notify) {
        // Counting before execute means a caller polling getSyncState right after this call
        // already sees a value above zero.
        pending.incrementAndGet();
        executor.execute(() -> {
            int stored = 0;
            try {
                // An unknown moduleId leaves this set empty, so no feed is fetched and nothing is
                // broadcast.
                Set<Long> moduleIds = new HashSet<>();
                for (Module module : appContext.db.getModules())
                    if (moduleId == null || moduleId.equals(module.getModuleId()))
                        moduleIds.add(module.getModuleId());
                for (Feed feed : appContext.db.getFeeds())
                    if (moduleIds.contains(feed.getModuleId()))
                        stored += syncFeed(feed);
            } catch (Exception ex) {
                // An exception stops the remaining feeds of this sync, but items stored before it
                // still count toward the broadcast below.
                ErrorLogger.log(ex);
            } finally {
                pending.decrementAndGet();
            }
            // Skipped when nothing new was stored or notify is false; the Handler makes
            // sendBroadcast run on the main thread.
            if (stored > 0 && notify)
                new Handler(Looper.getMainLooper()).post(() -> appContext.sendBroadcast(new Intent(appContext.refreshAction)));
        });
    }

    private int syncFeed(Feed feed) {
        // Types are tried in enum declaration order: RSS and ATOM get their own parsers and any
        // other type gets RdfParser. The first NoChange or Success ends the loop, any other status
        // tries the next type, and 0 is returned if none succeeds.
        for (Feed.FeedTypeEnum type : Feed.FeedTypeEnum.values()) {
            FeedParser parser = type == Feed.FeedTypeEnum.RSS ? new RssParser(appContext)
                    : type == Feed.FeedTypeEnum.ATOM ? new AtomParser(appContext) : new RdfParser(appContext);
            ParseResult result = parser.parse(feed);
            if (result.getStatus() == ParseResult.ResultStatus.NoChange)
                return 0;
            if (result.getStatus() == ParseResult.ResultStatus.Success) {
                // Gives each item this feed, because prepareFeedItems reads the feed back from the
                // item to resolve thumbnail URLs.
                for (FeedItem item : feed.getFeedItems())
                    item.setFeed(feed);
                return prepareFeedItems(feed.getFeedItems(), true);
            }
        }
        return 0;
    }

    /**
     * Normalizes the item in place. A null title becomes an empty string, and an empty guid falls
     * back to the link, then to the cleaned title, which may itself be empty.
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        if (item.getFeed() == null)
            item.setFeed(feed);
        String title = item.getTitle() == null ? "" : Html.fromHtml(item.getTitle(), Html.FROM_HTML_MODE_LEGACY).toString();
        // Html text is unescaped first, then whitespace is collapsed, so "A&amp;\n  B " becomes
        // "A& B".
        item.setTitle(title.replaceAll("\\s+", " ").trim());
        if (TextUtils.isEmpty(item.getThumbnail()) && item.getDescription() != null) {
            Matcher m = IMG.matcher(item.getDescription());
            if (m.find())
                item.setThumbnail(resolve(feed, m.group(1)));
        }
        // Items without a date are stamped with the time of preparation.
        if (item.getPubDate() == null)
            item.setPubDate(new Date());
        if (TextUtils.isEmpty(item.getGuid()))
            item.setGuid(TextUtils.isEmpty(item.getLink()) ? item.getTitle() : item.getLink());
    }

    /**
     * With save false this only prepares items and returns 0; with save true it counts only the
     * items for which insertFeedItem returned true.
     */
    public int prepareFeedItems(List<FeedItem> items, boolean save) {
        int stored = 0;
        for (FeedItem item : items) {
            prepareFeedItem(item.getFeed(), item);
            if (save && appContext.db.insertFeedItem(item))
                stored++;
        }
        return stored;
    }

    private String resolve(Feed feed, String src) {
        try {
            URL server = new URL(appContext.settings.getServerUrl());
            return new URL(feed == null || feed.getLink() == null ? server : new URL(server, feed.getLink()), src).toString();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return src;
        }
    }
}
