/*
 * Declares a dictionary search GET that sends the word being looked up as query parameter q.
 */
package com.zalrolix.api;

import com.zalrolix.rest.response.DictionaryResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface DictionaryApi {

    @GET("search/json")
    Call<DictionaryResponse> searchDictionary(
      @Query("q") String word
    );

}
