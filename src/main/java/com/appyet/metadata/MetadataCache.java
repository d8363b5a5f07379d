package com.appyet.metadata;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The database's feeds with their metadata entries (matched by guid), and FeedQuery lookups.
 */
public class MetadataCache {
    private final ApplicationContext appContext;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedMap = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> moduleFeeds = new Hashtable<>();

    public MetadataCache(ApplicationContext appContext) {
        this.appContext = appContext;
        feeds = appContext.db.getFeeds();
        for (Feed feed : feeds) {
            feedMap.put(feed.getFeedId(), feed);
            for (MetadataModuleFeed mf : appContext.metadata.MetadataModuleFeeds) {
                if (mf.Guid.equals(feed.getGuid())) {
                    moduleFeeds.put(feed.getFeedId(), mf);
                    break;
                }
            }
        }
    }

    /** Runs the condition that the metadata gives the FeedQuery module with the same guid. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        for (MetadataModule mm : appContext.metadata.MetadataModules) {
            if (!mm.Guid.equals(module.getGuid()))
                continue;
            for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                if (sql.ModuleId == mm.Id)
                    return appContext.db.queryFeedItems(sql.Query, limit, offset);
            }
        }
        return new ArrayList<>();
    }
}
