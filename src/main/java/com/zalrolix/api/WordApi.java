/*
 * Declares the vocabulary endpoints: adding and listing words for a book's bid, listing all words,
 * deleting a word, marking and unmarking it as learned, and fetching an example sentence. A
 * created word is addressed by its numeric wordid in the path, while books use the string bid.
 */
package com.zalrolix.api;

import com.zalrolix.rest.response.BaseResponse;
import com.zalrolix.rest.response.WordResponse;
import com.zalrolix.rest.response.WordSentenceResponse;
import com.zalrolix.rest.response.WordsResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WordApi {

    @FormUrlEncoded
    @POST("words/{bid}")
    Call<WordResponse> addWord(
            @Path("bid") String bid,
            @Field("accessKey") String accessKey,
            @Field("word") String word
    );

    @GET("words/{bid}")
    Call<WordsResponse> getWords(
            @Path("bid") String bid,
            @Query("accessKey") String accessKey
    );

    @GET("words")
    Call<WordsResponse> getAllWords(
            @Query("accessKey") String accessKey
    );

    @DELETE("words/{wordid}")
    Call<BaseResponse> deleteWord(
            @Path("wordid") long wordId,
            @Query("accessKey") String accessKey
    );

    /**
     * PUT and DELETE on words/learn/{wordid} set and clear the learned state. PUT carries the key
     * as a form field, and DELETE carries it as a query parameter because it has no form body.
     */
    @FormUrlEncoded
    @PUT("words/learn/{wordid}")
    Call<BaseResponse> markWordLearned(
            @Path("wordid") long wordId,
            @Field("accessKey") String accessKey
    );

    @DELETE("words/learn/{wordid}")
    Call<BaseResponse> unmarkWordLearned(
            @Path("wordid") long wordId,
            @Query("accessKey") String accessKey
    );

    /**
     * The only word call here that sends no access key.
     */
    @GET("words/sentence")
    Call<WordSentenceResponse> getWordSentence(
            @Query("word") String word
    );
}
