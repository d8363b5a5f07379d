package com.appyet.metadata;

/**
 * The condition on the FeedItem table that selects a FeedQuery module's items.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
