/*
 * Looks up a word through the dictionary service, which has its own Retrofit factory and needs
 * neither a Context nor a token. Both outcomes are posted straight to the EventBus as
 * DictionaryDTO.Find without handleResponse, so the event holds only the status code and body.
 */
package com.zalrolix.api.auth;

import com.taldaro.event.EventBus;
import com.zalrolix.api.DictionaryRetrofitFactory;
import com.zalrolix.rest.delivery.DictionaryDTO;
import com.zalrolix.rest.response.DictionaryResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Api for dictionary related methods
 */
public class DictionaryApi extends ApiResponseHelper {
  public static void findWord(int requestCode, String query) {
    Retrofit retrofit = DictionaryRetrofitFactory.createRetrofit();
    com.zalrolix.api.DictionaryApi dictionaryApi =
        retrofit.create(com.zalrolix.api.DictionaryApi.class);
    Call<DictionaryResponse> call = dictionaryApi.searchDictionary(query);
    call.enqueue(new Callback<DictionaryResponse>() {
      @Override
      public void onResponse(Call<DictionaryResponse> call, Response<DictionaryResponse> response) {
        EventBus.post(new DictionaryDTO.Find(response.code(), response.body()));
      }

      @Override
      public void onFailure(Call<DictionaryResponse> call, Throwable t) {
        // A transport failure posts NO_RESPONSE with a null body.
        EventBus.post(new DictionaryDTO.Find(DictionaryRetrofitFactory.NO_RESPONSE, null));
      }
    });
  }
}
