/*
 * Serves stubs/data, with forum.json attached, over HTTP and points the server URL setting at it.
 * It then runs a full sync with notify on and waits until the sync state is 0. Finally it launches
 * MainActivity and prints the title, the tabs, the visible rows or the empty text, and saves the
 * rendered screen as a PNG.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.feed.explorer.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.ForumServer;
import stubs.WebServer;

/** The README's start command: runs the app under Robolectric against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which web.port() reads back.
        WebServer web = WebServer.start(0, new File("stubs/data"));
        ForumServer.attach(web, new File("stubs/data/forum.json"));
        ApplicationContext app = TestSupport.app();
        app.settings.setServerUrl("http://localhost:" + web.port());
        app.syncManager.syncAll(true);
        // waitUntil idles the main looper between checks, so the refresh broadcast posted after
        // the sync gets delivered; it fails after 10 s.
        TestSupport.waitUntil(() -> app.getSyncState() == 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives background loading and posted UI work 2000 ms to settle before any view is read.
        TestSupport.idle(2000);
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (shown)" : ""));
        }
        RecyclerView list = activity.findViewById(R.id.feeditem_recycler);
        TextView empty = activity.findViewById(R.id.empty);
        // Rows are printed only while the list is visible, otherwise the empty view's text.
        if (list != null && list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                for (TextView text : TestSupport.texts(list.getChildAt(i))) {
                    // Hidden and blank text views are skipped, and the rest are joined with " | ".
                    if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0) {
                        row.append(" | ").append(text.getText());
                    }
                }
                if (row.length() > 0) {
                    System.out.println("Row:" + row);
                }
            }
        } else if (empty != null) {
            System.out.println("Empty: " + empty.getText());
        }

        // The bitmap is sized to the decor view; GraphicsMode NATIVE makes draw render real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        web.stop();
    }
}
