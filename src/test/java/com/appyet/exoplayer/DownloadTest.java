/*
 * Robolectric tests that drive the app's media downloads through its UI. Before each test a local
 * file server is started, the app's server URL is pointed at it, and one feed item is inserted
 * into the feed whose module id is 2; only then is MainActivity built. Each test switches tabs
 * with open, finds the item's row with position, and reads the download state from the
 * ExoDownLoadManger tracker by the item's media URL. The first test downloads from the list and
 * checks the row's progress and the Downloads tab. The second steps the long-press sheet through
 * failed, running, stopped, completed and removed.
 */
package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.feed.explorer.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.TestSupport;
import app.feed.articles.FeedItemListFragment;
import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private WebServer server;
    private ApplicationContext app;
    private MainActivity activity;
    /**
     * The item most recently inserted; position matches rows by its id and state looks its
     * download up by its media URL.
     */
    private FeedItem item;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the next line reads back through port()
        // to build the server URL.
        server = WebServer.start(0, new File("stubs/data"));
        app = TestSupport.app();
        app.settings.setServerUrl("http://127.0.0.1:" + server.port());
        // The enclosure names episode1.mp3 under the served stubs/data folder.
        insert(app.settings.getServerUrl() + "/media/episode1.mp3");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The loop does not break, so the last feed with module id 2 wins. Without such a feed, item
     * keeps its earlier value and is re-linked and inserted again, or stays null on the first
     * call.
     */
    private void insert(String enclosureLink) {
        for (Feed feed : app.db.getFeeds())
            if (feed.getModuleId() == 2L)
                item = TestSupport.item(feed, enclosureLink, System.currentTimeMillis());
        item.setEnclosureLink(enclosureLink);
        app.db.insertFeedItem(item);
    }

    @After
    public void tearDown() {
        ExoDownLoadManger.getSingle().release();
        server.stop();
    }

    /** The system reports the active network as validated, which the DownloadManager waits for. */
    private void validateNetwork() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The shadow only stores the capabilities, so the loop below also calls each registered
        // callback with them to report the change.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
    }

    /** Selects the module's tab: Podcast (2) or Downloads (6). */
    private FeedItemListFragment open(long moduleId) {
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt((int) moduleId - 1).select();
        // Polls until the shown fragment is the list for this module and has an adapter, then lets
        // the UI settle for 100 ms.
        TestSupport.waitUntil(() -> activity.currentFragment instanceof FeedItemListFragment list
                && list.moduleId == moduleId && list.adapter != null);
        TestSupport.idle(100);
        return (FeedItemListFragment) activity.currentFragment;
    }

    /**
     * Null rows are skipped; -1 means the item is not in the list, which the tests use to check
     * removal from Downloads.
     */
    private int position(FeedItemListFragment list) {
        for (int i = 0; i < list.adapter.getItems().size(); i++) {
            FeedItem row = list.adapter.getItems().get(i);
            if (row != null && row.getFeedItemId().equals(item.getFeedItemId()))
                return i;
        }
        return -1;
    }

    /**
     * Gives -1 when the tracker knows no download for the item's media URL, for example after
     * removal.
     */
    private int state() {
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        return download == null ? -1 : download.state;
    }

    /** Long-presses the item's row and returns the sheet. */
    private View sheet(FeedItemListFragment list) {
        // The item's row must be laid out, or there is no view holder to long-press.
        list.recyclerView.findViewHolderForAdapterPosition(position(list)).itemView.performLongClick();
        TestSupport.idle(100);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Finds the sheet row showing that string; the tests treat null as the action not being
     * offered.
     */
    private static TextView row(View sheet, int title) {
        return TestSupport.text(sheet, sheet.getContext().getString(title));
    }

    @Test
    public void downloadCompletesListsItemAndPollShowsPercent() {
        validateNetwork();
        FeedItemListFragment list = open(2);
        int position = position(list);
        list.downloadItem(position);
        // The tracker reports completion first; the row's own DownloadState is awaited separately
        // before its percent is read.
        TestSupport.waitUntil(() -> state() == Download.STATE_COMPLETED);
        FeedItem row = list.adapter.getItem(position);
        TestSupport.waitUntil(() -> row.DownloadState == Download.STATE_COMPLETED);
        assertEquals(100f, row.PercentDownloaded, 0.01f);

        // The Downloads tab must then list the same item.
        FeedItemListFragment downloads = open(6);
        TestSupport.waitUntil(() -> position(downloads) >= 0);
    }

    @Test
    public void sheetResumesAFailedDownloadThenPausesResumesAndRemovesIt() throws Exception {
        // A media server that first has no file, then sends half of it and waits, so the download is seen running.
        CountDownLatch rest = new CountDownLatch(1);
        // While true, every request gets 404, so the first download fails.
        AtomicBoolean missing = new AtomicBoolean(true);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", ex -> {
            if (missing.get()) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // Announces 2000 bytes but sends only 1000 until rest is counted down or 10 seconds
            // pass, so the download stays running.
            ex.sendResponseHeaders(200, 2000);
            ex.getResponseBody().write(new byte[1000]);
            ex.getResponseBody().flush();
            try {
                rest.await(10, TimeUnit.SECONDS);
                ex.getResponseBody().write(new byte[1000]);
            } catch (InterruptedException | IOException e) {
                return;
            }
            ex.close();
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        // item now refers to this slow item, so state() and position() follow it rather than the
        // setUp item.
        insert("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3");
        validateNetwork();
        // No retries, so that the missing file fails the download at once.
        ExoDownLoadManger.getSingle().getDownloadManager().setMinRetryCount(0);
        row(sheet(open(2)), R.string.feeditem_download).performClick();
        TestSupport.waitUntil(() -> state() == Download.STATE_FAILED);
        FeedItemListFragment list = open(6);
        View sheet = sheet(list);
        // A failed download offers Resume but not Pause.
        assertNull(row(sheet, R.string.feeditem_pause));
        // From here the server sends the file, so Resume can run.
        missing.set(false);
        row(sheet, R.string.feeditem_resume).performClick();
        TestSupport.waitUntil(() -> state() == Download.STATE_DOWNLOADING);
        sheet = sheet(list);
        assertNull(row(sheet, R.string.feeditem_resume));
        row(sheet, R.string.feeditem_pause).performClick();
        TestSupport.waitUntil(() -> state() == Download.STATE_STOPPED);

        sheet = sheet(list);
        assertNull(row(sheet, R.string.feeditem_pause));
        // Released before Resume, so the resumed request receives all 2000 bytes and completes.
        rest.countDown();
        row(sheet, R.string.feeditem_resume).performClick();
        TestSupport.waitUntil(() -> state() == Download.STATE_COMPLETED);

        sheet = sheet(list);
        assertNull(row(sheet, R.string.feeditem_resume));
        row(sheet, R.string.feeditem_remove_download).performClick();
        TestSupport.waitUntil(() -> state() == -1);
        // Switching to Podcast first makes open(6) select the Downloads tab again instead of
        // finding it already selected.
        open(2);
        assertEquals(-1, position(open(6)));
        slow.stop(0);
    }
}
