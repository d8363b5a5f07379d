package app.feed.model;

import java.util.List;

/**
 * A FeedGroup module's JsonData: the feeds whose items it lists.
 */
public class FeedGroupData {
    public List<Long> feedIds;
}
