/*
 * Tests the article list under Robolectric. Each test seeds articles into the database for a
 * module's feeds and launches MainActivity, then waits for a FeedItemListFragment to show rows.
 * The tests cover paging, layout switching, the empty view, the long-press sheet and toolbar
 * hiding. The app and activity fields are shared by the helpers, and every test sets activity
 * before using them.
 */
package app.feed.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.TestSupport;
import app.feed.articles.adapters.FeedItemAdapter;

@RunWith(RobolectricTestRunner.class)
public class ArticleListPartsTest {
    private ApplicationContext app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = TestSupport.app();
    }

    /**
     * Inserts count articles per feed of the module, titled "<feed title> story i", each 60000 ms
     * older than the one before, so story 0 is the newest.
     */
    private void add(long moduleId, int count) {
        for (Feed feed : app.db.getFeeds())
            if (feed.getModuleId() == moduleId)
                for (int i = 0; i < count; i++)
                    app.db.insertFeedItem(TestSupport.item(feed, feed.getTitle() + " story " + i, 1700000000000L - i * 60000L));
    }

    /**
     * More than two laid-out children means rows are shown, not only the views before them.
     */
    private FeedItemListFragment list() {
        TestSupport.waitUntil(() -> activity.currentFragment instanceof FeedItemListFragment
                && ((FeedItemListFragment) activity.currentFragment).recyclerView.getChildCount() > 2);
        return (FeedItemListFragment) activity.currentFragment;
    }

    /**
     * Tab index is moduleId - 1, so module 3 selects the third tab; module 1 relies on the first
     * tab shown at launch. The wait checks moduleId before list() looks for rows.
     */
    private FeedItemListFragment start(long moduleId, int count) {
        add(moduleId, count);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (moduleId != 1)
            ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt((int) moduleId - 1).select();
        TestSupport.waitUntil(() -> activity.currentFragment instanceof FeedItemListFragment
                && ((FeedItemListFragment) activity.currentFragment).moduleId == moduleId);
        return list();
    }

    private int spans(FeedItemListFragment list) {
        // Assumes a GridLayoutManager; the cast fails for any other manager.
        return ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount();
    }

    private String firstTitle(FeedItemListFragment list) {
        // Reads adapter position 1, the same position the layout test compares with
        // adapter.getItem(1).
        return ((TextView) list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_title)).getText().toString();
    }

    /**
     * Sends ACTION_DOWN, ten ACTION_MOVE events evenly spaced 10 ms apart and ACTION_UP at 120 ms,
     * all at x 100; 400 to 100 moves 30 px per step. Idling afterwards runs the posted callbacks.
     */
    private void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
        TestSupport.idle(50);
    }

    @Test
    public void scrollingToTheEndOfTheAllListLoadsTheNextPagesAndStops() {
        add(1, 120);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Replaces the module tab with a FeedItemListFragment built without arguments.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, new FeedItemListFragment(), MainActivity.CONTENT_TAG).commitNow();
        FeedItemListFragment list = list();
        // Each check scrolls far down again, so pages keep loading until endReached is set.
        TestSupport.waitUntil(() -> {
            list.recyclerView.scrollBy(0, 100000);
            return list.endReached;
        });
        Set<Long> ids = new HashSet<>();
        int rows = 0;
        // Null entries are skipped so that only articles are counted.
        for (FeedItem item : list.adapter.getItems())
            if (item != null) {
                rows++;
                ids.add(item.getFeedItemId());
            }
        assertEquals(120, rows);
        // As many distinct ids as rows means no page was loaded twice.
        assertEquals(120, ids.size());
        int count = list.adapter.getItemCount();
        // Once the end is reached, scrolling further must not add items.
        list.recyclerView.scrollBy(0, 100000);
        TestSupport.idle(300);
        assertEquals(count, list.adapter.getItemCount());
    }

    private void chooseLayout(int i) {
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        TestSupport.idle(50);
        // The layout dialog is looked up under the tag "exoVideoPlayerSpeedFragment", and row i is
        // clicked.
        SpeedDialogFragment dialog = (SpeedDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment");
        ((ListView) dialog.getView().findViewById(R.id.speed_dialog_list)).performItemClick(null, i, i);
        TestSupport.idle(50);
    }

    @Test
    public void everyLayoutChosenInTheDialogBuildsItsAdapterAndColumnsAndIsKeptForTheModule() {
        FeedItemListFragment list = start(1, 12);
        String[] layouts = activity.getResources().getStringArray(R.array.layout_values);
        // Expected span count for each entry of R.array.layout_values, by index; it must be as
        // long as that array.
        int[] columns = {3, 3, 2, 1, 1, 1, 2, 3, 1, 2, 3, 1};
        for (int i = 0; i < layouts.length; i++) {
            FeedItemAdapter before = list.adapter;
            chooseLayout(i);
            // Each choice must build a new adapter, even when the layout chosen is the one already
            // shown.
            assertNotSame(layouts[i], before, list.adapter);
            assertEquals(layouts[i], columns[i], spans(list));
            assertEquals(layouts[i], list.adapter.getItem(1).getTitle(), firstTitle(list));
            // The chosen layout must be saved on module 1 itself.
            assertEquals(layouts[i], app.db.getModule(1L).getLayout());
        }
    }

    @Test
    public void anEmptyListKeepsItsEmptyViewAfterALayoutSwitchAndAfterBackFromASearch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(3).select();
        TestSupport.waitUntil(() -> activity.currentFragment instanceof FeedItemListFragment
                && ((FeedItemListFragment) activity.currentFragment).moduleId == 4
                && activity.currentFragment.getView().findViewById(R.id.empty).isShown());
        FeedItemListFragment list = (FeedItemListFragment) activity.currentFragment;
        chooseLayout(0);
        assertTrue(list.getView().findViewById(R.id.empty).isShown());
        assertFalse(list.recyclerView.isShown());

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bridge", true);
        TestSupport.waitUntil(() -> activity.currentFragment != list);
        activity.onBackPressed();
        TestSupport.waitUntil(() -> activity.currentFragment == list && list.getView() != null);
        assertTrue(list.getView().findViewById(R.id.empty).isShown());
        assertFalse(list.recyclerView.isShown());
    }

    @Test
    public void itemSheetLeavesOutDownloadActionsAndForbiddenDelete() {
        FeedItemListFragment list = start(2, 3);
        // Module 2 with 3 articles; a long press on the first article opens the bottom-sheet
        // dialog.
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        TestSupport.idle(50);
        List<String> rows = TestSupport.texts(ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet))
                .stream().map(t -> t.getText().toString()).toList();
        // Exactly these two rows, in order, so download and delete entries must be absent.
        assertEquals(List.of("Star / unstar", "Mark read / unread"), rows);

        FeedItem item = list.adapter.getItem(1);
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet);
        ((ViewGroup) sheet.getChildAt(0)).getChildAt(0).performClick();
        // Waits on the item object because the star is set asynchronously.
        TestSupport.waitUntil(item::getIsStar);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("★", ((TextView) list.recyclerView.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.feeditem_star)).getText().toString());
        assertTrue(list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_star).isShown());
    }

    @Test
    public void scrollingUpHidesTheToolbarAndDownShowsIt() {
        // 30 articles make the list scrollable. A finger moving up raises the offset, which is
        // reported as UP and must hide the toolbar, and moving down must show it again.
        FeedItemListFragment list = start(1, 30);
        drag(list.recyclerView, 400, 100);
        assertTrue(list.recyclerView.computeVerticalScrollOffset() > 0);
        assertFalse(activity.isToolbarShown());
        drag(list.recyclerView, 100, 300);
        assertTrue(activity.isToolbarShown());
    }
}
