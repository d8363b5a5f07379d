/*
 * Drives the main screen's article list under Robolectric and checks that each item and list
 * action changes both the stored items and the rows shown. setUp stores four items before the
 * activity is built, so the first list load already holds them. Each test waits for a module's
 * list with list(), acts through sheet() or menu(), and answers through confirm(), an AlertDialog
 * button or undo(). db() reloads an item from the database, while row() returns the adapter's own
 * object, so a test can also see whether the in-memory row was updated.
 */
package app.feed.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.TestSupport.idle;
import static app.TestSupport.titles;
import static app.TestSupport.waitUntil;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.feed.explorer.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.TestSupport;
import app.feed.core.ViewTypes.DisplayType;

/** Item actions from the long-press sheet, list actions from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {
    private ApplicationContext app;
    private MainActivity activity;
    private FeedItem old, mid, neu;

    @Before
    public void setUp() {
        app = TestSupport.app();
        old = add(0, "Old", 3, true, false);
        mid = add(0, "Mid", 2, true, true);
        neu = add(0, "New", 1, false, false);
        // The enclosure's 300 duration is what the played toggle works on: marking the item played
        // moves the stored position to 300, and unplaying moves it back to 0.
        neu.setEnclosureLink("/media/new.mp3");
        neu.setEnclosureDuration(300);
        // Cast belongs to the second feed and stays unread, so it is the item that the
        // module-limited actions must leave alone.
        for (FeedItem i : List.of(old, mid, neu, add(1, "Cast", 1, false, false)))
            app.db.insertFeedItem(i);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private FeedItem add(int feed, String title, int hoursAgo, boolean read, boolean star) {
        // The time counts back from a fixed instant in whole hours: hoursAgo 3 gives 1700000000000
        // - 10800000 = 1699989200000. The list shows these as New, Mid, Old, newest first.
        FeedItem i = TestSupport.item(app.db.getFeeds().get(feed), title, 1700000000000L - hoursAgo * 3600000L);
        i.setIsRead(read);
        i.setIsStar(star);
        return i;
    }

    private FeedItemListFragment list(long moduleId) {
        // More than one laid-out child means the rows are bound and their view holders can be
        // looked up. The module check keeps another module's list from matching during navigation.
        waitUntil(() -> activity.currentFragment instanceof FeedItemListFragment f
                && f.moduleId == moduleId && f.recyclerView.getChildCount() > 1);
        return (FeedItemListFragment) activity.currentFragment;
    }

    private static FeedItem row(FeedItemListFragment list, String title) {
        // Null adapter entries are skipped, and a missing title makes get() throw, which fails the
        // test.
        return list.adapter.getItems().stream().filter(i -> i != null && i.getTitle().equals(title)).findFirst().get();
    }

    private FeedItem db(FeedItem item) {
        // Returns null when the reload yields nothing, which the unsubscribe test uses to check
        // that an item was removed.
        return app.db.reloadFeedItems(List.of(item)).stream().findFirst().orElse(null);
    }

    private void sheet(FeedItemListFragment list, String title, int res) {
        int pos = list.adapter.getItems().indexOf(row(list, title));
        list.recyclerView.findViewHolderForAdapterPosition(pos).itemView.performLongClick();
        idle(50);
        // The entry is picked by its visible label inside the bottom sheet of the newest dialog,
        // so one helper serves every sheet action.
        TestSupport.text(ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet), activity.getString(res)).performClick();
    }

    private void menu(FeedItemListFragment list, int id) {
        // Calls the fragment's handler directly with the toolbar's menu item instead of clicking
        // it, then idles so the resulting dialog can show.
        list.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        idle(50);
    }

    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    private void undo() {
        int action = com.google.android.material.R.id.snackbar_action;
        waitUntil(() -> activity.findViewById(action) != null);
        activity.findViewById(action).performClick();
    }

    @Test
    public void sheetTogglesPlayedAndRead() {
        FeedItemListFragment list = list(1);
        FeedItem row = row(list, "New");
        sheet(list, "New", R.string.feeditem_toggle_played);
        // The test first waits on the stored position. The same row object must then be read and
        // carry 300, which shows the change reached the adapter without a reload.
        waitUntil(() -> Integer.valueOf(300).equals(db(neu).getEnclosureCurrentPosition()));
        assertTrue(db(neu).getIsRead() && row.getIsRead());
        assertEquals(Integer.valueOf(300), row.getEnclosureCurrentPosition());
        sheet(list, "New", R.string.feeditem_toggle_played);
        waitUntil(() -> Integer.valueOf(0).equals(db(neu).getEnclosureCurrentPosition()));
        assertFalse(db(neu).getIsRead() || row.getIsRead());

        sheet(list, "New", R.string.feeditem_toggle_read);
        waitUntil(() -> db(neu).getIsRead() && row.getIsRead());
        sheet(list, "New", R.string.feeditem_toggle_read);
        waitUntil(() -> !db(neu).getIsRead() && !row.getIsRead());
    }

    @Test
    public void deletingOneItemHidesItsRowUntilUndo() {
        FeedItemListFragment list = list(1);
        sheet(list, "Old", R.string.feeditem_delete);
        waitUntil(() -> titles(list).equals(List.of("New", "Mid")));
        assertTrue(db(old).getIsDeleted());
        undo();
        waitUntil(() -> titles(list).equals(List.of("New", "Mid", "Old")));
        assertFalse(db(old).getIsDeleted());
    }

    @Test
    public void markAllReadAfterConfirmMarksOnlyTheModule() {
        FeedItemListFragment list = list(1);
        menu(list, R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> app.db.getUnreadCount(1L) == 0
                && list.adapter.getItems().stream().allMatch(i -> i == null || i.getIsRead()));
        // Cast is in module 2 and must stay unread, so one unread item left there shows the action
        // was limited to module 1.
        assertEquals(1, app.db.getUnreadCount(2L));
    }

    @Test
    public void withNoActiveModuleTheAllListShowsAndMarksAllRead() {
        // With every module inactive, the activity is rebuilt so its start screen falls back to
        // the All list, which holds all four items of both modules.
        for (Module module : app.db.getModules())
            app.db.setModuleActive(module.getModuleId(), false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.currentFragment instanceof FeedItemListFragment f
                && f.displayType == DisplayType.All && titles(f).size() == 4);
        menu((FeedItemListFragment) activity.currentFragment, R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> app.db.getUnreadCount(1L) == 0 && app.db.getUnreadCount(2L) == 0);
    }

    @Test
    public void deleteAllReadKeepsStarredAndUnreadUntilUndo() {
        FeedItemListFragment list = list(1);
        menu(list, R.id.menu_deleteallread);
        confirm();
        // Old is read and unstarred, so it goes; Mid is read but starred, and New is unread, so
        // both stay.
        waitUntil(() -> titles(list).equals(List.of("New", "Mid")));
        assertTrue(db(old).getIsDeleted());
        assertFalse(db(mid).getIsDeleted() || db(neu).getIsDeleted());
        undo();
        waitUntil(() -> titles(list).equals(List.of("New", "Mid", "Old")));
        assertFalse(db(old).getIsDeleted());
    }

    @Test
    public void oldestFirstInTheSortDialogReordersTheRows() {
        FeedItemListFragment list = list(1);
        assertEquals(List.of("New", "Mid", "Old"), titles(list));
        menu(list, R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitUntil(() -> titles(list).equals(List.of("Old", "Mid", "New")));
    }

    @Test
    public void unsubscribeDropsTheModuleAndGoesBack() {
        list(1);
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(2).select();
        // Tab 2 shows the list of id 3. Going to New's channel from there opens module 1's list as
        // one back-stack entry.
        sheet(list(3), "New", R.string.feeditem_goto_channel);
        FeedItemListFragment list = list(1);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        menu(list, R.id.menu_unsubscribe);
        confirm();
        // After unsubscribing, the screen pops off the stack, module 1 and its items leave the
        // database, and only Cast is still stored.
        waitUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertTrue(app.db.getModules().stream().noneMatch(m -> m.getModuleId() == 1L));
        assertEquals(null, db(old));
        assertEquals(1, app.db.getAllFeedItems(50, 0).size());
    }
}
