package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.data.Module;
import com.feed.explorer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.feed.articles.FeedItemListFragment;
import app.feed.core.ViewTypes.DisplayType;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    @Test
    public void startsWithTheAllListAndItsEmptyViewOnAnEmptyDatabase() {
        for (Module module : TestSupport.app().db.getModules()) {
            TestSupport.app().db.setModuleActive(module.getModuleId(), false);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.empty) != null
                && activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        assertTrue(fragment instanceof FeedItemListFragment);
        assertEquals(DisplayType.All, ((FeedItemListFragment) fragment).displayType);
        assertEquals(View.GONE, activity.findViewById(R.id.feeditem_recycler).getVisibility());
    }
}
