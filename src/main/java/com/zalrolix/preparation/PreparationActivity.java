/*
 * Drives a screen opened from a deep link that signs the user in with an access key, loads one
 * book, shows it and starts a stage for it once the book is ready. Results arrive as Otto
 * @Subscribe callbacks: onUserCheck requests the book, onBookLoaded fills the list through
 * showBooks, and download events keep the start button in step with the book's status. For launch
 * modes 1 and 5, an asset check through onUpToDateGames and a GameUpdateTask run before the stage
 * starts. The callbacks share the fields book, launchMode and stageLaunched. Leaving the screen
 * without a launched stage finishes it, and onDestroy calls SessionUtils.logoutAndNotify and then
 * opens the caller's URL scheme.
 */
package com.zalrolix.preparation;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.event.EventBus;
import com.taldaro.event.GameUpdateEvent;
import com.taldaro.event.download.state.DownloadProgressEvent;
import com.taldaro.event.download.state.DownloadStatusEvent;
import com.taldaro.event.download.DownloadEvent;
import com.taldaro.game.asset.T_GAME_ASSET;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.zalrolix.R;
import com.taldaro.storage.GameAssetStore;
import com.taldaro.task.GameUpdateTask;
import com.zalrolix.BaseActivity;
import com.zalrolix.api.auth.AuthService;
import com.zalrolix.api.auth.BookApi;
import com.zalrolix.api.auth.GamePrefs;
import com.zalrolix.bookshelf.BookListHelper;
import com.zalrolix.bookshelf.StageChooser;
import com.zalrolix.bookshelf.adapter.BookshelfAdapter;
import com.zalrolix.bookshelf.item.BookCoverView;
import com.zalrolix.payload.BookModels.BookItem;
import com.zalrolix.game.GameAssets;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.rest.delivery.AuthDTO;
import com.zalrolix.rest.delivery.BookDTO;
import com.zalrolix.rest.delivery.GameDTO;
import com.zalrolix.rest.delivery.MdrDTO;
import com.zalrolix.rest.response.BooksResponse;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.util2.ReadingLogSender;
import com.zalrolix.util2.ReadingLogUploader;
import com.zalrolix.util.DeeplinkUtils;
import com.zalrolix.util.SessionUtils;
import com.zalrolix.view.LoadingDialog;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class PreparationActivity extends BaseActivity
    implements View.OnClickListener {
  /**
   * Derived from the class hash code and passed to checkUser, fetchSingleBook and
   * ReadingLogSender, so every request from this screen carries the same code.
   */
  private static final int requestCode = PreparationActivity.class.hashCode();

  private LoadingDialog loadingDialog;
  private TextView titleView;
  private TextView seriesView;
  private Button startButton;
  private BookshelfAdapter bookAdapter;

  private String bookKey;
  private int launchMode;
  private String urlScheme;
  /**
   * Set to true just before startStage so that onPause does not finish this screen when the stage
   * covers it; onResume sets it back to false.
   */
  private boolean stageLaunched;
  /**
   * First book of the loaded list, and null until showBooks runs; onClick, onGameUpdateFinished
   * and onUpToDateGames read book.status and expect it to be set.
   */
  private Book book;

  private GameUpdateTask gameUpdateTask;

  /**
   * Passes the intent's data URI to DeeplinkUtils together with the current book and launch mode,
   * then clears the data on getIntent() so that a later call finds no URI.
   */
  private void startFromIntent(Intent intent) {
    Uri uri = intent.getData();
    DeeplinkUtils.handleOpenBookLink(this, uri, book, launchMode);

    // clear uri from intent
    getIntent().setData(null);
  }

  /**
   * Positive button of the reading-log dialog: runs ReadingLogUploader, then ReadingLogSender with
   * this screen's request code. The dialog arguments are not used.
   */
  private void reloadAfterMdr(DialogInterface dialogInterface, int which) {
    new ReadingLogUploader(this).execute();
    new ReadingLogSender(this, requestCode).execute();
  }

  /**
   * Negative button: deletes the stored reading logs for the saved user id and closes the screen.
   */
  private void declineMdr(DialogInterface dialogInterface, int which) {
    ReadingLogStore store = ReadingLogStore.getInstance(this);
    store.deleteLogsOfUser(PreferenceStore.getUserId(this));

    finish();
  }

  /**
   * OK handler of the user-requested update dialog. Unlike the automatic path in onUpToDateGames,
   * it passes true as the fourth argument and does not show loadingDialog. The task is kept in
   * gameUpdateTask so that onDestroy can cancel it.
   */
  private void startGameUpdate(ArrayList<T_GAME_ASSET> assets, GameDTO.GetUpToDateGames result,
                               DialogInterface dialogInterface, int which) {
    gameUpdateTask = new GameUpdateTask(this,
        assets,
        getString(R.string.game_update_progress),
        true,
        result.autoUpdate);
    gameUpdateTask.execute();
  }

  private void openUrlScheme() {
    try {
      String scheme = urlScheme + "://";
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme)));
    } catch (ActivityNotFoundException e) {
      // If no app handles the scheme, the exception is caught and nothing opens.
      e.getStackTrace();
    }
  }

  private void showBooks(ArrayList<Book> books) {
    // An empty list leaves the layout hidden and the intent's URI unhandled.
    if (books.size() > 0) {
      bookAdapter = new BookshelfAdapter(this, books, 3);

      RecyclerView recyclerView = findViewById(R.id.preparation_list);
      recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
      recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
      recyclerView.setAdapter(bookAdapter);

      book = books.get(0);

      titleView.setText(book.title);
      seriesView.setText(getString(R.string.preparation_series, book.ser_title, book.lev_title));

      // Only status 4 enables start, the same test used in onClick, onDownloadStatusChanged,
      // onGameUpdateFinished and onUpToDateGames.
      boolean enabled = book.status == 4;
      setStartEnabled(enabled);

      View layout = findViewById(R.id.preparation_layout);
      layout.setVisibility(View.VISIBLE);

      // Runs last because startFromIntent passes the book that was just set.
      startFromIntent(getIntent());
    }
  }

  /**
   * Changes the activated state and the clickability together, so that the button's look and its
   * click handling stay in step.
   */
  private void setStartEnabled(boolean enabled) {
    startButton.setActivated(enabled);
    startButton.setClickable(enabled);
  }

  @Subscribe
  public void onBookDeleted(BookItem bookItem) {
    // Marks the deleted book in the adapter and keeps start disabled until a status event enables
    // it again.
    bookAdapter.markBookStatus(bookItem.book.bid);
    setStartEnabled(false);
  }

  @Subscribe
  public void onBookLoaded(BookDTO.singleBook result) {
    // Only a successful result is handled; otherwise nothing changes.
    if (result.success) {
      if (loadingDialog != null && loadingDialog.isShowing()) {
        loadingDialog.dismiss();
      }

      BooksResponse booksResponse = result.response;
      // The prepared list replaces response.books before caching, so the cache and the screen use
      // the same list.
      booksResponse.books = BookListHelper.prepareBooks(this, booksResponse.books);

      Book.cache(this, result.response.books, false);

      ArrayList<Book> books = result.response.books;
      // An empty list or an invalid launch mode shows a toast and closes the screen.
      if (books.size() != 0 && DeeplinkUtils.isValidStage(launchMode)) {
        showBooks(books);
      } else {
        Toast.makeText(this, R.string.preparation_invalid_bid, Toast.LENGTH_LONG).show();
        finish();
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.preparation_start) {
      switch (launchMode) {
        // modes 1 and 5 check game assets first; the stage starts in onGameUpdateFinished
        case 1:
        case 5:
          // The answer arrives in onUpToDateGames, which either updates the assets or starts the
          // stage.
          GamePrefs.fetchUpToDateGames(bookKey, false, false);
          break;
        default:
          // In other modes the stage starts at once if the status is 4; otherwise the click does
          // nothing.
          if (book.status == 4) {
            stageLaunched = true;
            StageChooser.startStage(this, launchMode, book);
          }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_preparation);

    // A non-empty access key starts the chain: checkUser, then onUserCheck, then fetchSingleBook,
    // then onBookLoaded, then showBooks. With an empty or missing key, none of these steps is
    // started here.
    String accessKey = DeeplinkUtils.getAccessKey(getIntent());
    if (accessKey != null && accessKey.length() != 0) {
      loadingDialog = new LoadingDialog(this);
      loadingDialog.show();

      PreferenceStore.putString(this, "access_key", accessKey);
      AuthService.checkUser(this, requestCode);
    }

    bookKey = DeeplinkUtils.getBookId(getIntent());
    launchMode = DeeplinkUtils.getStage(getIntent());
    urlScheme = DeeplinkUtils.getCallback(getIntent());

    ReadingLogStore store = ReadingLogStore.getInstance(this);
    // Stored reading logs for the saved user id are cleared each time the screen is created.
    store.deleteLogsOfUser(PreferenceStore.getUserId(this));

    titleView = findViewById(R.id.preparation_title);
    seriesView = findViewById(R.id.preparation_series);

    startButton = findViewById(R.id.preparation_start);
    startButton.setOnClickListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    BookCoverView.resetCoverSize();

    // A running update task is cancelled only when the activity is really finishing, not when it
    // is destroyed and recreated.
    if (isFinishing()
        && gameUpdateTask != null && gameUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
      gameUpdateTask.cancel(true);
    }

    // Runs on every destroy, and the callback scheme, if one was given, is opened afterwards so
    // the calling app comes back.
    SessionUtils.logoutAndNotify(this, false);

    if (urlScheme != null && urlScheme.length() != 0) {
      openUrlScheme();
    }
  }

  @Subscribe
  public void onDownloadPrepared(DownloadEvent.Prepared event) {
    // A prepared download is started at once, with no confirmation.
    EventBus.post(new DownloadEvent.Start(event.bookId));
  }

  @Subscribe
  public void onDownloadProgressUpdated(DownloadProgressEvent event) {
    bookAdapter.onDownloadProgress(event);
  }

  @Subscribe
  public void onDownloadStatusChanged(DownloadStatusEvent event) {
    bookAdapter.showBookInfo(event.bookId);
    bookAdapter.onStatusChanged(event);

    // This local shadows the field and is the adapter's copy of the book named in the event.
    Book book = bookAdapter.findBookById(event.bookId);
    boolean enabled = book.status == 4;
    setStartEnabled(enabled);
  }

  @Subscribe
  public void onGameUpdateFinished(GameUpdateEvent.Finished event) {
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }

    // The loading dialog is dismissed on every finish event, but only modes 1 and 5 go on to the
    // stage, matching the split in onClick.
    switch (launchMode) {
      case 1:
      case 5:
        if (book.status == 4) {
          stageLaunched = true;
          StageChooser.startStage(this, launchMode, book);
        }
        break;
      default:
        break;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Any pause without a launched stage finishes the screen; if the book's status is 2, 3 or 9, a
    // Cancel event is also posted for its download.
    if (!stageLaunched) {
      finish();

      if (book != null
          && (book.status == 2
          || book.status == 3
          || book.status == 9)) {

        EventBus.post(new DownloadEvent.Cancel(book.bid));
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    stageLaunched = false;
  }

  @Subscribe
  public void onSendReadingLogs(MdrDTO.SendReadingLog result) {
    // Success closes the screen; failure shows a dialog that cannot be dismissed and offers a
    // retry or discarding the logs.
    if (result.isSuccess) {
      finish();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(PreparationActivity.this);
      builder.setMessage(R.string.request_mdr_text);
      builder.setPositiveButton(R.string.request_mdr_yes, (dialogInterface, which) -> reloadAfterMdr(dialogInterface, which));
      builder.setNegativeButton(R.string.request_mdr_no, (dialogInterface, i) -> declineMdr(dialogInterface, i));
      builder.setCancelable(false);
      builder.show();
    }
  }

  @Subscribe
  public void onUpToDateGames(GameDTO.GetUpToDateGames result) {
    // A null result, a non-200 status or missing games returns silently, so neither an update nor
    // a stage starts.
    if (result == null || result.httpStatus != HttpURLConnection.HTTP_OK
        || result.games == null) {
      return;
    }

    ArrayList<T_GAME_ASSET> assets = new ArrayList<>();
    boolean requestByUser = result.requestByUser;

    // A forced update takes every engine, theme and content asset; otherwise filterOutdatedAssets
    // compares each group against the versions in GameAssetStore.
    if (result.forceUpdate) {
      assets.addAll(T_GAME_ASSET.convert(result.games.engines));
      assets.addAll(T_GAME_ASSET.convert(result.games.themes));
      assets.addAll(T_GAME_ASSET.convert(result.games.contents));
    } else {
      GameAssetStore prefs = GameAssetStore.getInstance(PreparationActivity.this);
      assets.addAll(GameAssets.filterOutdatedAssets(result.games.engines, prefs.getEngines()));
      assets.addAll(GameAssets.filterOutdatedAssets(result.games.themes, prefs.getThemes()));
      assets.addAll(GameAssets.filterOutdatedAssets(result.games.contents, prefs.getContents()));
    }

    if (assets.size() > 0) {
      // A user request asks first, with a message that depends on whether this is the first
      // update; an automatic check shows the loading dialog and starts the task at once.
      if (requestByUser) {
        int messageId = GamePrefs.isFirstGameUpdate(PreparationActivity.this)
            ? R.string.alert_game_first_update
            : R.string.alert_game_user_update;

        AlertDialog.Builder builder = new AlertDialog.Builder(PreparationActivity.this);
        builder.setMessage(messageId)
            .setPositiveButton(R.string.okay, (dialog, which) -> startGameUpdate(assets, result, dialog, which))
            .setCancelable(false)
            .show();
      } else {
        if (loadingDialog != null && !loadingDialog.isShowing()) loadingDialog.show();
        gameUpdateTask = new GameUpdateTask(PreparationActivity.this,
            assets,
            getString(R.string.game_update_progress),
            false,
            result.autoUpdate);
        gameUpdateTask.execute();
      }
    } else {
      // With nothing to update, the stage starts directly if the book's status is 4.
      if (book.status == 4) {
        stageLaunched = true;
        StageChooser.startStage(this, launchMode, book);
      }
    }
  }

  @Subscribe
  public void onUserCheck(AuthDTO.UserCheck result) {
    // The HTTP status and the response code must both be 200 and a user must be present; any other
    // case shows the invalid-key toast and finishes.
    if (result.httpStatus == HttpURLConnection.HTTP_OK && result.response.code == 200) {
      User user = result.response.user;
      if (user != null) {
        user.set(this);

        AuthService.saveUserInfo(this, result.response);
        BookApi.fetchSingleBook(this, requestCode, bookKey);
        // Returning here skips the toast and finish, and the chain continues in onBookLoaded.
        return;
      }
    }
    Toast.makeText(this, R.string.preparation_invalid_accesskey, Toast.LENGTH_LONG).show();
    finish();
  }

  @Override
  protected String getScreenName() {
    return null;
  }
}
