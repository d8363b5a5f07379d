package app.feed.io.parsers;

import com.appyet.data.Feed;

/**
 * What a parser gives back: the status and the feed with its parsed items.
 */
public class ParseResult {
    public enum ResultStatus {Success, Failed, NoChange}

    private final ResultStatus status;
    private final Feed feed;

    public ParseResult(ResultStatus status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
