/*
 * Shows a paged, pull-to-refresh list of feed articles in a RecyclerView. Fragment arguments pick
 * the source: all items, a module, a feed query, a feed group, a search, downloads, media, or a
 * remote feed parsed on the fly for preview. RefreshFeedsTask rebuilds the module and feed lookup
 * tables and loads the first page. updateLayout then builds the adapter and GridLayoutManager for
 * the module's layout, and LoadItemsTask appends 50-item pages when PageScrollListener asks for
 * more. Item actions such as star, read, played, delete, download and open channel run as
 * BaseAsyncTask subclasses that write to appContext.db and then redraw one row or reload the list.
 * While resumed, a repeating one-second check keeps the download and playback state of visible
 * rows in step with the download tracker.
 */
package app.feed.articles;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.provider.SuggestionProvider;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.feed.explorer.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.feed.articles.adapters.FeedItemAdapter;
import app.core.support.BaseAsyncTask;
import app.core.support.MenuIconTinter;
import app.feed.common.ModuleTitles;
import app.feed.core.ViewTypes.DisplayType;
import app.feed.core.ViewTypes.ScreenName;
import app.feed.helpers.ThemeUtils;
import app.feed.io.parsers.AtomParser;
import app.feed.io.parsers.ParseResult;
import app.feed.io.parsers.RdfParser;
import app.feed.io.parsers.RssParser;
import app.feed.model.FeedGroupData;
import app.feed.receivers.DownloadBroadcastReceiver;
import app.feed.receivers.ListRefreshCallback;
import app.feed.ui.MenuSheetView;
import app.feed.ui.ScrollCallbacks;
import app.feed.ui.ThemedBottomSheetDialog;
import app.core.util.ColorUtils;
import app.feed.util.DisplayUtils;
import app.core.util.ErrorLogger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the search view, swipe-refresh, scroll and list-refresh callbacks itself, so the
 * listeners registered in onActivityCreated, setupSearchView and registerDownloadReceiver all
 * point back at this instance. The host activity must be a MainActivity, cast in onCreate, and a
 * PlayListener, checked in onAttach. Item lists handed to the adapter hold null entries: a leading
 * one added by RefreshFeedsTask and, unless appContext.isAdFree is set, the slots placed by
 * insertPlaceholders. Every position used here is an adapter position that counts those null
 * entries.
 */
public class FeedItemListFragment extends Fragment implements ListRefreshCallback, SearchView.OnQueryTextListener, SearchView.OnCloseListener, SearchView.OnSuggestionListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, ScrollCallbacks, SpeedDialogFragment.Callback {
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Main-thread handler used only by onRefresh, to clear the pull spinner one second after a
     * swipe.
     */
    private final Handler mainHandler = new Handler();

    protected RelativeLayout tabFrame;
    protected TabLayout tabLayout;
    protected AppBarLayout appBarLayout;
    /**
     * Set from the "ModuleId" argument, which Bundle.getLong reads as 0 when the key is missing.
     * It stays null only when no "DisplayType" argument was given. onPrepareOptionsMenu shows the
     * layout item only when it is non-null.
     */
    public Long moduleId = null;
    /**
     * Resolved from moduleMap by moduleId in RefreshFeedsTask, or created fresh for previews. It
     * is null until the first refresh finishes, which is why updateLayout and insertPlaceholders
     * have a no-module path.
     */
    private Module module;
    public ApplicationContext appContext;
    /**
     * Last orientation seen. -1 matches no Configuration orientation value, so it holds no real
     * orientation until onActivityCreated records one.
     */
    private int orientation = -1;
    private MainActivity mainActivity;
    private PageScrollListener scrollListener;
    private SearchView searchView;
    private MenuItem searchMenuItem = null;
    private UpdateItemsTask updateTask;
    private RefreshFeedsTask refreshTask;
    public DisplayType displayType;
    public String searchTerm;
    private PlayListener playListener;
    private DownloadBroadcastReceiver downloadReceiver;

    private String previewLink;
    private String previewTitle;
    /**
     * Image URLs passed in for a preview. Only the first becomes the image link of the synthetic
     * preview feed.
     */
    public List<String> previewImages;
    /**
     * Saved layout-manager state. updateLayout restores it into the next GridLayoutManager it
     * builds and then clears it, so a saved position is applied only once.
     */
    public Parcelable listState;
    public FeedItemAdapter adapter;
    public ObservableRecyclerView recyclerView;
    /**
     * Both values are pixels computed in onCreate. spacing is 0, so the two-column width threshold
     * in updateLayout and insertPlaceholders works out to 660dp.
     */
    public int smallSpacing;
    public int spacing;
    public int thumbnailWidth;
    /**
     * Number of items the first page covers: 50, or the adapter's current count when that is
     * larger. This lets a refresh reload everything already scrolled in. LoadItemsTask computes
     * the offset of each later page from it.
     */
    public long pageSize;
    /**
     * Lookup tables keyed by id. RefreshFeedsTask fills them and every new FeedItemAdapter
     * receives them. feedMap is also published as appContext.metadataCache.feedMap.
     */
    public Hashtable<Long, Module> moduleMap;
    public Hashtable<Long, Feed> feedMap;
    /**
     * Id of the item to scroll back to after the layout is rebuilt. onConfigurationChanged sets
     * it, and restoreScrollPosition clears it whether or not the item was found.
     */
    public Long scrollTargetId;
    /**
     * Number of started operations that want the refresh spinner. startRefresh raises it and
     * stopRefresh sets it back to zero.
     */
    public int pendingRefreshes = 0;
    /**
     * After a refresh this is the raw query size, counted before placeholders are added. After a
     * page load it is the adapter's full count.
     */
    public int itemCount = 0;
    private MultiSwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    private TextView appBarSearch;
    private LoadItemsTask loadTask = null;

    /**
     * Bundle keys for the two pause flags. onSaveInstanceState writes them and onActivityCreated
     * reads them back.
     */
    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
    private boolean pauseOnScroll = false;
    private boolean pauseOnFling = true;
    private boolean hideTabStrip = true;
    /**
     * pageIndex counts the pages appended since the last refresh. endReached stops LoadItemsTask
     * from querying once a page comes back short or empty.
     */
    public int pageIndex = 0;
    public boolean endReached = true;
    /**
     * Set in onPause, so the next onResume runs loadFeedItems and picks up changes made while the
     * fragment was away.
     */
    private boolean paused = false;
    /**
     * Handler for the first delayed run of refreshStatesRunnable. onPause clears its queue.
     */
    protected Handler handler = new Handler();

    /**
     * First posted from onResume with a one-second delay. refreshDownloadStates then posts it
     * again on the fragment's view every second for as long as the view exists.
     */
    private final Runnable refreshStatesRunnable = new Runnable() {
        @Override
        public void run() {
            refreshDownloadStates();
        }
    };

    /**
     * Resets paging so the first refresh starts at page zero. Thumbnails are sized at 150dp on
     * tablets and 130dp otherwise; at density 2.0, for example, a phone gets 260px.
     */
    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageIndex = 0;
        endReached = false;
        scrollTargetId = null;
        setHasOptionsMenu(true);

        // Settings are loaded before anything below or in later callbacks reads the sort order,
        // the hide-read flag or the default layout.
        appContext.settings.load();

        thumbnailWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (appContext.getResources().getBoolean(R.bool.is_tablet)) ? 150 : 130, appContext.getResources().getDisplayMetrics());

        spacing = DisplayUtils.dpToPx(appContext, 0);
        smallSpacing = DisplayUtils.dpToPx(appContext, 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view's layout params are not resolved against the
        // container.
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onActivityCreated(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Finds the shared views, wires the list and refresh listeners, and decodes the arguments
        // into displayType. It then either starts the first RefreshFeedsTask or, when an adapter
        // is already present, reattaches it. Any exception is logged rather than thrown.
        try {
            View view = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Shares row views with other lists through appContext.recycledViewPool.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light
            );

            // Lets the pull gesture start from the list, the empty container or the empty text, so
            // a refresh also works when no rows are shown.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle args = getArguments();
            // A DisplayType argument selects the source. "Feed" is shown as a Module list, and a
            // name that matches none of these leaves displayType as it was. Without the argument
            // the fragment lists all items.
            if (args != null && args.containsKey("DisplayType")) {
                String typeName = args.getString("DisplayType");
                moduleId = args.getLong("ModuleId");
                if (typeName.equals("Module"))
                    displayType = DisplayType.Module;
                else if (typeName.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (typeName.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                }
                else if (typeName.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (typeName.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (typeName.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                }
                else if (typeName.equals("Download")) {
                    displayType = DisplayType.Download;
                }
                else if (typeName.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else
                displayType = DisplayType.All;

            // The tab strip is hidden unless the caller passes HideTabStrip as false.
            if (args != null && args.containsKey("HideTabStrip"))
                hideTabStrip = args.getBoolean("HideTabStrip");
            else
                hideTabStrip = true;

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            if (!(getParentFragment() instanceof ModuleTabFragment)) {
                mainActivity.resetTabs();
            }

            // State
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }

            appContext.analytics.trackScreen("FeedArticleList");
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A null adapter means nothing has been loaded yet. A search fragment is created with
            // setRetainInstance(true), so it can come back with its adapter still set. In that
            // case updateLayout only rebuilds a missing layout manager and the existing adapter is
            // reused.
            if (adapter == null) {
                loadModuleItems();
            } else {
                updateLayout(false, null, false, false);

                // A count of 1 is treated as empty. RefreshFeedsTask puts a null at index 0 even
                // when the query returns nothing, and insertPlaceholders adds no slot to an empty
                // list, so an empty source ends up with exactly one element.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fails at once with a readable message when the host activity does not implement
     * PlayListener, which openItem depends on.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            playListener = (PlayListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PlayListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ThemeUtils.apply(getActivity());

            // Records the id of the first fully visible item, so a later rebuild with isSameItems
            // can scroll back to it.
            if (adapter != null && recyclerView.getLayoutManager() != null) {
                FeedItem item = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (item != null)
                    scrollTargetId = item.getFeedItemId();
            }

            // On rotation the layout manager is saved and then dropped, so updateLayout builds a
            // new one with the new column count. Placeholder slots are rebuilt because their
            // spacing depends on the columns. insertPlaceholders with hasNull strips every null,
            // including the leading one, so that one is put back at index 0.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);

                if (adapter != null && adapter.getItems() != null && !appContext.isAdFree) {
                    insertPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            updateLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Sends a context-menu choice to the same star, read, played and delete helpers the
     * bottom-sheet menu uses. Unknown items, and any exception, fall through to the default
     * handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        try {
            int position = getRealPosition(info.position);
            if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }

            return super.onContextItemSelected(menuItem);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // The header shows the item title. Delete is shown unless the item's feed metadata
            // forbids deleting; items with no metadata entry keep it.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = getRealPosition(info.position);
            FeedItem item = getFeedItem(position);
            if (item == null)
                return;

            if (item.getTitle() != null)
                menu.setHeaderTitle(item.getTitle());

            MetadataModuleFeed mfeed = appContext.metadataCache.moduleFeeds.get(item.getFeed().getFeedId());
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (mfeed != null) {
                deleteMenuItem.setVisible(mfeed.IsAllowDelete);
            } else {
                deleteMenuItem.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            // Search mode 1 shows the search action in the toolbar. Mode 2 uses the app bar field
            // wired up in onResume instead.
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.searchSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // The magnifier is tinted white on action bars whose contrast colour is white and
            // grey600 otherwise, so it stays visible in both themes.
            if (ColorUtils.getContrastColor(appContext.themeManager.getAppTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null)
                recyclerView.setAdapter(null);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.releaseMemory();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every handled choice still falls through to the superclass, and its result is returned.
        // Show read and hide read store the new setting first and only then reload the list
        // through loadModuleItems.
        switch (menuItem.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                loadModuleItems();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                loadModuleItems();
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_layout:
                showSpeedDialog();
                break;

        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume set up: the adapter is made inactive, the download receiver is
        // unregistered and the bottom-sheet callback is removed. It also saves the scroll position
        // into listState and sets paused, so the next resume refreshes the items.
        if (adapter != null) {
            adapter.setActive(false);
        }

        unregisterDownloadReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        paused = true;
        // Drops anything still queued on handler, such as the delayed first run of
        // refreshStatesRunnable.
        handler.removeCallbacksAndMessages(null);

        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehaviorEx.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadMenuItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenuItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeMenuItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadMenuItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllMenuItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadMenuItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByMenuItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenuItem = menu.findItem(R.id.menu_layout);

        // Preview lists come from a parsed remote feed rather than the database, so every data
        // action is hidden for them. The layout item keeps whatever visibility the menu resource
        // gives it.
        if (displayType == DisplayType.Preview) {
            showReadMenuItem.setVisible(false);
            hideReadMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
            markAllReadMenuItem.setVisible(false);
            deleteAllMenuItem.setVisible(false);
            deleteAllReadMenuItem.setVisible(false);
            sortByMenuItem.setVisible(false);

            unsubscribeMenuItem.setVisible(false);
        } else {
            showReadMenuItem.setEnabled(true);
            hideReadMenuItem.setEnabled(true);

            // Only one of show-read and hide-read is visible, offering the opposite of the current
            // setting. If the metadata setting disallows hiding read items, both are hidden.
            if (appContext.settings.isHideRead()) {
                showReadMenuItem.setVisible(true);
                hideReadMenuItem.setVisible(false);
            } else {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(true);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllMenuItem.setVisible(false);
                deleteAllReadMenuItem.setVisible(false);
            }
            // Unsubscribe stays hidden for every display type that reaches this branch.
            unsubscribeMenuItem.setVisible(false);
            layoutMenuItem.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutMenuItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this list as the activity's current fragment each time it comes to the front.
        mainActivity.setCurrentFragment(this);
        if (adapter != null) {
            adapter.setActive(true);
        }

        // Reminds the user on every resume that read items are hidden while that setting is on.
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        if (mainActivity.isBottomSheetShown()) {
            mainActivity.updateBottomSheet(null, false);
        }

        // Tapping the app bar search field expands the toolbar search action. The field is shown
        // only in search mode 2, and never inside a SearchHostFragment or for previews.
        appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        if (!(getParentFragment() instanceof SearchHostFragment) && displayType != DisplayType.Preview) {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.searchSettings.getSearchMode() == 2) {
                    appBarSearch.setVisibility(View.VISIBLE);
                } else {
                    appBarSearch.setVisibility(View.GONE);
                }
            }
        } else {
            appBarSearch.setVisibility(View.GONE);
        }

        registerDownloadReceiver();
        appContext.screenTracker.setCurrentScreen(ScreenName.FeedArticleView);

        // Also catches a rotation that happened while paused: the scroll state is saved and the
        // layout is rerun before the new orientation is recorded.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            updateLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();
        // Coming back from a pause refreshes the loaded items in place through UpdateItemsTask,
        // instead of reloading every page.
        if (paused) {
            loadFeedItems();
            paused = false;
        }
        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehaviorEx.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

        // Starts the one-second loop that keeps download and playback state on visible rows
        // current.
        handler.postDelayed(refreshStatesRunnable, 1000);

        // Moves the refresh spinner below the header. For example, a portrait list inside a parent
        // fragment starts it at 102dp plus the start margin dimension.
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarSize = getHeaderOffset();

        swipeRefresh.setProgressViewOffset(false,
                actionBarSize + progressBarStartMargin,
                actionBarSize + progressBarEndMargin);

        // The bottom bar is refreshed on resume only when appContext.isAdFree is false.
        if (!appContext.isAdFree) {
            mainActivity.updateBottomBar();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pause flags and the layout-manager state. onViewStateRestored reads that state
        // back into listState for the next updateLayout.
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onViewCreated(View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * A gesture that ends scrolling up hides the toolbar, and one that ends scrolling down shows
     * it; mediaManager is told in each case. The isToolbarShown checks stop repeated gestures from
     * sending the same change twice.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.onToolbarHidden();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.onToolbarShown();
            }
        }
    }

    @Override
    public boolean onSuggestionSelect(int i) {
        return false;
    }

    /**
     * Puts the chosen suggestion into the query and submits it, which runs onQueryTextSubmit.
     * Returning true stops the default suggestion handling.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onSearchCollapse() {

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The authority and mode must match the suggestions provider declared for this package.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", SuggestionProvider.MODE);
        suggestions.saveRecentQuery(query, null);

        // Each search opens a new instance in Search mode in place of the main content. It keeps
        // the current module id, or 0 when there is none, and adds a back-stack entry so Back
        // returns here. The new instance is retained across configuration changes, which is why
        // onActivityCreated can find an adapter already set.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedItemListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        bundle.putLong("ModuleId", moduleId != null ? moduleId : 0);
        bundle.putString("SearchTerm", query);
        bundle.putBoolean("HideTabStrip", true);

        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        transaction.commit();

        // Collapses the search field so it does not stay open over this list once the results
        // fragment is shown.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onSyncRequest() {
        mainActivity.startSync();
    }

    private void setupSearchView() {
        // Connects the view to the activity's searchable configuration when the search service is
        // available. Query, close and suggestion events are routed back to this fragment.
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);

        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    private String getSuggestionText(int position) {
        // Reads the suggestion text from the adapter's cursor at the given position. The cursor
        // must contain the SUGGEST_COLUMN_TEXT_1 column.
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    private void startRefresh() {
        // The spinner appears only if work is still pending 500ms later, so quick operations never
        // flash it. For example, a star toggle that finishes in 200ms calls stopRefresh first, and
        // the count is already zero when this check runs.
        pendingRefreshes++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshes > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    private void stopRefresh() {
        // Sets the count to zero rather than lowering it by one, so the first operation to finish
        // ends the spinner for all of them. Hiding waits the same 500ms as showing.
        pendingRefreshes = 0;
        swipeRefresh.postDelayed(() -> hideRefreshing(), 500);
    }

    private void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);

            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appContext.settings.setSortOrder(which);
                            // The adapter is dropped and detached so that RefreshFeedsTask takes
                            // its updateLayout(true, ...) path. That builds a new adapter around
                            // the re-sorted items instead of passing them to the old one.
                            adapter = null;
                            recyclerView.setAdapter(null);
                            loadModuleItems();

                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Clears the spinner only when it is actually showing.
     */
    protected void hideRefreshing() {
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }


    @Override
    public void onRefresh() {
        // The spinner started by the pull is cleared after one second, whatever the sync does. The
        // reload's own progress goes through startRefresh and stopRefresh.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        loadModuleItems();

        // A preview only reloads. A Feed module syncs just itself. Any other list starts a full
        // sync only when appContext.getSyncState() is 0, and the same "started" message is shown
        // either way.
        if (displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else {
                if (appContext.getSyncState() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Picks the toolbar title in this order: search term, preview title, then the module's display
     * name from ModuleTitles. Nothing changes until onResume has found the app bar search view.
     * Exceptions without a message are not logged.
     */
    public void updateTitle() {

        try {
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = ModuleTitles.getTitle(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                ErrorLogger.log(ex);
        }
    }

    public void deleteItem(int position) {
        FeedItem item = getFeedItem(position);
        if (item == null)
            return;

        // Marking the item deleted in memory before the task runs means a second request for the
        // same item is ignored.
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    public void downloadItem(int position) {
        FeedItem item = getFeedItem(position);
        if (item == null)
            return;

        // Nothing happens without a download manager, or when the tracker already holds a download
        // for this media URL.
        if (ExoDownLoadManger.getSingle() == null)
            return;
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(item.getMediaUrl());
        if (download != null) {
            return;
        }

        // The request id is the feed item id as text, which getDownloadIds later parses back into
        // a long. The content type is given as mp4.
        downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
        appContext.themeManager.styleSnackbar(snackbar);
        snackbar.show();

        mainActivity.updateBottomBar();

    }

    /**
     * Taps and long presses arrive from ItemClickHelper with adapter positions, placeholder slots
     * included.
     */
    private void onItemClick(RecyclerView parent, int position, View v) {
        openItem(position);
    }

    private boolean onItemLongClick(RecyclerView parent, int position, View v) {
        showItemMenu(position);
        return true;
    }

    /**
     * Height in pixels above the list: 48dp in landscape and 56dp in portrait, plus 46dp when
     * nested in a parent fragment, giving 94dp and 102dp. At density 3.0, a nested portrait list
     * gets 306px.
     */
    public int getHeaderOffset() {

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(appContext, 94);
            }
            return DisplayUtils.dpToPx(appContext, 48);
        } else {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(appContext, 102);
            }
            return DisplayUtils.dpToPx(appContext, 56);
        }
    }

    /**
     * Builds the adapter only when refreshData is set, and a GridLayoutManager only when none is
     * attached or onLayoutChange is set. Each layout family picks its row layout, span count and
     * item spacing, restores any saved listState once, and re-adds the scroll and click listeners.
     * With isSameItems it also scrolls back to scrollTargetId. With no module, or a layout name
     * not listed here, it falls through to the plain list at the end.
     */
    private void updateLayout(boolean refreshData, List<FeedItem> items, boolean isSameItems, boolean onLayoutChange) {
        int numColumns = 1;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // For example, a 1080px-wide screen at density 2.625 is about 411dp and stays at one
        // column. A 1600px screen at density 2.0 is 800dp and gets two.
        float dpWidth = outMetrics.widthPixels / density;

        if (getActivity() != null) {
            numColumns = 1;
            if (dpWidth >= 640 + spacing * 2 + 20) {
                numColumns = 2;
            }
            if (dpWidth >= 960 + spacing * 2 + 20) {
                numColumns = 2;
            }
        }

        if (module != null) {
            // An empty layout is replaced with the default from settings and stored on the module,
            // so later calls and insertPlaceholders see the same value.
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(appContext.settings.getDefaultLayout());
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Grids use three spans per width column and tiles use two, so a GRID on a
                // two-column-wide screen has 6 spans.
                int columns = numColumns * 3;
                int layoutId = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    columns = numColumns * 2;
                    layoutId = R.layout.feeditem_tile_item_classic_simple;
                }


                // Here and in the branches below, the adapter receives the span count plus one as
                // its last argument. Grids pass 6dp as the spacing value and the other layouts
                // pass 4dp.
                if (refreshData) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedMap, moduleMap, layoutId, -1,
                            DisplayUtils.dpToPx(appContext, 6),
                            true, false, module.getLayout(), mainActivity.getImageLoader(), columns + 1);
                    adapter.setHasStableIds(false);
                }


                // The manager is rebuilt only when missing or when the layout itself changed, so a
                // plain data reload keeps the current scroll position.
                if (recyclerView.getLayoutManager() == null || onLayoutChange) {
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);

                    final int columns_ = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            // view types -2, -1 and 0 take the whole row
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return columns_;
                                case -1:
                                    return columns_;
                                case 0:
                                    return columns_;
                            }
                            return 1;
                        }
                    });
                    // listState is used up here, so it is not applied again to a later manager.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();
                    setupSwipeListeners();
                    // Grids pass their span count as the offset, so the target lands that many
                    // positions earlier. LIST passes 0 and the other layouts pass 1.
                    if (isSameItems)
                        restoreScrollPosition(columns);
                }
                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                int layoutId = R.layout.feeditem_list_item_classic_rich;

                if (module.getLayout().equals("LIST_RICH")) {
                    layoutId = R.layout.feeditem_list_item_classic_rich_ex;
                }
                if (refreshData) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedMap, moduleMap, layoutId, R.layout.feeditem_list_item_classic_rich_3thumb,
                            DisplayUtils.dpToPx(appContext, 4),
                            false, true, module.getLayout(), mainActivity.getImageLoader(), numColumns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || onLayoutChange) {
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, numColumns);
                    final int cols = numColumns;

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            // view types -2, -1 and 0 take the whole row
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return cols;
                                case -1:
                                    return cols;
                                case 0:
                                    return cols;
                            }
                            return 1;
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();
                    setupSwipeListeners();
                    if (isSameItems)
                        restoreScrollPosition(0);
                }
                return;
            }
            else  if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int columns;
                int layoutId;
                int layoutId3Thumb;

                // Magazine cards: the X2 and X3 variants double or triple the spans, and FLAT
                // variants use the flat card rows. In every case the normal and three-thumbnail
                // layout ids are the same.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = numColumns * 2;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutId3Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = numColumns * 3;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layoutId3Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        columns = numColumns;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutId3Thumb = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {

                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = numColumns * 2;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutId3Thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = numColumns * 3;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layoutId3Thumb = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        columns = numColumns;
                        layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutId3Thumb = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                if (refreshData) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedMap, moduleMap, layoutId, layoutId3Thumb,
                            DisplayUtils.dpToPx(appContext, 4),
                            false, false, module.getLayout(), mainActivity.getImageLoader(), columns + 1);
                    adapter.setHasStableIds(false);
                }


                if (recyclerView.getLayoutManager() == null || onLayoutChange) {
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int cols_ = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            // view types -2, -1 and 0 take the whole row
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return cols_;
                                case -1:
                                    return cols_;
                                case 0:
                                    return cols_;
                            }
                            return 1;
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();
                    setupSwipeListeners();
                    if (isSameItems)
                        restoreScrollPosition(1);
                }
                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int columns = numColumns;
                int layoutId = R.layout.feeditem_list_item_classic_nice_flat_stroke;
                int layoutId3Thumb = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;

                if (refreshData) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedMap, moduleMap, layoutId, layoutId3Thumb,
                            DisplayUtils.dpToPx(appContext, 4),
                            false, false, module.getLayout(), mainActivity.getImageLoader(), columns + 1);
                    adapter.setHasStableIds(false);
                }


                if (recyclerView.getLayoutManager() == null || onLayoutChange) {
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int cols_ = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            // view types -2, -1 and 0 take the whole row
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                    return cols_;
                                case -1:
                                    return cols_;
                                case 0:
                                    return cols_;
                            }
                            return 1;
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();
                    setupSwipeListeners();
                    if (isSameItems)
                        restoreScrollPosition(1);
                }
                return;
            }

        }

        // no module or an unknown layout: plain list
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        // When there is no module, the layout name given to the adapter falls back to "LIST".
        int columns = numColumns;

        if (refreshData) {
            adapter = new FeedItemAdapter(appContext, items, module, feedMap, moduleMap, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb,
                    DisplayUtils.dpToPx(appContext, 4),
                    false, true, (module != null) ? module.getLayout() : "LIST", mainActivity.getImageLoader(), columns + 1);
            adapter.setHasStableIds(false);
        }


        if (recyclerView.getLayoutManager() == null || onLayoutChange) {
            final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
            final int footerColumns_ = columns;
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) {
                        return 1;
                    }
                    // view types -2, -1 and 0 take the whole row
                    switch (adapter.getItemViewType(position)) {
                        case -2:
                            return footerColumns_;
                        case -1:
                            return footerColumns_;
                        case 0:
                            return footerColumns_;
                    }
                    return 1;
                }
            });
            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(layoutManager);
            setupScrollListener();
            clearItemDecorations();
            getHeaderOffset();
            setupSwipeListeners();
            if (isSameItems)
                restoreScrollPosition(1);
        }
    }

    private void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null)
                scrollListener = new PageScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A new LoadItemsTask starts only when none exists or the last one is
                        // pending or finished, so no second page is requested while one is still
                        // loading.
                        if (loadTask == null || loadTask.getStatus() == BaseAsyncTask.TaskStatus.PENDING || loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                            loadTask = new LoadItemsTask();
                            loadTask.execute();
                        }
                    }
                };
            else {
                scrollListener = new PageScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadTask == null || loadTask.getStatus() == BaseAsyncTask.TaskStatus.PENDING || loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                            loadTask = new LoadItemsTask();
                            loadTask.execute();
                        }
                    }
                };
                // A listener is built around the layout manager attached at that moment. When it
                // replaces an older one, pageSize is recalculated from the adapter count, as
                // RefreshFeedsTask does.
                if (adapter != null && adapter.getItemCount() > 50) {
                    pageSize = adapter.getItemCount();
                } else {
                    pageSize = 50;
                }
            }
        }
        // Old listeners are cleared before adding, so exactly one paging listener stays attached.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removes decorations from index 0 until none remain, so repeated layout rebuilds do not stack
     * decorations.
     */
    private void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Checks every adapter entry for scrollTargetId and scrolls to that index minus the given
     * offset; if several match, the last one wins. For example, a target at index 10 with an
     * offset of 3 scrolls to position 7.
     */
    private void restoreScrollPosition(int footerColumns) {
        try {
            if (scrollTargetId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollTargetId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - footerColumns);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            scrollTargetId = null;
        }
    }

    /**
     * Reloads the whole list on a broadcast, but only while the fragment is visible.
     */
    @Override
    public void onDownloadBroadcast(Intent intent) {
        try {
            if (isVisible())
                loadModuleItems();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Adds tap and long-press handling through ItemClickHelper. Taps open the item and long
     * presses show the bottom-sheet menu.
     */
    private void setupSwipeListeners() {
        ItemClickHelper
                .addTo(recyclerView)
                .setOnItemClickListener((parent, position, v) -> onItemClick(parent, position, v));

        ItemClickHelper
                .addTo(recyclerView)
                .setOnItemLongClickListener((parent, position, v) -> onItemLongClick(parent, position, v));
    }

    /**
     * Returns the position unchanged. Adapter positions, placeholder slots included, index the
     * items directly.
     */
    private int getRealPosition(int position) {
        return position;
    }

    /**
     * Pairs with registerDownloadReceiver in onResume.
     */
    private void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Passes the full item list, null slots included, to the host's PlayListener. The current
     * pageIndex, endReached, source and tapped position go with it.
     */
    private void openItem(int position) {
        playListener.onArticleSelected(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Opens a bottom-sheet menu for the item with the entries that do not apply hidden. Nothing
     * opens for previews, before a module is loaded, or on a null slot.
     */
    private void showItemMenu(final int position) {

        if (module == null)
            return;

        if (displayType == DisplayType.Preview)
            return;

        final int realPosition = getRealPosition(position);
        final FeedItem feedItem = getFeedItem(realPosition);
        if (feedItem == null)
            return;

        MetadataModuleFeed feed = appContext.metadataCache.moduleFeeds.get(feedItem.getFeed().getFeedId());

        final boolean isDarkTheme = appContext.themeManager.isDarkTheme();

        int themeStyle = isDarkTheme ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;

        final ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), themeStyle);
        final MenuSheetView sheet = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet is dismissed before any action runs. The download-control entries act
                // on the captured feedItem and redraw its row; the other entries go through the
                // position-based helpers.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                    return true;
                }
                else if (item.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.removeDownload(feedItem);
                    adapter.refreshItem(feedItem);
                }
                else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.refreshItem(feedItem);
                }
                else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.refreshItem(feedItem);
                }
                return true;
            }

        }, isDarkTheme);

        // Delete is hidden when either the feed's metadata or the global setting forbids it, but
        // only for items that have feed metadata.
        List<Integer> exceptMenus = new ArrayList<>();
        if (feed != null) {
            if (!feed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete) {
                exceptMenus.add(R.id.feeditem_context_menu_delete);
            }
        }

        // "Go to channel" is offered only in FeedQuery and FeedGroup modules, where items can come
        // from several feeds.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            exceptMenus.add(R.id.feeditem_context_menu_goto_channel);
        }

        // Download entries follow the tracker state. With no download, resume, pause and delete
        // are hidden. With one, download is hidden, resume too while downloading, pause when
        // failed, stopped or queued, and both when completed. An item with an enclosure but no
        // download manager gets no menu at all.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null)
                return;
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (download == null) {
                exceptMenus.add(R.id.menu_resume);
                exceptMenus.add(R.id.menu_pause);
                exceptMenus.add(R.id.menu_delete);
            }
            else {
                exceptMenus.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    exceptMenus.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    exceptMenus.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    exceptMenus.add(R.id.menu_resume);
                    exceptMenus.add(R.id.menu_pause);
                }
            }
        }
        else {
            exceptMenus.add(R.id.menu_resume);
            exceptMenus.add(R.id.menu_pause);
            exceptMenus.add(R.id.menu_delete);
            exceptMenus.add(R.id.menu_media_download);
            exceptMenus.add(R.id.feeditem_context_menu_toggle_played);
        }


        // isDownloaded stays true for items without an enclosure, so menu_download is hidden for
        // them as well as for items the tracker already holds.
        boolean isDownloaded = true;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null)
                return;
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (download == null) {
                isDownloaded = false;
            }
        }

        if (isDownloaded) {
            exceptMenus.add(R.id.menu_download);
        }

        // When the metadata disallows podcast downloads, every download-control entry is hidden,
        // whatever the tracker says.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            exceptMenus.add(R.id.menu_resume);
            exceptMenus.add(R.id.menu_pause);
            exceptMenus.add(R.id.menu_delete);
            exceptMenus.add(R.id.menu_media_download);
        }

        sheet.inflateMenu(R.menu.feeditem_context_menu, exceptMenus);

        if (appContext.themeManager.isDarkTheme()) {
            sheet.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            sheet.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // The sheet opens fully expanded and skips the collapsed state, so the whole menu is
        // visible at once and a single swipe down dismisses it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet));
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(sheet);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    private void toggleStar(int position) {
        try {
            // Only failures while starting the task are caught here. The task itself reads the
            // item on the UI thread and writes to the database in the background.
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * A new receiver for appContext.refreshAction broadcasts is created on every resume and
     * unregistered in onPause, so registrations stay paired. The receiver is given this fragment,
     * whose onDownloadBroadcast reloads the list.
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new DownloadBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter(appContext.refreshAction);
        getActivity().registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Shows the layout dialog with the current module and moduleId, and with this fragment as its
     * callback. The dismiss listener does nothing.
     */
    private void showSpeedDialog() {
        SpeedDialogFragment sdf = SpeedDialogFragment.newInstance();
        sdf.moduleId = moduleId;
        sdf.module = module;
        sdf.callback = this;

        sdf.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        sdf.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
            }
        });
    }

    /**
     * Runs UnsubscribeTask only after the user confirms. Cancel just closes the dialog.
     */
    private void confirmUnsubscribe() {
        try {
            SweetAlertDialog dlg = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dlg.setContentText(getResources().getString(R.string.confirm_message));
            dlg.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dlg.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dlg.setCancelable(true);
            dlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });

            dlg.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            dlg.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Passing null items makes DeleteAllTask query the current source itself. onlyRead limits the
     * deletion to read items.
     */
    public void confirmDeleteAll(final boolean onlyRead) {
        try {
            SweetAlertDialog dlg = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dlg.setContentText(getResources().getString(R.string.confirm_message));
            dlg.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dlg.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dlg.setCancelable(true);
            dlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new DeleteAllTask(null, true, onlyRead).execute();
                    sDialog.dismiss();
                }
            });

            dlg.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });

            dlg.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Second argument is passed as true, as startSync-style requests elsewhere in this class do
     * not distinguish manual syncs.
     */
    private void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }


    /**
     * Runs MarkAllReadTask at once, or only after the positive button when the confirm setting is
     * on. The negative button closes the dialog without doing anything.
     */
    public void markAllRead() {
        try {
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };

            if (appContext.settings.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener).setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void openChannel(int position) {
        new OpenChannelTask(position).execute();
    }

    /**
     * Starts a full RefreshFeedsTask unless one is already running. A request made in the meantime
     * is dropped, not queued. The task clears refreshTask when it finishes.
     */
    public void loadModuleItems() {
        try {
            if (this.refreshTask == null || this.refreshTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                this.refreshTask = new RefreshFeedsTask();
                this.refreshTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Starts UpdateItemsTask, which refreshes the loaded items in place without changing paging,
     * unless one is already running.
     */
    public void loadFeedItems() {
        try {
            if (this.updateTask == null || this.updateTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                this.updateTask = new UpdateItemsTask();
                this.updateTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Applies a new layout to the same items. Placeholders are rebuilt for the new column count
     * and the leading null is put back. Adapter and manager are then dropped so updateLayout
     * builds both again. When appContext.isAdFree is set, the list is reused as it is, leading
     * null included.
     */
    @Override
    public void onLayoutChanged(String layout) {
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();
        if (!appContext.isAdFree) {
            insertPlaceholders(items, true, false);
            items.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        updateLayout(true, items, false, true);

        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips the star on a background thread after picking the item on the UI thread. Starring can
     * also mark the item unread when the settings ask for it; unstarring leaves the read state
     * alone. A null item skips the write, and the row is redrawn only while the fragment is still
     * added.
     */
    private class ToggleStarTask extends BaseAsyncTask<Void, Void, Void> {
        private final int position;
        private FeedItem item;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();

            try {
                item = getFeedItem(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null)
                    return null;

                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.db.updateStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.db.updateStar(item.getFeedItemId(), true);
                    if (appContext.settings.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.db.updateRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!FeedItemListFragment.this.isAdded()) {
                return;
            }

            stopRefresh();
            adapter.refreshItem(item);
        }
    }

    /**
     * Flips the read state in memory and in the database, then redraws the row and updates the
     * activity's unread counts.
     */
    private class ToggleReadTask extends BaseAsyncTask<Void, Void, Void> {
        private final int position;
        private FeedItem item;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();

            try {
                item = getFeedItem(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.db.updateRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.db.updateRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!FeedItemListFragment.this.isAdded()) {
                return;
            }

            stopRefresh();
            adapter.refreshItem(item);
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Toggles an episode between played and unplayed through its saved playback position, keeping
     * the read flag in step with it.
     */
    private class TogglePlayedTask extends BaseAsyncTask<Void, Void, Void> {
        private final int position;
        private FeedItem item;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();

            try {
                item = getFeedItem(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // For a duration of 300: a position of 300 resets to 0 and unread, while a
                // position of 120 or none jumps to 300 and read. With no duration or a duration of
                // 0, a positive position resets to 0 and unread, and anything else becomes 1 and
                // read, so the toggle still flips.
                if ((item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null)
                        && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.db.updateRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.db.updateEnclosurePosition(item.getFeedItemId(), 0);
                } else if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                    item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        appContext.db.updateRead(item, true);
                    }
                    appContext.db.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureDuration());
                } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                    item.setEnclosureCurrentPosition(0);
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.db.updateRead(item, false);
                    }
                    appContext.db.updateEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    item.setEnclosureCurrentPosition(1);
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        appContext.db.updateRead(item, true);
                    }
                    appContext.db.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!FeedItemListFragment.this.isAdded()) {
                return;
            }

            stopRefresh();
            adapter.refreshItem(item);
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Marks the whole current source read, then reloads the list and updates the unread counts.
     */
    private class MarkAllReadTask extends BaseAsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read by module id. FeedQuery runs
                // the read-marking for the first SQL entry whose metadata module matches both Id
                // and Guid, then stops. Any other type, and a list without a module, marks only
                // the items currently loaded in the adapter.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.db.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    List<MetadataModuleFeedSql> sqlModules = appContext.metadata.MetadataModuleFeedSqls;
                    List<MetadataModule> modules = appContext.metadata.MetadataModules;
                    for (MetadataModuleFeedSql moduleSql : sqlModules) {
                        for (MetadataModule metadataModule : modules) {
                            if (metadataModule.Id == moduleSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.db.markReadByQuery(moduleSql.Query);
                                return null;
                            }
                        }
                    }
                } else {

                    List<FeedItem> items = adapter.getItems();
                    appContext.db.markRead(items);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!FeedItemListFragment.this.isAdded()) {
                return;
            }

            // Reloads so every row picks up the new read state, instead of redrawing rows one by
            // one.
            loadModuleItems();

            stopRefresh();
            mainActivity.updateUnreadCounts();
        }
    }

    /**
     * Deactivates the module and runs database cleanup off the UI thread, then leaves this screen
     * by popping the back stack.
     */
    private class UnsubscribeTask extends BaseAsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.db.setModuleActive(moduleId, false);
            appContext.db.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!FeedItemListFragment.this.isAdded()) {
                return;
            }

            FeedItemListFragment.this.getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Finds the module that owns the item's feed, through feedMap and a database lookup, and opens
     * it in the activity. The inner module field shadows the fragment's own module.
     */
    private class OpenChannelTask extends BaseAsyncTask<Void, Void, Void> {
        private final int position;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        private Module module;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefresh();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                final FeedItem item = adapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    final Feed feed = feedMap.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.db.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!FeedItemListFragment.this.isAdded()) {
                    return;
                }

                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }

    }

    /**
     * Refreshes the loaded items in place. It re-reads them from the database and, for each row
     * whose fresh copy compares different, copies the change onto the existing object. The adapter
     * is notified only when something changed, and paging and scroll position stay as they are.
     */
    private class UpdateItemsTask extends BaseAsyncTask<Void, Void, Void> {
        private Hashtable<Long, FeedItem> itemLookup;
        private List<FeedItem> items;

        private boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.db.reloadFeedItems(adapter.getItems());
                itemLookup = new Hashtable<Long, FeedItem>();
                for (FeedItem feedItem : items) {
                    itemLookup.put(feedItem.getFeedItemId(), feedItem);
                }
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null) {
                        // Null slots are skipped above, and ids that are null or negative are
                        // skipped here.
                        if (item.getFeedItemId() == null || item.getFeedItemId() < 0)
                            continue;
                        FeedItem newItem = itemLookup.get(item.getFeedItemId());
                        if (newItem != null && !newItem.compare(item, appContext)) {
                            item.applyChange(newItem);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                stopRefresh();

                if (!(getParentFragment() instanceof ModuleTabFragment)) {
                    updateTitle();
                }

                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }

                // Same empty rule as in onActivityCreated: a count of 1 is only the leading null.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // With a layout manager already attached, this only reapplies the background; a
                // manager is built only if one is missing.
                updateLayout(false, null, false, false);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            updateTask = null;
        }

    }

    /**
     * Marks many items deleted when delete is true, or restores them when it is false. Given null,
     * it collects up to 50000 items from the current source and filters them. Given a list, as on
     * undo, it skips the query and uses that list.
     */
    private class DeleteAllTask extends BaseAsyncTask<Void, Void, Void> {
        private final boolean delete;
        private List<FeedItem> items;
        private List<FeedItem> itemsToDelete;
        private int deletedCount = 0;
        private boolean onlyRead;

        public DeleteAllTask(List<FeedItem> items, boolean delete, boolean onlyRead) {
            this.delete = delete;
            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                hasItems = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                hasItems = true;
            }
        }

        private boolean hasItems;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefresh();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // When onlyRead is set unread items are kept, starred items are always kept, and
                // so are items whose feed metadata disallows deletion. Items without metadata are
                // deleted.
                if (!hasItems) {
                    switch (displayType) {
                        case All:
                            itemsToDelete = appContext.db.getAllFeedItems(50000, 0);
                            break;
                        case Module:
                        case Media:
                            itemsToDelete = appContext.db.getModuleFeedItems(moduleId, 50000, 0);
                            break;
                        case FeedQuery:
                            itemsToDelete = appContext.metadataCache.queryFeedItems(module, 50000, 0);
                            break;
                        case FeedGroup:
                            FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData != null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0) {
                                itemsToDelete = appContext.db.getFeedGroupItems(feedGroupData, 50000, 0);
                            }
                            break;
                        case Search:
                            itemsToDelete = appContext.db.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case Download:
                            itemsToDelete = appContext.db.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000, 0);
                            break;
                    }

                    for (FeedItem item : itemsToDelete) {
                        if (onlyRead && !item.getIsRead())
                            continue;

                        if (item.getIsStar())
                            continue;

                        MetadataModuleFeed mfeed = appContext.metadataCache.moduleFeeds.get(item.getFeed().getFeedId());
                        if (mfeed != null) {
                            if (mfeed.IsAllowDelete) {
                                items.add(item);
                            }
                        } else
                            items.add(item);
                    }
                }

                // deletedCount is the number the database call returns; it is shown in the
                // snackbar.
                if (items != null)
                    deletedCount = appContext.db.setFeedItemsDeleted(items, delete);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!FeedItemListFragment.this.isAdded()) {
                    return;
                }

                if (delete) {
                    loadModuleItems();
                    stopRefresh();

                    mainActivity.updateUnreadCounts();

                    Snackbar snackbar = Snackbar
                            .make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    // Undo restores the same items, through a new task that carries this task's
                    // list.
                    snackbar.setAction(R.string.undo, view -> onUndo(view));
                    snackbar.show();

                    mainActivity.updateBottomBar();
                } else {
                    loadModuleItems();

                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Passing the list with delete set to false restores exactly the items this task removed,
         * without querying again.
         */
        private void onUndo(View v) {
            new DeleteAllTask(items, false, onlyRead).execute();
        }
    }

    /**
     * Deletes or restores one item; notifyUser is also passed on to setFeedItemDeleted. With true,
     * the row disappears at once and undo is offered. With false (the undo path), the write runs
     * and the list reloads after 500ms.
     */
    private class DeleteItemTask extends BaseAsyncTask<Void, Void, Void> {
        private final boolean notifyUser;
        private FeedItem item;

        public DeleteItemTask(FeedItem item, boolean notifyUser) {
            this.item = item;
            this.notifyUser = notifyUser;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feeds whose metadata forbids deletion are skipped before the database write.
                MetadataModuleFeed mfeed = appContext.metadataCache.moduleFeeds.get(item.getFeed().getFeedId());
                if (mfeed != null && !mfeed.IsAllowDelete)
                    return null;

                appContext.db.setFeedItemDeleted(item, notifyUser);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!FeedItemListFragment.this.isAdded()) {
                return;
            }

            if (notifyUser) {
                // The row leaves the adapter and the item leaves the adapter's list, so no reload
                // is needed.
                adapter.removeItem(item);
                List<FeedItem> items = adapter.getItems();
                if (appContext.metadataCache != null && items != null) {
                    items.remove(item);
                }

                Snackbar snackbar = Snackbar
                        .make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);

                snackbar.setAction(R.string.undo, view -> onUndo(view));
                snackbar.show();

                mainActivity.updateBottomBar();
            } else {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadModuleItems();
                    }
                }, 500);
            }
            stopRefresh();
            mainActivity.updateUnreadCounts();
        }

        private void onUndo(View v) {
            new DeleteItemTask(item, false).execute();
        }
    }

    /**
     * Fetches the next 50 items after those already shown. With pageSize 50, the first call
     * (pageIndex 1) reads from offset 50 and the next from offset 100. After a refresh that
     * reloaded 120 items, pageSize is 120 and the first call reads from 120. Preview has no case
     * here, so items stays null and the list ends at once.
     */
    private class LoadItemsTask extends BaseAsyncTask<Void, Void, Void> {
        private List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageIndex goes up even when nothing is queried; RefreshFeedsTask resets it to 0.
                pageIndex++;
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case All:
                            items = appContext.db.getAllFeedItems(50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Download:
                            items = appContext.db.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Media:
                        case Module:
                            items = appContext.db.getModuleFeedItems(moduleId, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case FeedQuery:
                            items = appContext.metadataCache.queryFeedItems(module, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case FeedGroup:
                            FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (feedGroupData != null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0) {
                                items = appContext.db.getFeedGroupItems(feedGroupData, 50, pageSize + (pageIndex - 1) * 50);
                            }
                            break;
                        case Search:
                            items = appContext.db.searchFeedItems(searchTerm, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                    }

                }
                if (!appContext.isAdFree) {
                    // Forced placement continues the slot spacing from the rows already in the
                    // adapter instead of restarting at the top of the new page.
                    insertPlaceholders(items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!FeedItemListFragment.this.isAdded()) {
                    return;
                }

                // An empty page, or one shorter than 50 below, sets endReached, so later scrolls
                // stop querying until the next refresh.
                if (items == null || items.size() == 0) {
                    endReached = true;
                    return;
                }

                adapter.addItems(items);
                itemCount = adapter.getItemCount();
                if (items.size() < 50) {
                    endReached = true;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Full reload: resets paging, rebuilds the module and feed lookups and the feed metadata
     * cache, and queries the first pageSize items for the current source, or parses the remote
     * feed for a preview. It then clears item flags, adds placeholders and the leading null, and
     * hands the list to the adapter.
     */
    private class RefreshFeedsTask extends BaseAsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefresh();
            pageIndex = 0;
            endReached = false;
            if (scrollListener != null)
                scrollListener.reset();

            // For example, after scrolling to 137 rows pageSize becomes 137, so the reload below
            // fetches all of them from offset 0.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }

        }

        private List<FeedItem> items;

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<Module> modules = appContext.db.getModules();
                // Existing entries are replaced by id rather than cleared, unless getModules
                // returns null.
                if (moduleMap == null)
                    moduleMap = new Hashtable<Long, Module>();
                if (modules != null) {
                    for (Module loadedModule : modules) {
                        moduleMap.put(loadedModule.getModuleId(), loadedModule);
                    }
                } else {
                    moduleMap.clear();
                }
                if (moduleId != null) {
                    module = moduleMap.get(moduleId);
                } else {
                    module = null;
                }
                List<Feed> feeds = appContext.db.getFeeds();

                appContext.metadataCache.feeds = feeds;
                if (feedMap == null)
                    feedMap = new Hashtable<Long, Feed>();

                // Each feed is matched to the first metadata entry with the same Guid. Feeds
                // without a match get no entry, and the delete checks treat such feeds as
                // deletable.
                if (appContext.metadataCache.moduleFeeds == null)
                    appContext.metadataCache.moduleFeeds = new Hashtable<Long, MetadataModuleFeed>();
                else
                    appContext.metadataCache.moduleFeeds.clear();

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedMap.put(feed.getFeedId(), feed);
                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.metadataCache.moduleFeeds.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedMap.clear();
                }

                appContext.metadataCache.feedMap = feedMap;

                switch (displayType) {
                    case All:
                        // pageIndex is 0 after onPreExecute, so each query here reads pageSize
                        // items from offset 0.
                        items = appContext.db.getAllFeedItems(pageSize * (pageIndex + 1), 0);
                        break;
                    case Module:
                    case Media:
                        items = appContext.db.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedQuery:
                        items = appContext.metadataCache.queryFeedItems(module, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedGroup:
                        FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (feedGroupData != null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0) {
                            items = appContext.db.getFeedGroupItems(feedGroupData, pageSize * (pageIndex + 1), 0);
                        }
                        break;
                    case Search:
                        items = appContext.db.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    case Download:
                        items = appContext.db.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), pageSize * (pageIndex + 1), 0);
                        break;
                    // Tries RSS, then Atom, then RDF, moving on only when the previous parser
                    // returned null or Failed, and tags the feed type of the first success.
                    case Preview:
                        Feed previewFeed = new Feed();
                        previewFeed.setLink(previewLink);
                        try {
                            ParseResult parseResult = null;
                            RssParser rssHandler = new RssParser(appContext);
                            parseResult = rssHandler.parse(previewFeed);
                            if (parseResult != null && parseResult.getStatus() == ParseResult.ResultStatus.Success) {
                                parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (parseResult == null || parseResult.getStatus() == ParseResult.ResultStatus.Failed) {
                                AtomParser atomHandler = new AtomParser(appContext);
                                parseResult = atomHandler.parse(previewFeed);
                                if (parseResult != null && parseResult.getStatus() == ParseResult.ResultStatus.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (parseResult == null || parseResult.getStatus() == ParseResult.ResultStatus.Failed) {
                                RdfParser rdfHandler = new RdfParser(appContext);
                                parseResult = rdfHandler.parse(previewFeed);
                                if (parseResult != null && parseResult.getStatus() == ParseResult.ResultStatus.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }

                            }

                            if (parseResult != null && parseResult.getStatus() != ParseResult.ResultStatus.Failed && parseResult.getFeed() != null && parseResult.getFeed().getFeedItems() != null) {
                                // NoChange returns before the shared steps below, leaving items
                                // unset.
                                if (parseResult.getStatus() == ParseResult.ResultStatus.NoChange) {
                                    return null;
                                }
                                items = parseResult.getFeed().getFeedItems();
                                // Preview items belong to a synthetic feed with id -1, stored in
                                // metadataCache.feedMap, and get sequential ids from 0. Each item
                                // is prepared by the sync manager in the same way as synced items.
                                module = new Module();

                                Feed feed = new Feed();
                                feed.setFeedId(-1L);
                                feed.setLink(previewLink);
                                feed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0)
                                    feed.setImageLink(previewImages.get(0));
                                appContext.metadataCache.feedMap.put(feed.getFeedId(), feed);

                                long id = 0;
                                for (FeedItem item : items) {
                                    item.setFeed(feed);
                                    item.setFeedItemId(id);
                                    appContext.syncManager.prepareFeedItem(feed, item);
                                    id++;
                                }
                                appContext.syncManager.prepareFeedItems(items, false);
                                break;
                            }
                            return null;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }

                        break;
                }

                if (items == null)
                    items = new ArrayList<FeedItem>();

                // Counted before placeholders and the leading null are added.
                itemCount = items.size();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.isAdFree) {
                    insertPlaceholders(items, false, false);
                }

                // The leading null that every list built here carries; the empty check compares
                // against it.
                items.add(0, null);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                stopRefresh();

                if (!(getParentFragment() instanceof ModuleTabFragment)) {
                    updateTitle();
                }

                // An attached adapter just receives the new list. Otherwise updateLayout builds an
                // adapter and, if needed, a layout manager around it.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    updateLayout(true, items, false, false);
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            refreshTask = null;
        }
    }

    /**
     * Positions index the adapter directly, so a null slot returns null and callers check for
     * that.
     */
    private FeedItem getFeedItem(int position) {
        return adapter.getItem(position);
    }


    /**
     * Collects the ids of every request the tracker holds. Each request id must parse as a long,
     * as the feed item ids that downloadItem uses do.
     */
    private List<Long> getDownloadIds() {
        List<Long> downloadIdList = new ArrayList<>();
        Map<Uri, Download> downloads = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        for (Download download : downloads.values()) {
            if (download != null) {
                if (download.request != null) {
                    downloadIdList.add(Long.parseLong(download.request.id));
                }
            }
        }

        return downloadIdList;
    }

    // Removes old null slots if asked, then inserts a null slot after every "step" items.
    private void insertPlaceholders(List<FeedItem> items, boolean hasNull, boolean force) {
        // With hasNull set, every null is removed, including any leading one, so callers add the
        // header null back afterwards.
        if (hasNull) {
            Iterator<FeedItem> it = items.iterator();
            while (it.hasNext()) {
                FeedItem item = it.next();
                if (item == null) {
                    it.remove();
                }
            }
        }

        // Width columns are worked out the same way as in updateLayout, so slot spacing matches
        // the grid being drawn.
        int numColumns = 1;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        if (getActivity() != null) {
            numColumns = 1;
            if (dpWidth >= 640 + spacing * 2 + 20) {
                numColumns = 2;
            }
            if (dpWidth >= 960 + spacing * 2 + 20) {
                numColumns = 2;
            }
        }

        int columns = numColumns;
        // step is 10 for lists and single-width cards. Multi-column layouts use five rows' worth:
        // a GRID on one width column has columns 3 and step 15.
        int step = 10;
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(appContext.settings.getDefaultLayout());

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                columns = numColumns * 3;
                step = columns * 5;
                if (module.getLayout().equals("TILE")) {
                    columns = numColumns * 2;
                    step = columns * 5;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = numColumns * 2;
                        step = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = numColumns * 3;
                        step = columns * 5;
                    } else {
                        columns = numColumns;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = numColumns * 2;
                        step = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = numColumns * 3;
                        step = columns * 5;
                    } else {
                        columns = numColumns;
                    }
                }

            }
        }

        // Forced placement continues from the adapter's existing rows. For example, a LIST adapter
        // holding 25 entries gives offset (25 - 1 - 2) % 11 = 0, so a new page gets nulls at 10,
        // 21, 32 and onward.
        if (force && !hasNull) {
            int offset = (adapter.getItems().size() - columns - 2) % (step + 1);

            if (items != null) {
                for (int i = step - offset; i <= items.size(); i += step + 1) {
                    items.add(i, null);
                }
            }
        } else {
            if (items != null) {
                // For a LIST with 25 items, nulls go in at 1, 12 and 23. Each insert shifts the
                // rest by one, and the index advances by step + 1.
                for (int i = columns; i <= items.size(); i += step + 1) {
                    items.add(i, null);
                }
            }
        }
    }

    /**
     * Checks each visible row against the download tracker and the player, and redraws only rows
     * whose state changed, passing the item as the change payload.
     */
    private void refreshDownloadStates() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) return;
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            for (int i = firstVisible; i <= lastVisible; i++) {
                FeedItem itemDto = adapter.getItem(i);
                if (itemDto != null) {
                    if (itemDto.getFeedItemId() == null || itemDto.getFeedItemId() < 0)
                        continue;

                    if (itemDto.getEnclosureLink() != null && downloadTracker != null) {
                        Download download = downloadTracker.getDownload(itemDto.getMediaUrl());
                        if (download != null) {
                            // A row is redrawn when the tracker's state or percentage differs from
                            // the values cached on the item, and those values are updated first.
                            if (itemDto.DownloadState != download.state || itemDto.PercentDownloaded != download.getPercentDownloaded()) {
                                itemDto.DownloadState = download.state;
                                itemDto.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(i, itemDto);
                                ErrorLogger.debug("mAdapter: " + i);
                            }
                        } else if (itemDto.DownloadState != -2 && itemDto.DownloadState != -1) {
                            // Without a tracker entry the state is set to -1, unless it is already
                            // -1 or -2.
                            itemDto.DownloadState = -1;
                            adapter.notifyItemChanged(i, itemDto);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    }

                    // Redraws a row whose isPlaying flag disagrees with
                    // appContext.playingFeedItemId. The check below also redraws the playing row
                    // when its playState differs from the app's.
                    if ((!itemDto.isPlaying && itemDto.getFeedItemId().equals(appContext.playingFeedItemId))
                            || (itemDto.isPlaying && !itemDto.getFeedItemId().equals(appContext.playingFeedItemId))) {
                        adapter.notifyItemChanged(i, itemDto);
                        ErrorLogger.debug("mAdapter: " + i);
                    }

                    if (itemDto.isPlaying && itemDto.getFeedItemId().equals(appContext.playingFeedItemId) && itemDto.playState != appContext.playState) {
                        adapter.notifyItemChanged(i, itemDto);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Reposts on the view rather than on handler, so the loop runs every second until the view
        // is gone.
        if (getView() != null)
            getView().postDelayed(refreshStatesRunnable, 1000);
    }

    /**
     * Reloads the list whenever the bottom sheet is hidden or collapsed. It is registered in
     * onResume and removed in onPause.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@androidx.annotation.NonNull View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    loadModuleItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    loadModuleItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(@androidx.annotation.NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Implemented by the host activity and checked in onAttach. openItem calls onArticleSelected
     * with the list, the paging state, the source and the tapped position.
     */
    public interface PlayListener {
        void onArticleSelected(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int startIndex, Long selectedModuleId);
    }
}
