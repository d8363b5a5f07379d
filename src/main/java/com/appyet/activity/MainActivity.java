/*
 * Hosts the main screen: a tab strip with one tab per module from the database, a content frame
 * holding one fragment under CONTENT_TAG, a bottom sheet used as the article reader, and an ad
 * bar. Selecting a tab replaces the content with that module's ModuleTabFragment. Search intents
 * and http(s) view intents push results or a feed preview onto the back stack. Unread counts in
 * the tab titles are refreshed on the app's refresh broadcast, after an article is read and after
 * the tabs are rebuilt.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.feed.explorer.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import app.feed.articles.FeedItemListFragment;
import app.feed.articles.ModuleTabFragment;
import app.feed.articles.SearchHostFragment;
import app.feed.core.ViewTypes.DisplayType;

/**
 * The host screen: a tab per active module, the content frame, the article reader in a bottom sheet and the ad bar.
 */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.PlayListener {
    /**
     * The tag of the single content fragment. resetTabs, reloadModule and onActivityResult find
     * the showing page by this tag.
     */
    public static final String CONTENT_TAG = "ContentFrameFragment";

    public ApplicationContext appContext;
    /**
     * Kept parallel to the tabs: tab i stands for modules.get(i). The tab listener and
     * updateUnreadCounts rely on this, and resetTabs refills both together.
     */
    public List<Module> modules = new ArrayList<>();
    public Fragment currentFragment;
    private AppBarLayout appBarLayout;
    private TabLayout tabLayout;
    private BottomSheetBehavior<View> bottomSheet;
    /**
     * Written only by showToolbar and hideToolbar, so it records the last request made, not the
     * app bar's actual position.
     */
    private boolean toolbarShown = true;
    /**
     * While this is true, onTabSelected does nothing. Without it, an addTab call with selection or
     * a selectTab call from code would replace the fragment that is already showing.
     */
    private boolean selectingTab = false;
    /** A sync that stored items changes the unread counts. */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUnreadCounts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        appBarLayout = findViewById(R.id.appBarLayout);
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));
        // The sheet is either fully expanded or hidden: it is hideable, skips the collapsed state
        // and starts hidden.
        bottomSheet.setHideable(true);
        bottomSheet.setSkipCollapsed(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position indexes modules directly. Tab switches are not added to the
                // back stack, so they do not pile up behind Back.
                if (!selectingTab)
                    showFragment(ModuleTabFragment.newInstance(modules.get(tab.getPosition()).getModuleId()), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        resetTabs();
        updateBottomBar();
        // Only on a fresh start: after a restore, the fragment manager brings the content fragment
        // back by itself.
        if (savedInstanceState == null) {
            // With no modules the plain item list is shown; otherwise the first module's page is
            // shown.
            if (modules.isEmpty())
                showFragment(new FeedItemListFragment(), false);
            else
                showFragment(ModuleTabFragment.newInstance(modules.get(0).getModuleId()), false);
            handleIntent(getIntent());
        }
        // Listens for the action that ApplicationContext builds from the package name. The
        // receiver is unregistered in onDestroy.
        registerReceiver(refreshReceiver, new IntentFilter(appContext.refreshAction));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent rather than the one that
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /** A search shows its results; an http(s) link opened with the app shows a preview of that feed. */
    private void handleIntent(Intent intent) {
        // Search results and previews go on the back stack, so Back returns to the content shown
        // before.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            showFragment(SearchHostFragment.newInstance(intent.getStringExtra(SearchManager.QUERY)), true);
        else if (Intent.ACTION_VIEW.equals(intent.getAction()) && ("http".equals(intent.getScheme()) || "https".equals(intent.getScheme()))) {
            String link = intent.getDataString();
            String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            Bundle args = new Bundle();
            args.putString("DisplayType", "Preview");
            args.putString("PreviewLink", link);
            // The preview title falls back to the link when the intent has no title or an empty
            // one.
            args.putString("PreviewTitle", TextUtils.isEmpty(title) ? link : title);
            Fragment preview = new FeedItemListFragment();
            preview.setArguments(args);
            showFragment(preview, true);
        }
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace leaves only one content fragment under CONTENT_TAG at a time.
        transaction.replace(R.id.main_content_frame, fragment, CONTENT_TAG);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    /** Rebuilds the tabs from the active modules, selecting the one whose tab page is showing. */
    public void resetTabs() {
        // Modules are re-read from the database, so the tabs follow any change to the modules.
        modules = appContext.db.getModules();
        Fragment content = getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
        // shown stays null unless a module page is showing. Because equals(null) is false, no tab
        // is then selected.
        Long shown = content instanceof ModuleTabFragment ? ((ModuleTabFragment) content).moduleId : null;
        selectingTab = true;
        tabLayout.removeAllTabs();
        for (Module module : modules)
            tabLayout.addTab(tabLayout.newTab().setText(module.getName()), module.getModuleId().equals(shown));
        selectingTab = false;
        // The rebuilt tabs carry bare names, so the counts have to be applied again.
        updateUnreadCounts();
    }

    /** Called by a module's tab page when it shows: the strip is visible with that module selected. */
    public void selectModuleTab(Long moduleId) {
        setTabStripVisibility(View.VISIBLE);
        // A tab is selected only when it is not already selected, and selectingTab keeps the
        // listener from replacing the page that called this method.
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).getModuleId().equals(moduleId) && tabLayout.getSelectedTabPosition() != i) {
                selectingTab = true;
                tabLayout.selectTab(tabLayout.getTabAt(i));
                selectingTab = false;
            }
        }
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Runnable then) {
        toolbarShown = false;
        appBarLayout.setExpanded(false);
    }

    public void showToolbar(Runnable then) {
        toolbarShown = true;
        appBarLayout.setExpanded(true);
    }

    public boolean isBottomSheetShown() {
        return bottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    /** Shows the item in the reader (when given) and opens or hides the sheet. */
    public void updateBottomSheet(FeedItem item, boolean show) {
        // A null item keeps the reader's current text, as when Back only hides the sheet.
        if (item != null) {
            ((TextView) findViewById(R.id.reader_title)).setText(item.getTitle());
            ((TextView) findViewById(R.id.reader_feed)).setText(item.getFeed() != null ? item.getFeed().getTitle() : "");
            ((TextView) findViewById(R.id.reader_date)).setText(item.getPubDate() != null ? DateFormat.getDateTimeInstance().format(item.getPubDate()) : "");
            // A null description shows as empty. The HTML is flattened to plain text and trimmed.
            String text = item.getDescription() != null ? item.getDescription() : "";
            ((TextView) findViewById(R.id.reader_text)).setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString().trim());
        }
        bottomSheet.setState(show ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_HIDDEN);
    }

    public void updateBottomBar() {
        // The ad bar is removed from the layout for ad-free users.
        findViewById(R.id.bottom_bar).setVisibility(appContext.isAdFree ? View.GONE : View.VISIBLE);
    }

    public ImagePipeline getImageLoader() {
        return Fresco.getImagePipeline();
    }

    public void startSync() {
        appContext.syncManager.syncAll(true);
    }

    public void updateUnreadCounts() {
        // Stops at the shorter of the module list and the tab count, so no missing tab is indexed.
        // With 3 unread items the title reads "Name (3)"; with 0 it is the bare name.
        for (int i = 0; i < modules.size() && i < tabLayout.getTabCount(); i++) {
            Module module = modules.get(i);
            int count = appContext.db.getUnreadCount(module.getModuleId());
            tabLayout.getTabAt(i).setText(count > 0 ? module.getName() + " (" + count + ")" : module.getName());
        }
    }

    /** Shows a module alone, with the tab strip hidden. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean hideTabs) {
        // Hides the tab strip and shows the module's content page on its own.
        setTabStripVisibility(View.GONE);
        showFragment(ModuleTabFragment.createContent(type, moduleId, true), addToBackStack);
    }

    /** The tab page showing the module reloads its content in place when keepTab is set. */
    public void reloadModule(boolean keepTab, boolean addToBackStack, long moduleId) {
        Fragment content = getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
        // Reloads only when keepTab is set and the showing page is a ModuleTabFragment for this
        // moduleId. Otherwise nothing happens.
        if (keepTab && content instanceof ModuleTabFragment && ((ModuleTabFragment) content).moduleId == moduleId)
            ((ModuleTabFragment) content).reload();
    }

    @Override
    public void onArticleSelected(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int startIndex, Long selectedModuleId) {
        // startIndex picks the tapped item from the list. A null entry at that index is ignored.
        FeedItem item = items.get(startIndex);
        if (item == null)
            return;
        updateBottomSheet(item, true);
        // A preview item is not stored: its id is only its place in the previewed feed.
        if (displayType == DisplayType.Preview)
            return;
        // The item is marked read both in the database and on the in-memory item, then the tab
        // counts are refreshed.
        appContext.db.updateRead(item, true);
        item.setIsRead(true);
        updateUnreadCounts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When either of the two request codes checked here returns RESULT_OK, the showing module
        // page reloads in place.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            Fragment content = getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
            if (content instanceof ModuleTabFragment)
                reloadModule(true, false, ((ModuleTabFragment) content).moduleId);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the reader. The normal back handling runs only when the reader is
        // already hidden.
        if (isBottomSheetShown())
            updateBottomSheet(null, false);
        else
            super.onBackPressed();
    }
}
