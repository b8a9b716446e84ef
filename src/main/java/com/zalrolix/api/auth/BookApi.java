/*
 * Wraps the Retrofit book endpoints in static calls and keeps one scored flag on the device. Each
 * fetch method builds a Retrofit service, attaches the stored "access_key" token and enqueues the
 * call. Any HTTP reply is wrapped in a BookDTO and passed to handleResponse with the caller's
 * requestCode, while a transport failure posts a NO_RESPONSE DTO straight to the EventBus.
 * submitBookStatus and markScored also write to the ReadingLogStore, and the scored flag lives in
 * its own SharedPreferences file.
 */
package com.zalrolix.api.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.kit.network.NetworkUtils;
import com.zalrolix.api.ApiRetrofitFactory;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.util2.DateUtils;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.rest.delivery.BookDTO;
import com.zalrolix.rest.response.BaseResponse;
import com.zalrolix.rest.response.BookResponse;
import com.zalrolix.rest.response.BooksResponse;
import com.zalrolix.rest.response.dao.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Api for book related methods
 */
public class BookApi extends ApiResponseHelper {
  /**
   * Used as both the SharedPreferences file name and the boolean key inside it, so isScored and
   * setScored must keep using this same constant.
   */
  private static final String SCORED = "IsScored";

  /**
   * When online, the status is sent and the server's answer is never read; a request that fails
   * in transport keeps the status in the local reading log, as the offline branch does.
   */
  public static void submitBookStatus(final Context context, final String bid, final int status) {
    if (NetworkUtils.isConnected(context)) {
      Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
      // The Retrofit interface is named in full because the simple name BookApi here refers to
      // this class.
      com.zalrolix.api.BookApi bookApi = retrofit.create(com.zalrolix.api.BookApi.class);
      String token = PreferenceStore.getString(context, "access_key");
      Call<BaseResponse> call = bookApi.setBookAccess(bid, token, status);
      call.enqueue(new Callback<BaseResponse>() {
        @Override
        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
        }

        @Override
        public void onFailure(Call<BaseResponse> call, Throwable t) {
          // The log timestamp is taken when this callback runs, not when the status was submitted.
          keepStatusLocally(context, bid, status);
        }
      });
    } else {
      // Offline: keep the status in the local log
      keepStatusLocally(context, bid, status);
    }
  }

  private static void keepStatusLocally(Context context, String bid, int status) {
    // Nothing is logged for users where ClientUtils.isPolyUser is true, so their offline or failed
    // status is not kept.
    if (!ClientUtils.isPolyUser(User.get(context))) {
      ReadingLogStore.getInstance(context).logStage(bid, 2, status,
          DateUtils.formatIsoMillisUtc(System.currentTimeMillis()));
    }
  }

  public static void fetchBookDetail(final Context context, final int requestCode,
      final String bid) {
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    com.zalrolix.api.BookApi bookApi = retrofit.create(com.zalrolix.api.BookApi.class);
    String token = PreferenceStore.getString(context, "access_key");
    Call<BookResponse> call = bookApi.getBook(bid, token);
    call.enqueue(new Callback<BookResponse>() {
      @Override
      public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
        // onResponse also runs for non-2xx replies, where Retrofit's body() is null, so the DTO
        // may carry an error code with no body. Only transport errors reach onFailure.
        BookDTO.Detail detail = new BookDTO.Detail(response.code(), response.body());
        handleResponse(context, requestCode, response.code(), detail);
      }

      @Override
      public void onFailure(Call<BookResponse> call, Throwable t) {
        // This event carries no requestCode and does not go through handleResponse.
        EventBus.post(new BookDTO.Detail(ApiRetrofitFactory.NO_RESPONSE));
      }
    });
  }

  /**
   * Check whether the scored flag is set
   *
   * @param context Context
   * @return Whether the scored flag is set
   */
  public static boolean isScored(Context context) {
    // Returns false until markScored has run, and again after clearScored.
    return context.getSharedPreferences(SCORED, Context.MODE_PRIVATE)
        .getBoolean(SCORED, false);
  }

  /**
   * Set the scored flag and log the book in the local reading log
   *
   * @param context Context
   * @param bid     Book Id
   * @param access  Book access
   */
  public static void markScored(Context context, String bid, int access) {
    // The flag is set first, then the book is logged with ReadingLogUtils.STAGE_DONE as the second
    // logStage argument and the given access as the third.
    setScored(context, true);
    ReadingLogStore.getInstance(context).logStage(bid, ReadingLogUtils.STAGE_DONE, access, DateUtils.formatIsoMillisUtc(System.currentTimeMillis()));
  }

  public static void fetchBooks(final Context context, final int requestCode) {
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    com.zalrolix.api.BookApi bookApi = retrofit.create(com.zalrolix.api.BookApi.class);
    String token = PreferenceStore.getString(context, "access_key");
    Call<BooksResponse> call = bookApi.getBooks(token);
    call.enqueue(new Callback<BooksResponse>() {
      @Override
      public void onResponse(Call<BooksResponse> call, Response<BooksResponse> response) {
        BookDTO.List list = new BookDTO.List(response.code(), response.body());
        handleResponse(context, requestCode, response.code(), list);
      }

      @Override
      public void onFailure(Call<BooksResponse> call, Throwable t) {
        EventBus.post(new BookDTO.List(ApiRetrofitFactory.NO_RESPONSE));
      }
    });
  }

  public static void clearScored(Context context) {
    // Stores false rather than removing the key; isScored reads false either way.
    setScored(context, false);
  }

  private static void setScored(Context context, boolean isScored) {
    SharedPreferences.Editor editor =
        context.getSharedPreferences(SCORED, Context.MODE_PRIVATE).edit();
    editor.putBoolean(SCORED, isScored);
    // apply() updates the in-memory preferences at once and writes to disk in the background, so
    // an isScored call right after already sees the new value.
    editor.apply();
  }

  public static void fetchSingleBook(final Context context, final int requestCode, String bid) {
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    com.zalrolix.api.BookApi bookApi = retrofit.create(com.zalrolix.api.BookApi.class);
    String token = PreferenceStore.getString(context, "access_key");
    // Returns the same BooksResponse type as fetchBooks but is wrapped as BookDTO.singleBook, so
    // listeners can tell the two results apart by event type.
    Call<BooksResponse> call = bookApi.getBooksByBid(token, bid);
    call.enqueue(new Callback<BooksResponse>() {
      @Override
      public void onResponse(Call<BooksResponse> call, Response<BooksResponse> response) {
        BookDTO.singleBook singleBook = new BookDTO.singleBook(response.code(), response.body());
        handleResponse(context, requestCode, response.code(), singleBook);
      }

      @Override
      public void onFailure(Call<BooksResponse> call, Throwable t) {
        EventBus.post(new BookDTO.singleBook(ApiRetrofitFactory.NO_RESPONSE));
      }
    });
  }
}
