/*
 * Checks the main screen's navigation using two stored articles per feed. It covers tabs with
 * their counts, search by query, by saved suggestion and by intent, going to an item's channel and
 * back, and the reader sheet. list() waits until the current FeedItemListFragment has the given
 * display type and module id and shows rows. Every step that changes the screen is followed by
 * such a wait before titles are compared.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.TestSupport.titles;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.feed.explorer.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.TestSupport;
import app.feed.articles.FeedItemListFragment;
import app.feed.articles.SearchHostFragment;
import app.feed.core.ViewTypes.DisplayType;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ApplicationContext app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TabLayout tabs;

    @Before
    public void setUp() {
        // Uses the Robolectric application directly; its db already holds the feeds that articles
        // are added to here.
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        for (Feed feed : app.db.getFeeds()) {
            // Feeds of module 1 get News articles and all other feeds get Podcast articles; News
            // starts 4 hours back and Podcast 2.
            String name = feed.getModuleId() == 1 ? "News" : "Podcast";
            int age = feed.getModuleId() == 1 ? 4 : 2;
            for (String title : new String[]{name + " bridge story", name + " weather story"}) {
                // age-- yields the current age and then lowers it. So News bridge is 4 hours old
                // and News weather 3, while Podcast bridge is 2 and Podcast weather 1. Shown
                // newest first, each list puts weather before bridge.
                FeedItem item = TestSupport.item(feed, title, System.currentTimeMillis() - age-- * 3600000L);
                item.setDescription("<p>Text of " + title + "</p>");
                // Only Podcast bridge story is starred, which gives the Starred tab its count of
                // 1.
                item.setIsStar(title.equals("Podcast bridge story"));
                app.db.insertFeedItem(item);
            }
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tabs = activity.findViewById(R.id.home_tab_pager_tab);
    }

    private FeedItemListFragment list(DisplayType type, long moduleId) {
        // More than one child means the rows are bound, and the type and module id keep an earlier
        // list from matching.
        TestSupport.waitUntil(() -> activity.currentFragment instanceof FeedItemListFragment
                && ((FeedItemListFragment) activity.currentFragment).displayType == type
                && ((FeedItemListFragment) activity.currentFragment).moduleId == moduleId
                && ((FeedItemListFragment) activity.currentFragment).recyclerView.getChildCount() > 1);
        return (FeedItemListFragment) activity.currentFragment;
    }

    private View row(FeedItemListFragment list, String title) {
        int i = list.adapter.getItems().indexOf(list.adapter.getItems().stream()
                .filter(item -> item != null && title.equals(item.getTitle())).findFirst().get());
        // Scrolling first makes sure the row is laid out before its view holder is looked up.
        list.recyclerView.scrollToPosition(i);
        TestSupport.idle(50);
        return list.recyclerView.findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void startScreenShowsATabPerActiveModuleAndTheFirstModulesArticles() {
        assertEquals(app.db.getModules().size(), tabs.getTabCount());
        // Both News articles are unread, so the label counts 2.
        assertEquals("News (2)", tabs.getTabAt(0).getText().toString());
        assertEquals("Starred (1)", tabs.getTabAt(3).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(List.of("News weather story", "News bridge story"), titles(list(DisplayType.Module, 1)));

        tabs.getTabAt(1).select();
        assertEquals(List.of("Podcast weather story", "Podcast bridge story"), titles(list(DisplayType.Module, 2)));
    }

    private SearchView searchView() {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    @Test
    public void submittingASearchListsMatchesAndSavesTheQueryAsASuggestionToTap() {
        list(DisplayType.Module, 1);
        searchView().setQuery("bridge", true);
        // Matches from both modules are listed newest first: Podcast's 2-hour-old story comes
        // ahead of the 4-hour-old News story. The tab frame stays hidden while the search shows.
        assertEquals(List.of("Podcast bridge story", "News bridge story"), titles(list(DisplayType.Search, 1)));
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());

        activity.onBackPressed();
        list(DisplayType.Module, 1);
        // No searchable info under Robolectric, so the saved suggestions are handed to the view here.
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.feed.explorer.suggestion.provider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[]{""}, null);
        SearchView searchView = searchView();
        searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, cursor,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        AutoCompleteTextView field = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Clicking the first suggestion runs the saved query again and gives the same two matches.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(List.of("Podcast bridge story", "News bridge story"), titles(list(DisplayType.Search, 1)));
    }

    @Test
    public void aSearchIntentOpensTheSearchInTheSearchHost() {
        list(DisplayType.Module, 1);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "weather"));
        // A search intent yields a Search list with module id 0, hosted inside a
        // SearchHostFragment.
        FeedItemListFragment list = list(DisplayType.Search, 0);
        assertTrue(list.getParentFragment() instanceof SearchHostFragment);
        assertEquals(List.of("Podcast weather story", "News weather story"), titles(list));
    }

    @Test
    public void goToChannelOpensTheItemsModuleAndBackReturnsToTheTabs() {
        list(DisplayType.Module, 1);
        tabs.getTabAt(2).select();
        // Tab 2 shows the FeedGroup list of id 3, which holds Podcast articles; going to the
        // channel of one opens module 2's list outside the tabs.
        row(list(DisplayType.FeedGroup, 3), "Podcast weather story").performLongClick();
        TestSupport.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.feeditem_goto_channel)).performClick();

        assertEquals(List.of("Podcast weather story", "Podcast bridge story"), titles(list(DisplayType.Module, 2)));
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());

        // Back returns to the same FeedGroup list, with the tabs shown again and tab 2 still
        // selected.
        activity.onBackPressed();
        list(DisplayType.FeedGroup, 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    @Test
    public void tappingAnArticleShowsItInTheReaderAndMarksItRead() {
        row(list(DisplayType.Module, 1), "News bridge story").performClick();
        TestSupport.idle(100);
        assertTrue(activity.isBottomSheetShown());
        assertEquals("News bridge story", ((TextView) activity.findViewById(R.id.reader_title)).getText().toString());
        // The description's paragraph tag is not part of the shown text.
        assertEquals("Text of News bridge story", ((TextView) activity.findViewById(R.id.reader_text)).getText().toString());
        // Reading one of the two News articles leaves 1 unread, and the tab label follows.
        assertEquals(1, app.db.getUnreadCount(1L));
        assertEquals("News (1)", tabs.getTabAt(0).getText().toString());

        activity.onBackPressed();
        // Back closes the reader sheet first.
        TestSupport.waitUntil(() -> !activity.isBottomSheetShown());
    }
}
