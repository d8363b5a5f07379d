package com.appyet.metadata;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The feeds and their metadata entries as the article list last loaded them, and FeedQuery lookups.
 */
public class MetadataCache {
    private final ApplicationContext appContext;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedMap = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> moduleFeeds = new Hashtable<>();

    public MetadataCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Runs the condition that the metadata gives the FeedQuery module with the same guid. */
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        String query = getQuery(module);
        return query == null ? new ArrayList<>() : appContext.db.queryFeedItems(query, limit, offset);
    }

    /** The condition on the article table that the metadata gives the module with the same guid, or null. */
    public String getQuery(Module module) {
        for (MetadataModule mm : appContext.metadata.MetadataModules) {
            if (!mm.Guid.equals(module.getGuid()))
                continue;
            for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                if (sql.ModuleId == mm.Id)
                    return sql.Query;
            }
        }
        return null;
    }
}
