/*
 * Seeds four articles, then checks through the live list which rows the hide-read option and the
 * Starred tab's module select.
 */
package com.appyet.data;

import static app.TestSupport.titles;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.feed.explorer.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import app.TestSupport;
import app.feed.articles.FeedItemListFragment;

/** The list rules of the data layer that no other test covers: hide read, and a FeedQuery module's condition. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private MainActivity activity;

    @Before
    public void seed() {
        ApplicationContext app = TestSupport.app();
        Feed news = app.db.getFeeds().get(0);
        // The third argument sets the order: Alpha 3000, Charlie 2000 and Bravo 1000 show in that
        // order, highest first.
        FeedItem charlie = TestSupport.item(news, "Charlie", 2000);
        charlie.setIsRead(true);
        FeedItem delta = TestSupport.item(app.db.getFeeds().get(1), "Delta", 4000);
        // Delta is in the second feed and is the only starred item, so it alone is expected in the
        // Starred tab.
        delta.setIsStar(true);
        for (FeedItem item : List.of(TestSupport.item(news, "Alpha", 3000), TestSupport.item(news, "Bravo", 1000), charlie, delta))
            app.db.insertFeedItem(item);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private FeedItemListFragment list(long moduleId, List<String> titles) {
        // Waiting on the exact title list doubles as the check on order and content.
        TestSupport.waitUntil(() -> activity.currentFragment instanceof FeedItemListFragment list
                && list.moduleId == moduleId && titles(list).equals(titles));
        return (FeedItemListFragment) activity.currentFragment;
    }

    @Test
    public void newsTabShowsItsRowsAndHidesRead() {
        FeedItemListFragment list = list(1, List.of("Alpha", "Charlie", "Bravo"));
        // A RoboMenuItem carrying only the id is enough for the handler, which drops Charlie
        // because it is read.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        list(1, List.of("Alpha", "Bravo"));
    }

    @Test
    public void starredTabListsWhatItsMetadataConditionSelects() {
        list(1, List.of("Alpha", "Charlie", "Bravo"));
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(3).select();
        list(4, List.of("Delta"));
    }
}
