/*
 * Runs the bookshelf screen. It shows the signed-in user's books in a RecyclerView as a list or a
 * grid, filtered by a reading-state tab and a three-level category selection. onCreate builds the
 * views, checks the stored JWT timing for CDI users, and asks BookshelfPrefs to load saved shelf
 * data. After that, Otto @Subscribe handlers do most of the work: onBookRestored and onBookLoaded
 * fill the adapter, and other handlers react to downloads, stage completion, auth replies, logout
 * and game-asset updates. Sorting, filtering and the category title all read the shared fields
 * viewType, filterOption, filterType, group1Idx..group3Idx and categories, so the order of updates
 * matters.
 */
package com.zalrolix.bookshelf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import com.taldaro.event.download.DownloadEvent;
import com.taldaro.event.download.state.DownloadProgressEvent;
import com.taldaro.event.download.state.DownloadStatusEvent;
import com.taldaro.event.EventBus;
import com.taldaro.event.GameUpdateEvent;
import com.taldaro.common.util.AppUtils;
import com.taldaro.kit.network.NetworkUtils;
import com.taldaro.game.asset.T_GAME_ASSET;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.zalrolix.R;
import com.taldaro.storage.GameAssetStore;
import com.taldaro.task.GameUpdateTask;
import com.taldaro.viewer.reading.ReadAnalyzer;
import com.taldaro.wrapper.Baskia;
import com.zalrolix.ActivityLauncher;
import com.zalrolix.BaseActivity;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.util2.ReadingLogSender;
import com.zalrolix.util2.ReadingLogUploader;
import com.zalrolix.api.ApiRetrofitFactory;
import com.zalrolix.api.auth.AuthService;
import com.zalrolix.api.auth.BookApi;
import com.zalrolix.api.auth.GamePrefs;
import com.zalrolix.api.auth.StudyApi;
import com.zalrolix.bookshelf.adapter.BookshelfAdapter;
import com.zalrolix.bookshelf.decorator.BookshelfGridDecorator;
import com.zalrolix.bookshelf.item.GridBookViewHolder;
import com.zalrolix.bookshelf.navigation.NavigationView;
import com.zalrolix.category.CategoryPopupWindow;
import com.zalrolix.category.CategoryTree;
import com.zalrolix.game.GameAssets;
import com.zalrolix.payload.BookModels;
import com.zalrolix.payload.Results;
import com.zalrolix.rest.delivery.AuthDTO;
import com.zalrolix.rest.delivery.BookDTO;
import com.zalrolix.rest.delivery.GameDTO;
import com.zalrolix.rest.delivery.MdrDTO;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Category;
import com.zalrolix.rest.response.dao.MDRLog;
import com.zalrolix.rest.response.dao.Series;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.util.BookDownloadUtils;
import com.zalrolix.util.DeleteBookTask;
import com.zalrolix.util.DeeplinkUtils;
import com.zalrolix.util.SessionUtils;
import com.zalrolix.view.ProfileView;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener so that a single onClick can route every header and footer tap
 * by view id.
 */
public class BookshelfActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tags outgoing requests such as fetchBooks, fetchUserInfo and ReadingLogSender. Reply
     * handlers like onAccessKeyRenewed and onLatestUserInformation act only when the event's
     * requestCode equals this value.
     */
    public static final int CLASS_REQUEST_CODE = BookshelfActivity.class.hashCode();

    /**
     * Holds either BookshelfPrefs.VIEW_TYPE_LIST or VIEW_TYPE_GRID. setViewType stores it, and
     * onBookRestored takes it from the event's total field.
     */
    private int viewType;
    /**
     * Holds the active reading-state filter. onBookLoaded treats 0 as unset and replaces it with
     * FILTER_ALL.
     */
    private int filterOption;
    /**
     * Comes from the server response. It is passed to CategoryTree, the adapter's sort mode and
     * the category screen or popup.
     */
    private int filterType;
    /**
     * group1Idx..group3Idx hold the selected category for each level. -2 is the value used when
     * nothing is chosen, and updateCategoryTitle shows "All" for it.
     */
    private int group1Idx;
    private int group2Idx;
    private int group3Idx;

    private User user;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ProfileView profileView;
    private ImageButton viewTypeButton;

    private TextView categoryTitleView;
    private TextView allFilterView;
    private TextView notYetFilterView;
    private TextView doneFilterView;

    /**
     * Points at the header tab that is currently highlighted, so setFilterOption can unselect it
     * before highlighting the new one.
     */
    private TextView selectedFilterView;
    /**
     * Built by CategoryTree in onBookLoaded or taken from restored state. It feeds the category
     * title and the tablet popup.
     */
    private ArrayList<Category> categories;

    private View emptyView;

    private RecyclerView.LayoutManager layoutManager;
    private BookshelfGridDecorator itemDecoration;
    private BookshelfAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * True when onBookRestored received synced state. onBookLoaded then keeps the restored filter
     * and category instead of resetting them to the defaults.
     */
    private boolean restored;
    /**
     * Holds the most recent game update task so onDestroy can cancel it if it is still running.
     */
    private GameUpdateTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookshelf);

        Object obj = getIntent().getSerializableExtra("user");
        // Prefers a User passed in the "user" extra and otherwise falls back to User.get(this).
        // The profile image handlers remove this extra so that a later onCreate reloads the user.
        user = (obj != null && obj instanceof User) ? (User) obj : User.get(this);

        // Without a user nothing below can run, because it reads user fields such as profile_img.
        // The method therefore opens login, finishes, and returns before any view setup.
        if (user == null) {
            ActivityLauncher.openLogin(this, null);
            finish();
            return;
        }

        // The drawer and toolbar toggle exist only on phones. On other devices drawerLayout stays
        // null, which is why every later drawer call checks for null.
        if (AppUtils.isPhone(this)) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            drawerLayout = findViewById(R.id.drawer_layout);
            drawerToggle = new ActionBarDrawerToggle(
                    this,
                    drawerLayout,
                    toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);

            drawerLayout.addDrawerListener(drawerToggle);

            // Makes the toggle icon match the drawer's current open or closed state right after
            // the listener is attached.
            drawerToggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.initialize();
        }

        // Only a Nexus 7 is forced to the grid; elsewhere the stored list/grid choice is kept.
        viewType = BookshelfPrefs.resolveViewType(this, "Nexus 7".equals(Build.MODEL));

        profileView = findViewById(R.id.footer_profile);
        viewTypeButton = findViewById(R.id.header_view_type);
        // The button always shows the icon of the mode it switches to: in list mode it shows the
        // grid icon.
        viewTypeButton.setImageResource(isListView()
                ? R.drawable.ic_menu_grid : R.drawable.ic_menu_list);
        viewTypeButton.setOnClickListener(this);

        categoryTitleView = findViewById(R.id.header_all);
        categoryTitleView.setSelected(true);
        categoryTitleView.setOnClickListener(this);

        emptyView = findViewById(R.id.bookshelf_empty);
        TextView emptyTextView = findViewById(R.id.bookshelf_empty_text);
        // The empty-state text is parsed as HTML, and LinkMovementMethod makes any links in it
        // tappable.
        emptyTextView.setText(Html.fromHtml(getString(R.string.bookshelf_empty)));
        emptyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        allFilterView = findViewById(R.id.header_filter_by_all);
        notYetFilterView = findViewById(R.id.header_filter_by_not_yet);
        doneFilterView = findViewById(R.id.header_filter_by_done);
        allFilterView.setOnClickListener(this);
        notYetFilterView.setOnClickListener(this);
        doneFilterView.setOnClickListener(this);

        // The All tab starts as the highlighted view so that the first setFilterOption call has a
        // tab to unselect.
        selectedFilterView = allFilterView;

        // Picks the layout manager from viewType. The grid's span count comes from
        // BookshelfGridDecorator, so items and decoration agree on columns.
        layoutManager = isListView() ?
                new LinearLayoutManager(this) : new GridLayoutManager(this, BookshelfGridDecorator.getSpanCount(this));

        itemDecoration = new BookshelfGridDecorator(this, viewType, false);

        adapter = new BookshelfAdapter(this, viewType);
        recyclerView = findViewById(R.id.bookshelf);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Applies the decoration's margins only after it has been added to the RecyclerView.
        itemDecoration.applyMargins(recyclerView);

        findViewById(R.id.header_search).setOnClickListener(this);
        findViewById(R.id.footer_profile).setOnClickListener(this);
        findViewById(R.id.footer_reading_chart).setOnClickListener(this);
        findViewById(R.id.footer_my_words).setOnClickListener(this);

        if (user != null) {
            ImageView logoView = findViewById(R.id.header_logo);

            // For CDI users, the stored "nbf" and "exp" strings are parsed as millisecond longs
            // and compared with the current time. This only happens when both are present and the
            // activity was not started with a data URI. If nbf is earlier than now, the JWT is
            // refreshed. Otherwise, if exp is earlier than now, a non-cancelable dialog appears
            // whose OK logs out. Example: nbf=1000 and now=5000 takes the refresh branch, so the
            // dialog is reached only when nbf is not before now.
            if (ClientUtils.isCdiUser(user)) { // CDN User
                logoView.setImageResource(R.drawable.logo_cdn);

                if (PreferenceStore.getString(this, "nbf") != null && PreferenceStore.getString(this, "exp") != null) {
                    long nbf = Long.parseLong(PreferenceStore.getString(this, "nbf"));
                    long exp = Long.parseLong(PreferenceStore.getString(this, "exp"));
                    long currentTimestamp = System.currentTimeMillis();

                    if (getIntent().getData() == null) {
                        if (nbf < currentTimestamp) {
                            AuthService.refreshJwt(this);
                        } else if (exp < currentTimestamp) {
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.alert_invalid_jwt_timestamp)
                                    .setPositiveButton(R.string.okay, (dialog, option) -> onJwtExpiredConfirmed(dialog, option))
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                }
            } else if (ClientUtils.isPolyUser(user)) { // Poly User
                // Only Poly users get the reading chart footer button made visible.
                logoView.setImageResource(R.drawable.logo_poly);
                findViewById(R.id.footer_reading_chart).setVisibility(View.VISIBLE);
            }
        }

        // Access-key deep links are handled here at launch as well as in onNewIntent.
        handleAccessKeyIntent(getIntent());

        Baskia.loadImage(this, profileView, user.profile_img, R.drawable.profile_placeholder);

        // Passes true only on a fresh launch (no saved instance state).
        BookshelfPrefs.loadBookshelfData(this, savedInstanceState == null);

        // Pending MDR logs and reading logs are sent each time the screen is created.
        StudyApi.uploadMdrLogs(this, MDRLog.cache(this));
        new ReadingLogSender(this, CLASS_REQUEST_CODE).execute();
        new ReadingLogUploader(this).execute();
    }

    /**
     * Opens the book named by a deep link. It passes the adapter's matching Book (from
     * findBookById) and the link's stage. The work is skipped when there is no adapter yet or the
     * book id is empty.
     */
    private void handleDataIntent(Intent intent) {
        if (adapter != null && DeeplinkUtils.getBookId(intent).length() != 0) {
            String bid = DeeplinkUtils.getBookId(intent);

            DeeplinkUtils.handleOpenBookLink(
                    this,
                    intent.getData(),
                    adapter.findBookById(bid),
                    DeeplinkUtils.getStage(intent));
        }

        // Clears the data URI on the activity's own intent. Without this, every later
        // onBookLoaded, which calls handleDataIntent(getIntent()), would open the same book again,
        // and onCreate's JWT check would keep being skipped.
        getIntent().setData(null);
    }

    /**
     * For Poly deep links, the access key is stored under "access_key" and a user-info request is
     * sent with CLASS_REQUEST_CODE; onLatestUserInformation handles the reply. The request is
     * skipped when offline or when the key is empty. The phone drawer is closed afterwards in
     * every case.
     */
    private void handleAccessKeyIntent(Intent intent) {
        if (ClientUtils.isPolyDeepLink(intent)) {
            String accessKey = DeeplinkUtils.getAccessKey(intent);

            if (NetworkUtils.isConnected(this) && accessKey.length() != 0) {
                PreferenceStore.putString(this, "access_key", accessKey);

                AuthService.fetchUserInfo(this, CLASS_REQUEST_CODE);
            }
        }

        if (AppUtils.isPhone(this) && drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    private boolean isListView() {
        return viewType == BookshelfPrefs.VIEW_TYPE_LIST;
    }

    /**
     * Both confirm callbacks come from non-cancelable dialogs, so logging out is the only way to
     * leave them.
     */
    private void onInvalidDeviceConfirmed(DialogInterface dialog, int option) {
        SessionUtils.logoutAndNotify(this, true);
    }

    private void onJwtExpiredConfirmed(DialogInterface dialog, int option) {
        SessionUtils.logoutAndNotify(this, true);
    }

    /**
     * Reopens login with a URI built from the access key and the new user's client_id, then
     * finishes this screen.
     */
    private void switchUser(String accessKey, User user) {
        ActivityLauncher.openLogin(this, DeeplinkUtils.buildOpenBookUri(accessKey, user.client_id));
        finish();
    }

    /* Game Update */

    private void startGameUpdate(ArrayList<T_GAME_ASSET> assets, GameDTO.GetUpToDateGames dto, DialogInterface dialog, int option) {
        // This is the path taken after the user confirms the dialog. It differs from the silent
        // path in onUpToDateGames only in the boolean argument, which is true here.
        loadTask = new GameUpdateTask(
                this,
                assets,
                getString(R.string.game_update_progress),
                true,
                dto.autoUpdate);

        loadTask.execute();
    }

    /* Private */

    private void markStageCompleted(String bid, int stage) {
        // Saved reading pages for this book and user are dropped only for stages 2 and 3.
        if (stage == 2 || stage == 3) {
            ReadAnalyzer.removeSavedPagesFor(this, stage, bid, user.id);
        }

        ArrayList<Book> bookList = adapter.getAllBooks();

        // If the adapter holds books, the book's marker is updated and the whole list is
        // re-cached. With no books loaded, the stored shelf timestamp is reset instead.
        if (bookList != null && bookList.size() > 0) {
            adapter.updateMarker(bid, stage);

            Book.cache(this, bookList, false);
        } else {
            BookshelfPrefs.resetTimestamp(this);
        }
    }

    /**
     * Re-sorts only when the option actually changes. Calling it with the current value just moves
     * the tab highlight, which onBookLoaded and onBookRestored rely on after doing their own sort.
     */
    private void setFilterOption(int option) {
        if (filterOption != option) {
            // The sort order must be applied before sortBooks runs. The title is updated after
            // sorting because it reads adapter.getItemCount().
            adapter.applySortOrder(option);
            adapter.sortBooks(group1Idx, group2Idx, group3Idx);
            updateCategoryTitle(group1Idx, group2Idx, group3Idx);

            adapter.notifyDataSetChanged();

            recyclerView.scrollToPosition(0);

            BookshelfPrefs.setSortOption(this, option);

            emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }

        filterOption = option;

        selectedFilterView.setSelected(false);

        // An option that matches none of these cases leaves the previous tab re-selected.
        switch (option) {
            case BookshelfPrefs.FILTER_NOT_YET:
                selectedFilterView = notYetFilterView;
                break;

            case BookshelfPrefs.FILTER_DONE:
                selectedFilterView = doneFilterView;
                break;

            case BookshelfPrefs.FILTER_ALL:
                selectedFilterView = allFilterView;
                break;
        }

        selectedFilterView.setSelected(true);
        selectedFilterView.setTypeface(ResourcesCompat.getFont(this, R.font.notokr_bold));
    }

    /**
     * Example: group1=-2 with 12 items gives "All" and 12 in the bookshelf_category_series string.
     * Any other group1 takes its title from the category tree for the three indices.
     */
    private void updateCategoryTitle(int group1, int group2, int group3) {
        if (group1 == -2 || group1 == 0) {
            categoryTitleView.setText(getString(R.string.bookshelf_category_series, "All", adapter.getItemCount()));
        } else {
            String categoryTitle = Category.getTitle(categories, group1, group2, group3);
            categoryTitleView.setText(getString(R.string.bookshelf_category_series, categoryTitle, adapter.getItemCount()));
        }
    }

    /**
     * A new layout manager is built on every switch because list and grid need different manager
     * classes. The adapter and decoration are switched before the manager is swapped, and the
     * choice is saved to prefs.
     */
    private void setViewType(int toViewType) {
        viewType = toViewType;
        viewTypeButton.setImageResource(isListView()
                ? R.drawable.ic_menu_grid : R.drawable.ic_menu_list);

        layoutManager = isListView()
                ? new LinearLayoutManager(this) : new GridLayoutManager(this, BookshelfGridDecorator.getSpanCount(this));

        adapter.setViewType(viewType);
        itemDecoration.setLayoutMode(viewType);
        itemDecoration.applyMargins(recyclerView);
        recyclerView.setLayoutManager(layoutManager);

        BookshelfPrefs.setViewType(this, viewType);
    }

    /* Event Handler */

    @Subscribe
    public void onAccessKeyRenewed(AuthDTO.AccessKeyRenewed event) {
        // Shows the logout dialog only when this screen's own renewal request failed.
        if (event.requestCode == CLASS_REQUEST_CODE && !event.success) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.alert_invalid_device_check_device_list)
                    .setPositiveButton(R.string.okay, (dialog, option) -> onInvalidDeviceConfirmed(dialog, option))
                    .setCancelable(false)
                    .show();
        }
    }

    @Subscribe
    public void onAutoLogout(Results.EmptyResult event) {
        SessionUtils.logoutAndNotify(this, true);
    }

    /**
     * 1) First use the back button to close NavigationDrawer if visible.
     * 2) Second use it to finish BookshelfActivity.
     **/
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    @Subscribe
    public void onBookDeleted(BookModels.BookItem event) {
        adapter.markBookStatus(event.book.bid);
        BookshelfPrefs.resetTimestamp(this);

        // delete Backdoor book will re-fetch books
        if (Series.ID_BACKDOOR == event.book.ser_idx) {
            BookApi.fetchBooks(this, CLASS_REQUEST_CODE);
        }
    }

    @Subscribe
    public void onBookLoaded(BookDTO.List event) {
        if (event.success) {
            emptyView.setVisibility(event.response.books.size() == 0 ? View.VISIBLE : View.GONE);

            event.response.books = BookListHelper.prepareBooksWithCache(this, event.response.books, true);

            if (!restored ) {
                filterOption = (filterOption == 0) ? BookshelfPrefs.FILTER_ALL : filterOption;
                group1Idx = user.default_group_idx != -1 ? user.default_group_idx : -2;
                group2Idx = -2;
                group3Idx = -2;

                BookshelfPrefs.setCategoryOption(this, 1, group1Idx);
                BookshelfPrefs.setCategoryOption(this, 2, group2Idx);
            }

            filterType = event.response.filterType;

            // The category tree is rebuilt from the response before sorting, because sortBooks and
            // updateCategoryTitle use the group indices against this data.
            categories = CategoryTree.buildCategoryTree(filterType, event.response.filter, event.response.totalCount);

            adapter.setSortMode(filterType);
            adapter.setBookLists(event.response.books, event.response.expires);
            adapter.applySortOrder(filterOption);
            adapter.sortBooks(group1Idx, group2Idx, group3Idx);
            adapter.notifyDataSetChanged();

            recyclerView.scrollToPosition(0);

            setFilterOption(filterOption);
            updateCategoryTitle(group1Idx, group2Idx, group3Idx);

            // Books, expired books and categories are cached separately. The boolean passed to
            // Book.cache marks the expired list.
            Book.cache(this, event.response.books, false);
            Book.cache(this, event.response.expires, true);
            Category.cache(this, categories);

            BookshelfPrefs.setTimestamp(this, System.currentTimeMillis());
            BookshelfPrefs.setCategoryType(this, event.response.filterType);
            // A pending deep link is handled only now, when findBookById can find the book among
            // the loaded books.
            handleDataIntent(getIntent());

            // A game update check runs only when online and GamePrefs reports that an update is
            // due.
            if (NetworkUtils.isConnected(this) && GamePrefs.needsGameUpdate(this)) {
                GamePrefs.updateGames(this, adapter.getAllBooks());
            }
        } else {
            // On failure the empty view reflects whatever the adapter already holds.
            emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Subscribe
    public void onBookReDownload(BookModels.BookHolder event) {
        new DeleteBookTask(this, event.book).execute();
    }

    @Subscribe
    public void onBookRestored(BookModels.LibraryState event) {
        // Restores the shelf from the event's fields as named: total, page, categories, limit,
        // version, progress and status. The adapter restores its own state from the same event.
        restored = event.synced;

        if (restored) {
            viewType = event.total;
            filterOption = event.page;
            categories = event.categories;
            filterType = event.limit;
            group1Idx = event.version;
            group2Idx = event.progress;
            group3Idx = event.status;

            adapter.restoreState(event);
            adapter.notifyDataSetChanged();

            setFilterOption(filterOption);
            updateCategoryTitle(group1Idx, group2Idx, group3Idx);
        }

        // Books are fetched again when the event's loaded flag is set or when more than
        // THREE_MINUTES_MILLIS have passed since its timestamp. Example: restored data saved four
        // minutes ago triggers a fetch, while data saved one minute ago with loaded false is shown
        // as is.
        if (event.loaded || (System.currentTimeMillis() - event.timestamp) > BookshelfPrefs.THREE_MINUTES_MILLIS) {
            BookApi.fetchBooks(this, CLASS_REQUEST_CODE);
        }
    }

    @Subscribe
    public void onCategorySelected(BookModels.TripleCount event) {
        group1Idx = event.first;
        group2Idx = event.second;
        group3Idx = event.third;

        BookshelfPrefs.setCategoryOption(this, 1, group1Idx);
        BookshelfPrefs.setCategoryOption(this, 2, group2Idx);
        BookshelfPrefs.setCategoryOption(this, 3, group3Idx);

        adapter.applySortOrder(BookshelfPrefs.FILTER_ALL);
        adapter.sortBooks(group1Idx, group2Idx, group3Idx);
        adapter.notifyDataSetChanged();

        recyclerView.scrollToPosition(0);

        setFilterOption(BookshelfPrefs.FILTER_ALL);
        updateCategoryTitle(event.first, event.second, event.third);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_filter_by_not_yet:
                setFilterOption(BookshelfPrefs.FILTER_NOT_YET);
                break;

            case R.id.header_filter_by_done:
                setFilterOption(BookshelfPrefs.FILTER_DONE);
                break;

            // On phones the category picker opens as a separate screen. Elsewhere it is a popup
            // drop-down anchored to the tapped header view.
            case R.id.header_all:
                if (AppUtils.isPhone(this)) {
                    ActivityLauncher.openCategory(this, filterType, group1Idx, group2Idx, group3Idx);
                } else {
                    CategoryPopupWindow popup = new CategoryPopupWindow(
                            this,
                            filterType,
                            categories,
                            group1Idx,
                            group2Idx,
                            group3Idx);
                    popup.showAsDropDown(view);
                }
                break;

            case R.id.header_filter_by_all:
                setFilterOption(BookshelfPrefs.FILTER_ALL);
                break;

            case R.id.header_search:
                ActivityLauncher.openSearchBook(this);
                break;

            case R.id.header_view_type:
                // Toggles to whichever mode is not currently active.
                setViewType(isListView() ? BookshelfPrefs.VIEW_TYPE_GRID : BookshelfPrefs.VIEW_TYPE_LIST);
                break;

            case R.id.footer_profile:
                ActivityLauncher.openProfile(this);
                break;

            case R.id.footer_reading_chart:
                ActivityLauncher.openChart(this, adapter.getLatestBookId());
                break;

            case R.id.footer_my_words:
                ActivityLauncher.openWordList(this);
                break;
        }
    }

    @Subscribe
    public void onDeepLinkAction(BookModels.BookFlag event) {
        // When the flag is set, the book opens directly at stage 3. Otherwise it is downloaded
        // through BookshelfPrefs.
        if (event.flag) {
            StageChooser.startStage(this, 3, event.book);
        } else {
            BookshelfPrefs.downloadBook(this, event.book, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the grid holder's size, which is held statically, and detaches the drawer
        // listener on phones.
        super.onDestroy();

        GridBookViewHolder.resetGridSize();

        if (AppUtils.isPhone(this) && drawerLayout != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }

        // The running game update is cancelled only when the activity is really finishing, not
        // when it is being recreated.
        if (isFinishing() && loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }

    @Subscribe
    public void onDownloadPrepared(DownloadEvent.Prepared event) {
        // Answers a prepared download by posting a Start event for the same book id.
        EventBus.post(new DownloadEvent.Start(event.bookId));
    }

    @Subscribe
    public void onDownloadProgressUpdated(DownloadProgressEvent event) {
        adapter.onDownloadProgress(event);
    }

    @Subscribe
    public void onDownloadStatusChanged(DownloadStatusEvent event) {
        // The book's info is shown before the adapter applies the new download status.
        adapter.showBookInfo(event.bookId);
        adapter.onStatusChanged(event);
    }

    @Subscribe
    public void onDrawerClose(BookModels.EmptyState event) {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Subscribe
    public void onFilterOptionChange(BookModels.CountHolder event) {
        // The event's count field carries the filter option to apply.
        setFilterOption(event.count);
    }

    @Subscribe
    public void onGameUpdateFinished(GameUpdateEvent.Finished event) {
        // The pending flag and the update cache are cleared only when the update succeeded and an
        // update was actually pending.
        if (event.success && GameAssets.isGameUpdatePending(this)) {
            GamePrefs.setUpdatePending(this, false);
            GameAssets.GameUpdateCache.clear(this);
        }
    }

    @Subscribe
    public void onJWTRefreshComplete(AuthDTO.JWTRefresh event) {
        // JWT claims are saved only when both the HTTP status and the body code are 200. A 200
        // response with another body code shows an error toast, and other HTTP statuses are
        // ignored.
        if (event.httpStatus == 200) {
            if (event.response.code == 200) {
                ClientUtils.saveJwtClaims(this, event.response.jwt);
            } else {
                ApiRetrofitFactory.showErrorToast(this, event.response.code);
            }
        }
    }

    @Subscribe
    public void onLastRead(BookModels.TimedKey event) {
        // The read time is always recorded. Moving the book to the top, scrolling, re-caching and
        // animating from the header happen only while filterOption equals 2.
        adapter.setLatestTime(event.key, event.timestamp);

        if (filterOption == 2) {
            adapter.moveToTop(event.key);
            recyclerView.scrollToPosition(0);

            Book.cache(this, adapter.getAllBooks(), false);

            View headerView = findViewById(R.id.bookshelf_header);
            adapter.animateIn(this, headerView);
        }
    }

    @Subscribe
    public void onLatestUserInformation(AuthDTO.Userinfo event) {
        // The profile image is refreshed when the request succeeded and a user was returned.
        if (event.httpStatus == 200 && event.response.code == 200) {
            if (event.response.user != null) {
                Baskia.loadImage(this, profileView, event.response.user.profile_img,
                        R.drawable.profile_placeholder);
            }
        }

        // For this screen's own request, a Poly user whose id differs from the current one causes
        // an account switch. The stored access key is read before the session is cleared, and
        // switchUser runs 1000 ms later on this thread's looper.
        if (event.requestCode == CLASS_REQUEST_CODE) {
            if (ClientUtils.isPolyUser(event.response.user) && user.id != event.response.user.id) {
                String key = PreferenceStore.getString(this, "access_key");

                SessionUtils.clearSession(this);

                new Handler().postDelayed(() -> switchUser(key, event.response.user), 1000);
            }
        }
    }

    @Subscribe
    public void onLogout(Results.BoolResult event) {
        finish();

        if (event.enabled) {
            ActivityLauncher.openLogin(this, null);
        }
    }

    @Subscribe
    public void onMultiActionRequested(BookModels.BookPosition event) {
        // Multi-actions are handled by BookDownloadUtils, which receives the tapped position and
        // the full book list.
        BookDownloadUtils.handleBookAction(
                this,
                event.position,
                adapter.getAllBooks(),
                event.book);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The access key is handled before the data link, mirroring the order used at launch.
        handleAccessKeyIntent(intent);
        handleDataIntent(intent);
    }

    @Subscribe
    public void onProfileImageDeleted(AuthDTO.ProfileImageDeleted event) {
        if (event.success) {
            profileView.setImageResource(R.drawable.profile_placeholder);

            // Removing the extra makes a later onCreate load the user through User.get instead of
            // the stale serialized copy.
            getIntent().removeExtra("user");
        }
    }

    @Subscribe
    public void onProfileImageUpdated(AuthDTO.ProfileImageUpdated event) {
        if (event.success) {
            Baskia.loadImage(this, profileView, event.response.profile_url,
                    R.drawable.profile_placeholder);

            getIntent().removeExtra("user");
        }
    }

    @Subscribe
    public void onStageComplete(MdrDTO.StageComplete event) {
        if (event.success) {
            // Online completions are applied only on success. The offline variant below always
            // applies.
            markStageCompleted(event.bid, event.stage);
        }
    }

    @Subscribe
    public void onStageCompleteOffline(MdrDTO.StageCompleteOffline event) {
        markStageCompleted(event.bid, event.stage);
    }

    @Subscribe
    public void onUpToDateGames(GameDTO.GetUpToDateGames event) {
        // Only HTTP 200 replies are processed. A forced update queues every engine, theme and
        // content asset. Otherwise only the assets that GameAssets finds outdated against
        // GameAssetStore's stored lists are queued. Example: a forced reply with 2 engines, 1
        // theme and 0 contents queues 3 assets.
        if (event != null &&
                event.httpStatus == 200) {
            if (event.games != null) {
                ArrayList<T_GAME_ASSET> list = new ArrayList<>();

                // A confirmation dialog is used when the user asked for the update or when this is
                // the first game update. Otherwise the update runs without asking.
                boolean showDialog = event.requestByUser || GamePrefs.isFirstGameUpdate(this);

                if (event.forceUpdate) {
                    list.addAll(T_GAME_ASSET.convert(event.games.engines));
                    list.addAll(T_GAME_ASSET.convert(event.games.themes));
                    list.addAll(T_GAME_ASSET.convert(event.games.contents));
                } else {
                    GameAssetStore preferences = GameAssetStore.getInstance(this);

                    list.addAll(GameAssets.filterOutdatedAssets(event.games.engines, preferences.getEngines()));
                    list.addAll(GameAssets.filterOutdatedAssets(event.games.themes, preferences.getThemes()));
                    list.addAll(GameAssets.filterOutdatedAssets(event.games.contents, preferences.getContents()));
                }

                // When nothing needs updating, the pending flag is cleared without starting a
                // task.
                if (list.size() > 0) {
                    if (showDialog) {
                        int msgRes = GamePrefs.isFirstGameUpdate(this)
                                ? R.string.alert_game_first_update : R.string.alert_game_user_update;

                        new AlertDialog.Builder(this)
                                .setMessage(msgRes)
                                .setPositiveButton(R.string.okay, (dialog, option) -> startGameUpdate(list, event, dialog, option))
                                .setCancelable(false)
                                .show();
                    } else {
                        loadTask = new GameUpdateTask(
                                this,
                                list,
                                getString(R.string.game_update_progress),
                                false,
                                event.autoUpdate);

                        loadTask.execute();
                    }
                } else {
                    GamePrefs.setUpdatePending(this, false);
                }
            }

            // The last-check timestamp is saved only for automatic checks, and a reply with no
            // games also clears the pending flag.
            if (event.autoUpdate) {
                GamePrefs.setLatestTimestamp(this, System.currentTimeMillis());
            }

            if (event.games == null) {
                GamePrefs.setUpdatePending(this, false);
            }
        }
    }

    @Subscribe
    public void onViewOptionChange(BookModels.IndexHolder event) {
        // The event's index field carries the view type to switch to.
        setViewType(event.index);
    }

    @Override
    protected String getScreenName() {
        return "Bookshelf";
    }
}
