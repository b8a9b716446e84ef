/*
 * Static helpers that open the app's screens, each building an explicit Intent for one activity
 * class, attaching the arguments as extras or as the data URI, and starting it from the caller's
 * context. The extra keys are plain strings, so each receiving activity must read back the same
 * key, and several screens share keys such as "bid" and "book". The chart, note and word-list
 * helpers also replace the default transition when the caller is an Activity. The web-page helper
 * is the only one that uses an implicit intent and handles the case where nothing can open it.
 */
package com.zalrolix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.taldaro.zalrolix.R;
import com.zalrolix.auth.LoginActivity;
import com.zalrolix.auth.LogoutActivity;
import com.zalrolix.auth.ProfileActivity;
import com.zalrolix.bookshelf.BookshelfActivity;
import com.zalrolix.bookshelf.DeleteReadHistory;
import com.zalrolix.bookshelf.PackageAlarmActivity;
import com.zalrolix.bookshelf.SearchBookActivity;
import com.zalrolix.bookshelf.StageChooser;
import com.zalrolix.category.CategoryActivity;
import com.zalrolix.charts.ChartActivity;
import com.zalrolix.game.GameActivity;
import com.zalrolix.note.NoteActivity;
import com.zalrolix.preparation.PreparationActivity;
import com.zalrolix.recording.RecordingActivity;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.rest.response.dao.Word;
import com.zalrolix.word.Entry;
import com.zalrolix.words.WordActivity;
import com.zalrolix.words.WordDetailActivity;

import java.util.ArrayList;

/**
 * Holds no state; every method is static and starts exactly one activity per call, apart from the
 * web-page helper, which may show a toast instead.
 */
public class ActivityLauncher
{

    /**
     * Same as openBookshelf with no client URI, so the bookshelf intent carries a null data URI.
     */
    public static void openBookshelfForUser(Context context, User user)
    {
        openBookshelf(context, user, null);
    }

    /**
     * The User is passed as a serialized extra under "user", so the bookshelf screen works on its
     * own copy after the Intent is delivered.
     */
    public static void openBookshelf(Context context, User user, Uri clientUri)
    {
        Intent intent = new Intent(context, BookshelfActivity.class);
        intent.putExtra("user", user);
        // A null clientUri is allowed and leaves the intent without data, which is what
        // openBookshelfForUser relies on.
        intent.setData(clientUri);
        context.startActivity(intent);
    }

    /**
     * All four ids are passed unchanged under the "category*" keys; the receiving screen decides
     * what each value means.
     */
    public static void openCategory(Context context, int type, int rootId, int subId, int extraId)
    {
        Intent intent = new Intent(context, CategoryActivity.class);
        intent.putExtra("categoryType", type);
        intent.putExtra("categoryRoot", rootId);
        intent.putExtra("categorySub", subId);
        intent.putExtra("categoryExtra", extraId);
        context.startActivity(intent);
    }

    /**
     * The book id travels under "bid", the same key the game, note and recording helpers use.
     */
    public static void openChart(Context context, String bookId)
    {
        Intent intent = new Intent(context, ChartActivity.class);
        intent.putExtra("bid", bookId);
        context.startActivity(intent);
        // overridePendingTransition exists only on Activity, so from any other Context the
        // system's default animation is used.
        if (context instanceof Activity)
        {
            ((Activity) context).overridePendingTransition(R.anim.slide_in, R.anim.step_back);
        }
    }

    /**
     * The caller's width and height go along as plain int extras next to the clicked book.
     */
    public static void openReadHistory(Context context, Book clickedBook, int clientWidth, int clientHeight)
    {
        Intent deleteIntent = new Intent(context, DeleteReadHistory.class);
        deleteIntent.putExtra("book", clickedBook);
        deleteIntent.putExtra("width", clientWidth);
        deleteIntent.putExtra("height", clientHeight);
        context.startActivity(deleteIntent);
    }

    /**
     * The parameter names and extra keys differ: contentsDir is sent as "path", book_cefr as
     * "level" and category as "theme", so the game screen has to read those keys.
     */
    public static void openGame(Context context, int stage, String bookId, String seriesDir, String contentsDir, String book_cefr, String category)
    {
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra("stage", stage);
        intent.putExtra("bid", bookId);
        intent.putExtra("series", seriesDir);
        intent.putExtra("path", contentsDir);
        intent.putExtra("level", book_cefr);
        intent.putExtra("theme", category);
        context.startActivity(intent);
    }

    public static void openLogout(Context context)
    {
        context.startActivity(new Intent(context, LogoutActivity.class));
    }

    /**
     * The URI is forwarded as the intent's data, which LoginActivity.handleIntent reads to prefill
     * or auto-login from a deep link.
     */
    public static void openLogin(Context context, Uri clientUri)
    {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setData(clientUri);
        context.startActivity(intent);
    }

    public static void openNote(Context context, String bookId, Book book)
    {
        Intent intent = new Intent(context, NoteActivity.class);
        intent.putExtra("bid", bookId);
        intent.putExtra("book", book);
        context.startActivity(intent);
        if (context instanceof Activity)
        {
            ((Activity) context).overridePendingTransition(R.anim.slide_in, R.anim.step_back);
        }
    }

    public static void openPackageAlarm(Context context)
    {
        context.startActivity(new Intent(context, PackageAlarmActivity.class));
    }

    public static void openPreparation(Context context, Uri clientUri)
    {
        Intent intent = new Intent(context, PreparationActivity.class);
        // CLEAR_TOP means that if a PreparationActivity is already in the task, the activities
        // above it are closed and that instance receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(clientUri);
        context.startActivity(intent);
    }

    public static void openProfile(Context context)
    {
        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    public static void openRecording(Context context, String bookId, String seriesDir, String contentsDir)
    {
        Intent intent = new Intent(context, RecordingActivity.class);
        intent.putExtra("bid", bookId);
        intent.putExtra("series", seriesDir);
        intent.putExtra("baseDir", contentsDir);
        context.startActivity(intent);
    }

    public static void openSearchBook(Context context)
    {
        context.startActivity(new Intent(context, SearchBookActivity.class));
    }

    /**
     * The caller string is passed through unchanged under "caller".
     */
    public static void openStageChooser(Context context, Book book, String caller)
    {
        Intent intent = new Intent(context, StageChooser.class);
        intent.putExtra("book", book);
        intent.putExtra("caller", caller);
        context.startActivity(intent);
    }

    /**
     * Unlike the other helpers, the target here is found by the system from the URL, so there may
     * be no activity able to handle it.
     */
    public static void openWebPage(Context context, String url)
    {
        try
        {
            // Uri.parse does not validate the string; a malformed URL only shows up as a failed
            // launch.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ignored)
        {
            // Instead of crashing, a missing handler is reported to the user with a long toast.
            Toast.makeText(context, "No activity found to open web page.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A single Word object goes under "word", whereas openSearchedWordDetail sends a String under
     * the same key to the same activity.
     */
    public static void openWordDetail(Context context, Word word)
    {
        Intent intent = new Intent(context, WordDetailActivity.class);
        intent.putExtra("word", word);
        context.startActivity(intent);
    }

    /**
     * The entries list is passed as a parcelable list, and bad_word is sent under the key
     * "searched".
     */
    public static void openSearchedWordDetail(Context context, ArrayList<Entry> entries, String word, boolean bad_word)
    {
        Intent searchIntent = new Intent(context, WordDetailActivity.class);
        searchIntent.putParcelableArrayListExtra("entries", entries);
        searchIntent.putExtra("word", word);
        searchIntent.putExtra("searched", bad_word);
        context.startActivity(searchIntent);
    }

    /**
     * Starts the word list and then applies the same slide transition as openChart and openNote.
     */
    public static void openWordList(Context context)
    {
        context.startActivity(new Intent(context, WordActivity.class));
        if (context instanceof Activity)
        {
            ((Activity) context).overridePendingTransition(R.anim.slide_in, R.anim.step_back);
        }
    }
}
