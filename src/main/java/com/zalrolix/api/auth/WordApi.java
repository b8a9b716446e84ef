/*
 * Manages the user's saved words through the word service: add, delete, mark learned or unlearned,
 * and fetch word lists and example sentences. Each method builds a fresh Retrofit service, and
 * every method except fetchWordSentences sends the stored "access_key" token. Any HTTP reply,
 * including error codes with a null body, is wrapped in a WordDTO and passed to handleResponse
 * with the caller's requestCode. A transport failure posts a NO_RESPONSE WordDTO straight to the
 * EventBus, so that event holds no requestCode and none of the call's arguments.
 */
package com.zalrolix.api.auth;

import android.content.Context;

import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.api.ApiRetrofitFactory;
import com.zalrolix.rest.delivery.WordDTO;
import com.zalrolix.rest.response.BaseResponse;
import com.zalrolix.rest.response.WordResponse;
import com.zalrolix.rest.response.WordSentenceResponse;
import com.zalrolix.rest.response.WordsResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Api for word related methods
 */
public class WordApi extends ApiResponseHelper {
  public static void addWord(final Context context, final int requestCode, String bid,
      String word) {
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    com.zalrolix.api.WordApi wordApi = retrofit.create(com.zalrolix.api.WordApi.class);
    String token = PreferenceStore.getString(context, "access_key");
    // The book id, token and word all go to the service, and the reply is a WordResponse rather
    // than the BaseResponse that the delete and mark calls return.
    Call<WordResponse> call = wordApi.addWord(bid, token, word);
    call.enqueue(new Callback<WordResponse>() {
      @Override
      public void onResponse(Call<WordResponse> call, Response<WordResponse> response) {
        WordDTO.Added added = new WordDTO.Added(response.code(), response.body());
        handleResponse(context, requestCode, response.code(), added);
      }

      @Override
      public void onFailure(Call<WordResponse> call, Throwable t) {
        EventBus.post(new WordDTO.Added(ApiRetrofitFactory.NO_RESPONSE));
      }
    });
  }

  public static void deleteWord(final Context context, final int requestCode, final int wid) {
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    com.zalrolix.api.WordApi wordApi = retrofit.create(com.zalrolix.api.WordApi.class);
    String token = PreferenceStore.getString(context, "access_key");
    Call<BaseResponse> call = wordApi.deleteWord(wid, token);
    call.enqueue(new Callback<BaseResponse>() {
      @Override
      public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
        // The word id goes into the success DTO so that subscribers know which word was removed.
        // The failure DTO carries no id, so a failed delete cannot be matched to its word from the
        // event alone.
        WordDTO.Deleted deleted = new WordDTO.Deleted(response.code(), response.body(), wid);
        handleResponse(context, requestCode, response.code(), deleted);
      }

      @Override
      public void onFailure(Call<BaseResponse> call, Throwable t) {
        EventBus.post(new WordDTO.Deleted(ApiRetrofitFactory.NO_RESPONSE));
      }
    });
  }

  public static void markForgotten(final Context context, final int requestCode, final int wid) {
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    com.zalrolix.api.WordApi wordApi = retrofit.create(com.zalrolix.api.WordApi.class);
    String token = PreferenceStore.getString(context, "access_key");
    // Calls the unmark endpoint and reports it as WordDTO.Forgot, with wid carried only on
    // success.
    Call<BaseResponse> call = wordApi.unmarkWordLearned(wid, token);
    call.enqueue(new Callback<BaseResponse>() {
      @Override
      public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
        WordDTO.Forgot forgotWord = new WordDTO.Forgot(response.code(), response.body(), wid);
        handleResponse(context, requestCode, response.code(), forgotWord);
      }

      @Override
      public void onFailure(Call<BaseResponse> call, Throwable t) {
        EventBus.post(new WordDTO.Forgot(ApiRetrofitFactory.NO_RESPONSE));
      }
    });
  }

  public static void markMemorized(final Context context, final int requestCode, final int wid) {
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    com.zalrolix.api.WordApi wordApi = retrofit.create(com.zalrolix.api.WordApi.class);
    String token = PreferenceStore.getString(context, "access_key");
    // Does the same as markForgotten but against the mark endpoint; success carries wid in
    // WordDTO.Memorize and failure does not.
    Call<BaseResponse> call = wordApi.markWordLearned(wid, token);
    call.enqueue(new Callback<BaseResponse>() {
      @Override
      public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
        WordDTO.Memorize memorizeWord = new WordDTO.Memorize(response.code(), response.body(), wid);
        handleResponse(context, requestCode, response.code(), memorizeWord);
      }

      @Override
      public void onFailure(Call<BaseResponse> call, Throwable t) {
        EventBus.post(new WordDTO.Memorize(ApiRetrofitFactory.NO_RESPONSE));
      }
    });
  }

  public static void fetchWordSentences(final Context context, final int requestCode, String word) {
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    com.zalrolix.api.WordApi wordApi = retrofit.create(com.zalrolix.api.WordApi.class);
    // This is the only call in the class that sends no token, so its result depends only on the
    // word.
    Call<WordSentenceResponse> call = wordApi.getWordSentence(word);
    call.enqueue(new Callback<WordSentenceResponse>() {
      @Override
      public void onResponse(Call<WordSentenceResponse> call,
          Response<WordSentenceResponse> response) {
        WordDTO.Sentences sentenceList = new WordDTO.Sentences(response.code(), response.body());
        handleResponse(context, requestCode, response.code(), sentenceList);
      }

      @Override
      public void onFailure(Call<WordSentenceResponse> call, Throwable t) {
        EventBus.post(new WordDTO.Sentences(ApiRetrofitFactory.NO_RESPONSE));
      }
    });
  }

  /**
   * fetchWords and fetchBookWords both post WordDTO.Words. Only requestCode tells their successes
   * apart, and their -1 failures are identical.
   */
  public static void fetchWords(final Context context, final int requestCode) {
    // Fetches every saved word of the user, while fetchBookWords limits the list to one bid.
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    com.zalrolix.api.WordApi wordApi = retrofit.create(com.zalrolix.api.WordApi.class);
    String token = PreferenceStore.getString(context, "access_key");
    Call<WordsResponse> call = wordApi.getAllWords(token);
    call.enqueue(new Callback<WordsResponse>() {
      @Override
      public void onResponse(Call<WordsResponse> call, Response<WordsResponse> response) {
        WordDTO.Words fetchWords = new WordDTO.Words(response.code(), response.body());
        handleResponse(context, requestCode, response.code(), fetchWords);
      }

      @Override
      public void onFailure(Call<WordsResponse> call, Throwable t) {
        EventBus.post(new WordDTO.Words(ApiRetrofitFactory.NO_RESPONSE));
      }
    });
  }

  public static void fetchBookWords(final Context context, final int requestCode, String bid) {
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    com.zalrolix.api.WordApi wordApi = retrofit.create(com.zalrolix.api.WordApi.class);
    String token = PreferenceStore.getString(context, "access_key");
    // Uses the same DTO type and handling as fetchWords, so listeners need the requestCode to know
    // this list belongs to one book.
    Call<WordsResponse> call = wordApi.getWords(bid, token);
    call.enqueue(new Callback<WordsResponse>() {
      @Override
      public void onResponse(Call<WordsResponse> call, Response<WordsResponse> response) {
        WordDTO.Words fetchWords = new WordDTO.Words(response.code(), response.body());
        handleResponse(context, requestCode, response.code(), fetchWords);
      }

      @Override
      public void onFailure(Call<WordsResponse> call, Throwable t) {
        EventBus.post(new WordDTO.Words(ApiRetrofitFactory.NO_RESPONSE));
      }
    });
  }
}
