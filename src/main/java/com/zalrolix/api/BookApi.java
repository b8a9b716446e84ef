/*
 * Declares the book endpoints: listing, fetching one book by bid, listing filtered by a bid, and
 * setting an access stage. The GET calls pass the access key as a query parameter, while
 * setBookAccess sends it as a form field together with the stage.
 */
package com.zalrolix.api;

import com.zalrolix.rest.response.BaseResponse;
import com.zalrolix.rest.response.BookResponse;
import com.zalrolix.rest.response.BooksResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BookApi {

    @GET("books")
    Call<BooksResponse> getBooks(
            @Query("accessKey") String accessKey
    );

    @GET("books/{bid}")
    Call<BookResponse> getBook(
            @Path("bid") String bid,
            @Query("accessKey") String accessKey
    );

    /**
     * Uses the same path as getBooks but adds bid as a query parameter instead of a path segment.
     */
    @GET("books")
    Call<BooksResponse> getBooksByBid(
            @Query("accessKey") String accessKey,
            @Query("bid") String bid
    );

    @FormUrlEncoded
    @POST("books/access/{bid}")
    Call<BaseResponse> setBookAccess(
            @Path("bid") String bid,
            @Field("accessKey") String accessKey,
            @Field("stage") int stage
    );
}
