/*
 * Shows a forum module's account screen as two cards: one for sign-in, messaging, profile and
 * sign-out, and one for forum-wide features. onCreate stores the ApplicationContext, and
 * onActivityCreated reads the module id, fetches the ForumAccount, hides both cards and starts
 * LoadAccountTask. That task fills in any missing forum info and user in the background, then
 * builds AccountListCard and ForumListCard, shows them, fades out the progress bar and invalidates
 * the options menu so the search item is shown or hidden again. Each list row carries an action
 * string that its click listener maps to an activity launch carrying ARG_MODULE_ID. Sign-out
 * clears the stored session and runs AccountSyncTask.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.feed.explorer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.model.forum.ForumAccount;
import app.core.support.BaseAsyncTask;
import app.core.support.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own SearchView listener, so setupSearchView can register it directly;
 * submitting a query opens ForumSearchActivity instead of filtering this screen.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated and passed as ARG_MODULE_ID in
     * every intent this fragment starts.
     */
    public long moduleId;
    /**
     * Fetched once per onActivityCreated; LoadAccountTask reads its forumInfo and user, both cards
     * are built from it, and sign-out sets user to null on this same object.
     */
    public ForumAccount account;
    /**
     * Set in onCreate, which runs before onCreateView and onActivityCreated; both of those
     * dereference it.
     */
    public ApplicationContext appContext;
    /**
     * Both card views start GONE and are made VISIBLE only in LoadAccountTask.onPostExecute, after
     * their card content is set.
     */
    public CardViewNative forumCard;
    public CardViewNative accountCard;
    /**
     * The most recent load. The refresh item only replaces it when it is null or FINISHED, but
     * onActivityCreated and onActivityResult replace it without checking.
     */
    public LoadAccountTask loadTask;
    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchMenuItem = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong yields 0 when ARG_MODULE_ID is absent, so a missing argument silently
        // selects module 0.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = this.appContext.forumManager.getForumAccount(moduleId);

        // The cards are looked up on the activity, not on this fragment's view, so they must
        // already be in the activity's view hierarchy at this point.
        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // Every activity creation starts a fresh load, so rotation or recreation rebuilds both
        // cards.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results with request code 111 trigger a reload; results for any other request code
        // leave the cards as they are.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the system would never invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        // The cast requires the application class to be ApplicationContext; any other application
        // class throws ClassCastException here.
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // Any failure, such as account still being null or a menu item missing from the inflated
        // menu, is logged, and the menu stays as inflated.
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            
            // Search is shown only when guests may search or the user is signed in, and only
            // inside MainActivity. Because LoadAccountTask invalidates the menu after loading,
            // this check runs again once sign-in state is known.
            if ((account.isGuestSearchEnabled() || account.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
                
                // Both branches set the same icons and differ only in tint. The icons are white
                // when white contrasts with the action bar background, and grey600 otherwise.
                if (ColorUtils.getContrastColor(appContext.themeManager.getAppTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout follows the theme. It is inflated with a null root, so it gets no layout
        // params from the container.
        if (this.appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
            // Prevents overlapping loads: pressing refresh twice while a load is running starts
            // only one task.
            if (loadTask == null || loadTask.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }
        // Returns the superclass result, so the refresh item is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the options menu visible again each time the fragment resumes.
        setMenuVisibility(true);
    }

    /**
     * Called through startLoading from LoadAccountTask.onPreExecute. A missing view or progress
     * bar is logged rather than thrown.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The bar is faded instead of hidden at once. It becomes GONE only in
     * FadeOutListener.onAnimationEnd, after the fade completes.
     */
    public final void fadeOutProgress() {
        try {
            if (this.getView() != null) {
                ProgressBar progressBar = this.getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Expects searchView to be non-null. onCreateOptionsMenu assigns it from the search item's
     * action view just before calling this.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(this.getString(R.string.search));

            // The searchable configuration comes from the host activity's component. If the
            // SearchManager is unavailable, that step is skipped but the listeners are still
            // registered.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());

                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returning true tells SearchView the query has been handled, so it does not launch its own
     * default search intent.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        // Collapses the expanded search field so the action bar shows the icon again when the user
        // returns.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to SearchView's default behaviour; nothing is filtered
        // while the user types.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView do its default close behaviour of clearing and
        // iconifying itself.
        return false;
    }

    /**
     * Holds the progress bar whose fade was started, so the end callback can hide that same view.
     */
    public class FadeOutListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * doInBackground returns true when the needed loads complete and false when an exception was
     * logged. onPostExecute rebuilds both cards from account in either case.
     */
    public class LoadAccountTask extends BaseAsyncTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            // Shows the progress bar before the background loading starts.
            startLoading(ForumAccountFragment.this);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Each piece is loaded only while it is still null, so after both are set a
                // refresh skips both loads and just rebuilds the cards.
                if (account.forumInfo == null) {
                    appContext.forumManager.loadForumInfo(moduleId);
                }

                if (account.user == null) {
                    // Load user info
                    if (!appContext.forumManager.isSessionSet()) {
                        String mobileSiteSessionCookie = appContext.preferences.getMobileSiteSessionCookie(account);
                        String mobileSiteFormToken = appContext.preferences.getMobileSiteFormToken(account);
                        appContext.forumManager.setSession(mobileSiteSessionCookie, mobileSiteFormToken);
                    }

                    // Runs whenever account.user is null, which includes guests and the first load
                    // after sign-out.
                    appContext.forumManager.loadUser(moduleId);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // The fragment may have been detached while the task ran. Touching its cards or
            // getActivity after that would fail, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            // display account card
            CardWithList accountCardValue = new AccountListCard(appContext);
            // init builds the header and child rows through initCardHeader and initChildren, so
            // account must be settled before this point.
            accountCardValue.init();
            // The first load attaches the card; later loads, from refresh or activity results,
            // replace the existing one.
            if (getAccountCard(ForumAccountFragment.this).getCard() == null) {
                getAccountCard(ForumAccountFragment.this).setCard(accountCardValue);
            } else {
                getAccountCard(ForumAccountFragment.this).replaceCard(accountCardValue);
            }
            getAccountCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);

            // display forum card
            CardWithList forumCardValue = new ForumListCard(appContext);
            forumCardValue.init();
            // Same set-or-replace rule as the account card, applied to the forum card.
            if (getForumCard(ForumAccountFragment.this).getCard() == null) {
                getForumCard(ForumAccountFragment.this).setCard(forumCardValue);
            } else {
                getForumCard(ForumAccountFragment.this).replaceCard(forumCardValue);
            }
            getForumCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);

            // Fades the progress bar out before the menu is invalidated below.
            finishLoading(ForumAccountFragment.this);
            // Whether Search shows depends on the forum info and user just loaded.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * The header shows only a title. initCardHeader never sets ForumHeader.avatarUrl, so
     * setupInnerViewElements finds it empty and hides the image.
     */
    public class ForumListCard extends CardWithList {

        public List<ListObject> items;

        public ForumListCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Both cards use the same row layout, picked by theme.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            ForumHeader cardHeader = new ForumHeader(getContext());
            cardHeader.setTitle(getString(R.string.forum));
            return cardHeader;
        }

        @Override
        public void initCard() {

        }

        @Override
        public List<ListObject> initChildren() {
            // The list is rebuilt on every init. If neither people nor statistics is enabled, the
            // card shows its header with no rows.
            items = new ArrayList<ListObject>();

            // People
            if (getAccount(ForumAccountFragment.this).isPeopleEnabled()) {
                ForumListItem people = new ForumListItem(this);
                people.title = getString(R.string.people);
                people.action = "PEOPLE";
                people.iconRes = R.drawable.account_outline;
                items.add(people);
            }

            // Statistics
            if (getAccount(ForumAccountFragment.this).isStatisticsEnabled()) {
                ForumListItem statistics = new ForumListItem(this);
                statistics.title = getString(R.string.statistics);
                statistics.action = "STATISTICS";
                statistics.iconRes = R.drawable.label_variant_outline;
                items.add(statistics);
            }

            return items;
        }

        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            // Every row built in initChildren leaves value unassigned, so row_value shows empty
            // text.
            TextView title = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            ForumListItem fi = (ForumListItem) object;
            title.setText(fi.title);
            value.setText(fi.value);
            icon.setImageResource(fi.iconRes);
            // The icon is tinted with the value text's current colour, so it follows the theme's
            // text colour.
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        public class ForumHeader extends CardHeader {
            public String avatarUrl;

            public ForumHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    // set avatar
                    SimpleDraweeView imageView = view.findViewById(R.id.card_header_ico);
                    if (imageView != null) {
                        // A null or empty URL hides the avatar view instead of showing a
                        // placeholder.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            imageView.setVisibility(View.GONE);
                        } else {
                            try {
                                // setOldController lets Fresco reuse the view's existing
                                // controller, and autoplay is off so animated images do not play
                                // by themselves. A bad URL is logged and the title is still set.
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(imageView.getController())
                                        .build();
                                imageView.setController(controller);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle is the value given to setTitle in initCardHeader.
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * action holds the key that the click listener matches against, and it must be one of the
         * strings set in initChildren().
         */
        public class ForumListItem extends DefaultListObject {
            public String action;
            public String title;
            public String value;
            public int iconRes;

            /**
             * Each item binds its own click listener at construction, so rows are clickable as
             * soon as initChildren returns them.
             */
            public ForumListItem(Card parentCard) {
                super(parentCard);
                this.bindClickAction();
            }

            public final void bindClickAction() {
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        // Dispatch is by the clicked object's action string. An action matching
                        // neither branch does nothing.
                        ForumListItem fi = (ForumListItem) object;
                        if (fi.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (fi.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * The rows depend on sign-in state. For example, a signed-out user with sign-up enabled gets
     * Sign in and Sign up. A signed-in user with messages and conversations enabled gets Messages,
     * Conversations, Profile and Sign out.
     */
    public class AccountListCard extends CardWithList {

        public List<ListObject> items;

        public AccountListCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeader cardHeader = new AccountHeader(getContext());

            // If the user is signed in, the user name is used as title
            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                cardHeader.setTitle(account.user.userName);
                cardHeader.avatarUrl = account.user.avatarUrl;
            } else {
                cardHeader.setTitle(getString(R.string.account));
            }

            return cardHeader;
        }

        @Override
        public void initCard() {

        }

        @Override
        public List<ListObject> initChildren() {
            // Rows are added in a fixed order. The signed-out rows (sign in and optional sign up)
            // and the signed-in rows (optional messages and conversations, then profile and sign
            // out) never appear together.
            items = new ArrayList<ListObject>();

            // Sign in
            if (!account.isSignedIn()) {
                AccountListItem signin = new AccountListItem(this);
                signin.title = getString(R.string.sign_in);
                signin.action = "SIGNIN";
                signin.iconRes = R.drawable.account_outline;
                items.add(signin);
            }

            // Sign up
            if (!account.isSignedIn() && account.isSignUpEnabled()) {
                AccountListItem signup = new AccountListItem(this);
                signup.title = getString(R.string.sign_up);
                signup.action = "SIGNUP";
                signup.iconRes = R.drawable.account_outline;
                items.add(signup);
            }

            // Messages
            if (account.isSignedIn() && account.isMessageEnabled()) {
                AccountListItem msgs = new AccountListItem(this);
                msgs.title = getString(R.string.messages);
                msgs.action = "MESSAGE";
                msgs.iconRes = R.drawable.message_text_outline;
                items.add(msgs);
            }

            // Conversations
            if (account.isSignedIn() && account.isConversationEnabled()) {
                AccountListItem conversations = new AccountListItem(this);
                conversations.title = getString(R.string.conversations);
                conversations.action = "CONVERSATION";
                conversations.iconRes = R.drawable.message_text_outline;
                items.add(conversations);
            }

            // Profile
            if (account.isSignedIn()) {
                AccountListItem profile = new AccountListItem(this);
                profile.title = getString(R.string.profile);
                profile.action = "PROFILE";
                profile.iconRes = R.drawable.account_outline;
                items.add(profile);
            }

            // Sign out
            if (account.isSignedIn()) {
                AccountListItem signout = new AccountListItem(this);
                signout.title = getString(R.string.sign_out);
                signout.action = "SIGNOUT";
                signout.iconRes = R.drawable.logout_variant;
                items.add(signout);
            }

            return items;
        }

        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            // As in the forum card, value is never assigned here, so the value column shows empty
            // text.
            TextView title = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            AccountListItem fi = (AccountListItem) object;
            title.setText(fi.title);
            value.setText(fi.value);
            icon.setImageResource(fi.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        /**
         * Unlike ForumHeader, an empty avatarUrl shows a theme-specific default avatar drawable
         * instead of hiding the image.
         */
        public class AccountHeader extends CardHeader {
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    // set avatar
                    SimpleDraweeView imageView = view.findViewById(R.id.card_header_ico);
                    if (imageView != null) {
                        try {
                            // Both branches reuse the view's existing controller and disable
                            // autoplay, differing only in the image source. Any failure is logged,
                            // and the title below is still set.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                DraweeController controller = null;
                                if (appContext.themeManager.isDarkTheme()) {
                                    controller = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(imageView.getController())
                                            .build();
                                } else {
                                    controller = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(imageView.getController())
                                            .build();
                                }

                                imageView.setController(controller);
                            } else {
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(imageView.getController())
                                        .build();

                                imageView.setController(controller);
                            }

                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle is either the signed-in user name or the generic account string
                        // chosen in initCardHeader.
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public class AccountListItem extends DefaultListObject {
            public String action;
            public String title;
            public String value;
            public int iconRes;

            public AccountListItem(Card parentCard) {
                super(parentCard);
                this.bindClickAction();
            }

            public final void bindClickAction() {
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        // Most actions start an activity from appContext. SIGNIN and SIGNUP go
                        // through the host activity's startActivityForResult with request codes 3
                        // and 7, so their results reach the activity.
                        AccountListItem fi = (AccountListItem) object;
                        if (fi.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (fi.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (fi.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (fi.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (fi.action.equals("PROFILE")) {
                            // Sign-in state is checked again at click time, and the user's name
                            // and id are passed along with the module id.
                            if (getAccount(ForumAccountFragment.this).isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", getAccount(ForumAccountFragment.this).user.userName);
                                intent.putExtra("ARG_USER_ID", getAccount(ForumAccountFragment.this).user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (fi.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (fi.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (fi.action.equals("SIGNOUT")) {
                            // A confirmation dialog guards sign-out. The negative button has a
                            // null listener, so choosing it only dismisses the dialog.
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setMessage(getString(R.string.sign_out_prompt));
                            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The local user and the stored cookie and form token are
                                    // cleared before the sync task starts. A later LoadAccountTask
                                    // therefore finds no session to restore. The module reload
                                    // below casts the host to MainActivity.
                                    getAccount(ForumAccountFragment.this).user = null;
                                    appContext.preferences.setMobileSiteSessionCookie(getAccount(ForumAccountFragment.this), null);
                                    appContext.preferences.setMobileSiteFormToken(getAccount(ForumAccountFragment.this), null);
                                    AccountSyncTask syncTask = new AccountSyncTask();
                                    syncTask.execute();
                                    ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.no), null);
                            builder.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Signs out through forumManager in the background and keeps signOut's boolean result in
     * synced. clearSession runs after signOut returns, whatever it returned.
     */
    public class AccountSyncTask extends BaseAsyncTask<Void, Void, Void> {
        public boolean synced;

        @Override
        public Void doInBackground(Void... params) {
            synced = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.clearSession();
            return null;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                // Nothing is done after the detached check; the module reload has already been
                // started by the sign-out handler.
                if (!isAdded()) {
                    return;
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * These static accessors give the inner classes explicit access to the fragment's fields. Each
     * one just returns or forwards to the matching member.
     */
    public static ForumAccount getAccount(ForumAccountFragment forumAccountFragment) {
        return forumAccountFragment.account;
    }

    public static CardViewNative getAccountCard(ForumAccountFragment forumAccountFragment) {
        return forumAccountFragment.accountCard;
    }

    public static CardViewNative getForumCard(ForumAccountFragment forumAccountFragment) {
        return forumAccountFragment.forumCard;
    }

    /**
     * Forwards to showProgress; LoadAccountTask calls this before the load starts.
     */
    public static void startLoading(ForumAccountFragment forumAccountFragment) {
        forumAccountFragment.showProgress();
    }

    /**
     * Forwards to fadeOutProgress; LoadAccountTask calls this once both cards are shown.
     */
    public static void finishLoading(ForumAccountFragment forumAccountFragment) {
        forumAccountFragment.fadeOutProgress();
    }
}
