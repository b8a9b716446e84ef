/*
 * Declares the reading endpoints keyed by a book's bid: page reading data, study time, stage
 * submission, reading deletion, and fetching, uploading and deleting pronunciation audio. All
 * paths sit under mdr/ relative to the base URL. Form calls send the access key as a field, while
 * GET and DELETE calls send it as a query parameter.
 */
package com.zalrolix.api;

import com.zalrolix.rest.response.BaseResponse;
import com.zalrolix.rest.response.SoundResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ReadingApi {

    @FormUrlEncoded
    @POST("mdr/read/page/{bid}")
    Call<BaseResponse> postReadingData(
            @Path("bid") String bid,
            @Field("accessKey") String accessKey,
            @Field("readingData") String readingData
    );

    /**
     * The field name is lowercase "studytime", and the long goes out as its decimal text.
     */
    @FormUrlEncoded
    @POST("mdr/read/{bid}")
    Call<BaseResponse> postStudyTime(
        @Path("bid") String bid,
        @Field("accessKey") String accessKey,
        @Field("studytime") long studytime
    );

    /**
     * GET, POST and DELETE share mdr/pronounce/{bid}, and only the HTTP method chooses between
     * fetch, upload and delete.
     */
    @GET("mdr/pronounce/{bid}")
    Call<BaseResponse> getPronunciation(
            @Path("bid") String bid,
            @Query("accessKey") String accessKey
    );


    // the part name carries the file name of the uploaded audio
    @Multipart
    @POST("mdr/pronounce/{bid}")
    Call<SoundResponse> uploadPronunciation(
            @Path("bid") String bid,
            @Part("accessKey") RequestBody accessKey,
            @Part("bid") RequestBody bidPart,
            @Part("sidx") RequestBody sidx,
            @Part("duration") RequestBody duration,
            @Part("file\"; filename=\"audio.m4a") RequestBody file
    );

    @DELETE("mdr/pronounce/{bid}")
    Call<BaseResponse> deletePronunciation(
            @Path("bid") String bid,
            @Query("accessKey") String accessKey
    );


    @FormUrlEncoded
    @POST("mdr/{bid}")
    Call<BaseResponse> submitStage(
            @Path("bid") String bid,
            @Field("accessKey") String accessKey,
            @Field("stage") int stage
    );

    /**
     * Retrofit only allows form fields on methods that carry a body, so this DELETE sends the key
     * and the integer target as query parameters.
     */
    @DELETE("mdr/{bid}")
    Call<BaseResponse> deleteReading(
            @Path("bid") String bid,
            @Query("accessKey") String accessKey,
            @Query("target") int target
    );
}
