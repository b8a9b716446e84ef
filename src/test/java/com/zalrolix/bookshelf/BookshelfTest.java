/*
 * Drives the bookshelf screen and the screens it opens under Robolectric, against a server started
 * fresh before each test and reached at R.string.server_url. A test first signs in through signIn,
 * which stores the user record and access key the way the app does. It then opens activities
 * through open(), so that stopServer can destroy them afterwards. Network work runs off the main
 * thread, so waitUntil alternates between advancing the paused main looper and real sleeps until
 * the screen shows the server's answer. Started activities are never launched automatically: a
 * test reads each one with nextStarted and opens it itself.
 */
package com.zalrolix.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.storage.cache.ObjectCache;
import com.taldaro.zalrolix.R;
import com.zalrolix.BootstrapActivity;
import com.zalrolix.auth.LoginActivity;
import com.zalrolix.auth.LogoutActivity;
import com.zalrolix.auth.ProfileActivity;
import com.zalrolix.bookshelf.adapter.BookshelfAdapter;
import com.zalrolix.bookshelf.item.GridBookViewHolder;
import com.zalrolix.category.CategoryActivity;
import com.zalrolix.charts.ChartActivity;
import com.zalrolix.charts.ChartAdapter;
import com.zalrolix.charts.grid.ChartRow;
import com.zalrolix.payload.BookModels;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.Category;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The bookshelf and the screens it opens, signed in at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {

    /**
     * The test application. The shelf, the prefs and the caches all use it as their context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Reassigned per test. The first job test also replaces it after stopping it, so @After
        // always stops whichever server is current.
        server = StandInServer.start();
        // BookshelfPrefs holds on to the preferences of the first app it met (one per process on a
        // phone, one per test here): each test starts from a fresh install's shelf settings
        BookshelfPrefs.setViewType(app, 2);
        // Sort option 7 keeps every book, as BookListHelperTest shows for filterByStatus.
        BookshelfPrefs.setSortOption(app, 7);
        BookshelfPrefs.setTimestamp(app, 0);
        // Sets levels 1 to 3 to -2, which means "all", so no category filter is carried over
        // between tests.
        for (int level = 1; level <= 3; level++) BookshelfPrefs.setCategoryOption(app, level, -2);
    }

    /** Every screen a test opened; closed after it, so none hears the next test's events. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void stopServer() {
        // Runs through every controller that a test opened.
        for (ActivityController<?> controller : opened) {
            // Tests that already destroyed a controller themselves, in order to reopen the shelf,
            // are skipped here, so each controller is torn down only once.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        server.stop();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    // ----- helpers -----

    private JsonObject post(String path, String... fields) throws Exception {
        // fields are read as name/value pairs; an odd count ends with an
        // ArrayIndexOutOfBoundsException on fields[i + 1].
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        Request request = new Request.Builder().url(app.getString(R.string.server_url) + path).post(form.build()).build();
        // try-with-resources closes the response, and its body, once the JSON has been parsed.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Signs in as the app stores it: the access key and the user record the server gives for it. */
    private User signIn(String accessKey) throws Exception {
        // The "user" member of the server's reply becomes the stored User. Tests later compare its
        // name and cdi_store with what the screens show.
        User user = new Gson().fromJson(post("auth/userinfo", "accessKey", accessKey).get("user"), User.class);
        user.set(app);
        PreferenceStore.putString(app, "access_key", accessKey);
        return user;
    }

    /** Leo, a store (CDI) user: B1001, B1002 and the expired B1003. */
    private User signInLeo() throws Exception {
        // This user authenticates with an id and password to get a key first. Only then is the key
        // exchanged for the user record.
        return signIn(post("authenticate/cdi", "userId", "leo", "password", "reading2").get("accessKey").getAsString());
    }

    /** Ava, a partner (POLY) user: B1001, B1002 and B1003. */
    private User signInAva() throws Exception {
        // The partner key is used as the access key directly, without an authenticate call.
        return signIn("partner-key-ava");
    }

    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds, each advancing 50 ms of looper time and sleeping 50 ms of real time,
        // which gives up after about five real seconds.
        for (int i = 0; i < 100; i++) {
            // Idling first lets results that background threads posted to the main thread run
            // before the condition is read.
            idleFor(50);
            if (condition.getAsBoolean()) return;
            // The real sleep gives network threads time to finish, since looper time alone doesn't
            // move them.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    private static void idleFor(long ms) {
        // Advances the paused main looper's clock and runs every task that falls due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static RecyclerView shelfList(Activity shelf) {
        return shelf.findViewById(R.id.bookshelf);
    }

    private static BookshelfAdapter adapter(Activity shelf) {
        return (BookshelfAdapter) shelfList(shelf).getAdapter();
    }

    /** A shelf that has shown the server's answer (count books). */
    private ActivityController<BookshelfActivity> openShelf(int count) throws InterruptedException {
        ActivityController<BookshelfActivity> controller = open(BookshelfActivity.class, new Intent());
        // Waits on the adapter's count rather than on view text, because the rows bind later.
        waitUntil(count + " books show", () -> adapter(controller.get()).getItemCount() == count);
        return controller;
    }

    private static String title(Activity shelf) {
        return ((TextView) shelf.findViewById(R.id.header_all)).getText().toString();
    }

    private static Intent nextStarted(Activity activity) {
        // getNextStartedActivity also removes the intent, so successive calls return successive
        // starts.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        return next;
    }

    private static void tapRow(RecyclerView list, int position) {
        // Scrolling first ensures the row is laid out; otherwise findViewHolderForAdapterPosition
        // could return null.
        list.scrollToPosition(position);
        idleFor(100); // a frame lays the rows out
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the row showing text, as a finger does: through its list when it sits in one. */
    private static void tapText(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        View child = view;
        // Walks upward from the matched view. child is always the direct child of parent, and the
        // walk ends at a non-View parent such as the view root.
        for (View parent = (View) view.getParent(); parent != null;
             child = parent, parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
            // Rows of an AdapterView report taps through its item click listener, so
            // performItemClick is used instead of a click on the row view.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Hidden views, and everything under them, are skipped, so only text a user could see is
        // matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the characters of the CharSequence, so styled text still matches
        // the plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The root view of the drop-down (PopupWindow) showing, or null. */
    private static View popup() {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Walks from the newest window back to the oldest, so the topmost popup wins if several
        // exist.
        for (int i = windows.size() - 1; i >= 0; i--) {
            // Matches by class-name prefix, because a popup's root view is a class nested in
            // PopupWindow. The attached check makes a dismissed popup count as gone, which lets
            // tests assert that it closed.
            if (windows.get(i).getClass().getName().startsWith(PopupWindow.class.getName())
                    && windows.get(i).isAttachedToWindow()) {
                return windows.get(i);
            }
        }
        return null;
    }

    // ----- jobs -----

    @Test
    public void theShelfShowsEachClientsBooksCachedFirstWithTheirStatusAndParts() throws Exception {
        // The partner user, whose footer shows the reading chart.
        User ava = signInAva();
        BookshelfActivity shelf = openShelf(3).get();

        assertEquals("Storybooks - All (3)", title(shelf));
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.footer_reading_chart).getVisibility());
        Book first = adapter(shelf).getBook(0);
        assertEquals(7, first.status); // on the server, not downloaded
        idleFor(100);
        View row = shelfList(shelf).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.bookshelf_download_cloud).getVisibility());
        // The cache must be written before the server goes down; otherwise the second shelf would
        // have nothing to show.
        waitUntil("the books are cached", () -> Book.cache(app, false) != null);

        // the next start shows the cached books though the server can't be reached
        server.stop();
        // With no server, the three books and the drawer's user name both come from local storage.
        BookshelfActivity again = openShelf(3).get();
        assertEquals(ava.name, ((TextView) again.findViewById(R.id.tv_nav_header_name)).getText().toString());
        // Restarted because the store user's sign-in below needs the server.
        server = StandInServer.start();

        signInLeo();
        BookshelfActivity store = openShelf(3).get();
        // For the store user, the reading-chart footer is gone.
        assertEquals(View.GONE, store.findViewById(R.id.footer_reading_chart).getVisibility());
        // Position 2 is the expired B1003, matching sortBooks' rule that a "CDI" user sees expired
        // books last.
        assertTrue("a store user's expired book comes last", adapter(store).getBook(2).expired);
    }

    @Test
    public void theFilterTabsAndTheToolbarsSortPopupFilterTheShelf() throws Exception {
        signInLeo();
        BookshelfActivity shelf = openShelf(3).get();

        // The store user has finished nothing, so the done tab empties the list and shows the
        // empty view.
        shelf.findViewById(R.id.header_filter_by_done).performClick();
        assertEquals(0, adapter(shelf).getItemCount());
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.bookshelf_empty).getVisibility());
        shelf.findViewById(R.id.header_filter_by_not_yet).performClick();
        assertEquals(3, adapter(shelf).getItemCount());

        shelf.findViewById(R.id.header_sort_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the sort popup shows", popup());
        // The popup's rows sit in an AdapterView, so tapText clicks through the list's item
        // listener.
        tapText(popup(), "Finished");
        assertEquals(0, adapter(shelf).getItemCount());
        // "Finished" is saved as sort option 6, the same value that filterByStatus treats as
        // finished.
        assertEquals(6, BookshelfPrefs.getSortOption(app));
        assertNull("a choice closes the popup", popup());
    }

    @Test
    public void theListOrGridChoiceIsKeptAcrossRestarts() throws Exception {
        signInLeo();
        ActivityController<BookshelfActivity> first = openShelf(3);
        // View type 2, set in startServer, gives the grid.
        assertTrue(shelfList(first.get()).getLayoutManager() instanceof GridLayoutManager);

        first.get().findViewById(R.id.header_view_type).performClick();
        assertFalse(shelfList(first.get()).getLayoutManager() instanceof GridLayoutManager);
        // Destroys this screen so that the next open has to read the saved choice.
        first.pause().stop().destroy();

        BookshelfActivity again = openShelf(3).get();
        assertFalse("still a list", shelfList(again).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void aCategoryChosenOnThePhoneFiltersTheShelfAndIsKept() throws Exception {
        signInLeo();
        ActivityController<BookshelfActivity> first = openShelf(3);
        // The category picker builds its list from the cached categories, so it must not open
        // before they exist.
        waitUntil("the categories are cached", () -> Category.cache(app) != null);

        // On a phone, tapping the title starts CategoryActivity; the test opens that activity
        // itself from the captured intent.
        first.get().findViewById(R.id.header_all).performClick();
        Intent picker = nextStarted(first.get());
        assertEquals(CategoryActivity.class.getName(), picker.getComponent().getClassName());
        Activity category = open(CategoryActivity.class, picker).get();
        shadowOf(Looper.getMainLooper()).idle();
        tapText(category.getWindow().getDecorView(), "Level 1  (2 books)");
        // Level 1 holds 2 books, and its series entry narrows them to 1, which is B1001.
        tapText(category.getWindow().getDecorView(), "First Steps  (1 book)");

        // The second choice closes the picker, and the shelf behind it is already filtered.
        assertTrue(category.isFinishing());
        assertEquals(1, adapter(first.get()).getItemCount());
        assertEquals("B1001", adapter(first.get()).getBook(0).bid);
        assertEquals("Storybooks - Level 1 - First Steps (1)", title(first.get()));
        first.pause().stop().destroy();

        // Reopening with a count of 1 proves the category choice was saved, not only applied.
        BookshelfActivity again = openShelf(1).get();
        assertEquals("B1001", adapter(again).getBook(0).bid);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aCategoryChosenInTheTabletPopupFiltersTheShelf() throws Exception {
        signInLeo();
        BookshelfActivity shelf = openShelf(3).get();

        shelf.findViewById(R.id.header_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the category popup shows", popup());
        tapText(popup(), "Level 2  (1 book)");
        // Level 2, then its series entry, leaves only B1002.
        tapText(popup(), "First Steps  (1 book)");

        assertNull("the choice closes the popup", popup());
        assertEquals(1, adapter(shelf).getItemCount());
        assertEquals("B1002", adapter(shelf).getBook(0).bid);
    }

    @Test
    public void searchFiltersTheShelfAsTypedWithTheSameRowActions() throws Exception {
        signInLeo();
        BookshelfActivity shelf = openShelf(3).get();
        // Search works on the cached books, so the cache has to be ready first.
        waitUntil("the books are cached", () -> Book.cache(app, false) != null);

        shelf.findViewById(R.id.header_search).performClick();
        Activity search = open(SearchBookActivity.class, nextStarted(shelf)).get();
        RecyclerView results = search.findViewById(R.id.search_list);
        TextView keyword = search.findViewById(R.id.search_keyword);

        keyword.setText("first steps"); // series
        // Counts are read right after setText with no idling, so results follow the text
        // synchronously.
        assertEquals(2, results.getAdapter().getItemCount());
        keyword.setText("LEVEL 2"); // level
        // Upper-case "LEVEL 2" still matches, so the matching ignores case.
        assertEquals(1, results.getAdapter().getItemCount());
        keyword.setText("turtle"); // title
        assertEquals(1, results.getAdapter().getItemCount());

        tapRow(results, 0); // the expired book, locked here as on the shelf
        // A locked row in search starts the same PackageAlarmActivity as on the shelf.
        assertEquals(PackageAlarmActivity.class.getName(), nextStarted(search).getComponent().getClassName());
    }

    @Test
    public void theDrawerShowsTheProfileAndOpensProfileAndLogout() throws Exception {
        User leo = signInLeo();
        BookshelfActivity shelf = openShelf(3).get();

        ((DrawerLayout) shelf.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Lets the drawer's layout and header binding run.
        idleFor(100);
        View drawer = shelf.findViewById(R.id.nav_view);
        assertEquals(leo.name, ((TextView) drawer.findViewById(R.id.tv_nav_header_name)).getText().toString());
        tapText(drawer, "My profile");
        assertEquals(ProfileActivity.class.getName(), nextStarted(shelf).getComponent().getClassName());
        // The drawer stays open after the first entry, because both starts are read from the shelf
        // in turn.
        tapText(drawer, "Sign out");
        assertEquals(LogoutActivity.class.getName(), nextStarted(shelf).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h300dp")
    public void theChartShowsTheBooksInRowsScrolledToTheLastReadBook() throws Exception {
        signInAva();
        BookshelfActivity shelf = openShelf(3).get();
        // true asks for the cache that includes expired books, which the chart needs for B1003.
        waitUntil("the expired books are cached", () -> Book.cache(app, true) != null);
        // Posting this key marks B1003 as read last; the chart link then carries it as its "bid"
        // extra.
        EventBus.post(new BookModels.TimedKey("B1003", System.currentTimeMillis())); // B1003 read last

        shelf.findViewById(R.id.footer_reading_chart).performClick();
        Intent chartLink = nextStarted(shelf);
        assertEquals("B1003", chartLink.getStringExtra("bid"));
        Activity chart = open(ChartActivity.class, chartLink).get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView rows = chart.findViewById(R.id.reading_charts);
        assertEquals(7, rows.getAdapter().getItemCount()); // start, group 1 rows 1 and 2, group 2 row 1, connectors between, end
        // Counting start 0, group 1 row 1 as 1, connector 2, row 2 as 3, connector 4 and group 2
        // row 1 as 5, position 5 is B1003's row.
        View lastRead = ((LinearLayoutManager) rows.getLayoutManager()).findViewByPosition(5);
        assertNotNull("the row of B1003 is on screen", lastRead);
        // An exact pixel top, so any change in the height of the rows above it moves this value.
        assertEquals("scrolled to 180 px below the top", 180, lastRead.getTop());
    }

    @Test
    public void theChartsStartItemShrinksOnceRowsCome() {
        ChartAdapter chart = new ChartAdapter(app, new ArrayList<>());
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // Creates and binds the start item by hand, outside any layout pass.
        RecyclerView.ViewHolder start = chart.createViewHolder(list, chart.getItemViewType(0));
        chart.bindViewHolder(start, 0);
        // With no rows, the start item gets a fixed positive height.
        assertTrue("empty, it fills the screen", start.itemView.getLayoutParams().height > 0);

        ArrayList<ChartRow> rows = new ArrayList<>();
        rows.add(new ChartRow(app, 1, 1));
        chart.setRows(rows);
        // Rebinding the same holder after setRows must reset the height, so a bind that only sets
        // a fixed height would fail here.
        chart.bindViewHolder(start, 0);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, start.itemView.getLayoutParams().height);
    }

    @Test
    public void aNestedCategoryWithNoSubcategoriesStillHasAChildId() {
        Category empty = new Category(7, "Coming soon", 0, true);
        empty.subList = new ArrayList<>();
        ArrayList<Category> categories = new ArrayList<>();
        categories.add(empty);
        // Saved under "categoryList", where the picker reads its categories, so the screen runs
        // without a server.
        ObjectCache.save(app, "categoryList", categories);

        Activity picker = open(CategoryActivity.class, new Intent(app, CategoryActivity.class)
                .putExtra("categoryType", 2).putExtra("categoryRoot", 7)).get();
        ExpandableListView list = picker.findViewById(R.id.list_category);
        idleFor(100);
        // The empty root still yields a child row, making two rows in total.
        assertEquals("the root and its nested list", 2, list.getCount());
        assertEquals(ExpandableListView.PACKED_POSITION_TYPE_CHILD,
                ExpandableListView.getPackedPositionType(list.getExpandableListPosition(1)));
        // The test passes only if asking the id of that empty child's row returns normally.
        list.getItemIdAtPosition(1);
    }

    @Test
    public void aGridItemNeverShownStopsWaitingForItsSize() throws Exception {
        signInLeo();
        // Clears the grid size kept across holders, so the new holder has to wait for a
        // measurement.
        GridBookViewHolder.resetGridSize();
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new GridLayoutManager(app, 3));
        // The holder is created but never attached or laid out, so it never gets a size.
        new BookshelfAdapter(app, 2).createViewHolder(list, 2);

        idleFor(1000);
        // ZERO means no task is left scheduled after a second, so the holder doesn't keep
        // reposting a size check.
        assertEquals("nothing polls for it", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aLockedBookSendsAPackageUserToTheStorePageAndNeverOpens() throws Exception {
        User leo = signInLeo();
        BookshelfActivity shelf = openShelf(3).get();

        // Position 2 is B1003, since the store user's expired book is sorted last.
        tapRow(shelfList(shelf), 2); // B1003, expired
        assertEquals(11, adapter(shelf).getBook(2).status);
        // performLongClick returning false means no handler consumed the long press.
        assertFalse("no menu either", shelfList(shelf).findViewHolderForAdapterPosition(2).itemView.performLongClick());
        Intent alarm = nextStarted(shelf);
        assertEquals(PackageAlarmActivity.class.getName(), alarm.getComponent().getClassName());

        Activity dialog = open(PackageAlarmActivity.class, alarm).get();
        dialog.findViewById(R.id.dialog_positive).performClick();
        Intent page = nextStarted(dialog);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The dialog's positive button opens the store page from the user record that the server
        // returned.
        assertEquals(Uri.parse(leo.cdi_store), page.getData());
        // Fetches that page, so the link is also checked to answer 200.
        try (Response store = new OkHttpClient().newCall(new Request.Builder().url(leo.cdi_store).build()).execute()) {
            assertEquals(200, store.code());
        }
    }

    @Test
    public void deepLinksWhileOnTheShelfOpenTheBookOrSwitchToTheNewUser() throws Exception {
        signInLeo();
        ActivityController<BookshelfActivity> shelf = openShelf(3);
        shadowOf(Looper.getMainLooper()).idle(); // rows bound: B1003 shows locked

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zalrolix://CDI/open-book?bid=B1003&stage=3"));
        // BootstrapActivity turns the link into an intent, which is handed to the already running
        // shelf through newIntent.
        shelf.newIntent(nextStarted(open(BootstrapActivity.class, link).get()));
        idleFor(800);
        // Any shown dialog carrying the book-expired text counts as the refusal.
        assertTrue("the expired book is refused", ShadowDialog.getShownDialogs().stream().anyMatch(d ->
                find(d.getWindow().getDecorView(), app.getString(R.string.alert_book_expired)) != null));

        Intent partner = new Intent(Intent.ACTION_VIEW, Uri.parse("zalrolix://POLY/?accesskey=partner-key-ava"));
        shelf.newIntent(nextStarted(open(BootstrapActivity.class, partner).get()));
        // server.received() lists the requests the server got, which shows the new key was sent
        // for its user record.
        waitUntil("the user info arrives", () -> server.received().stream().anyMatch(r -> r.contains("auth/userinfo")));
        idleFor(1000);
        waitUntil("login opens for the new user", () -> shadowOf(shelf.get()).peekNextStartedActivity() != null);
        Intent login = nextStarted(shelf.get());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen gets the partner access key in its data URI.
        assertTrue(login.getData().toString().contains("partner-key-ava"));
    }
}
