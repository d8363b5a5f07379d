package app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import app.feed.articles.FeedItemListFragment;

/** Lets background tasks run while the paused main looper is idled; builds articles and reads what lists and views show. */
public final class TestSupport {
    private TestSupport() {
    }

    /** An article of the feed with the title as its guid, not stored yet. */
    public static FeedItem item(Feed feed, String title, long pubDate) {
        FeedItem item = new FeedItem();
        item.setFeed(feed);
        item.setGuid(title);
        item.setTitle(title);
        item.setPubDate(new Date(pubDate));
        return item;
    }

    /** The titles of the list's articles, ad slots left out. */
    public static List<String> titles(FeedItemListFragment list) {
        return list.adapter == null || list.adapter.getItems() == null ? List.of()
                : list.adapter.getItems().stream().filter(Objects::nonNull).map(FeedItem::getTitle).toList();
    }

    /** Every text view under the view, in drawing order. */
    public static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView)
            found.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    /** The first text view under the view that shows the text, or null. */
    public static TextView text(View view, String text) {
        return texts(view).stream().filter(t -> text.contentEquals(t.getText())).findFirst().orElse(null);
    }

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
