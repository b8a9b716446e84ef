/*
 * Declares a form POST that sends the app's version name. The leading slash resolves /api/version
 * from the host root of the base URL.
 */
package com.zalrolix.api;

import com.zalrolix.rest.response.VersionResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface VersionApi {

    @FormUrlEncoded
    @POST("/api/version")
    Call<VersionResponse> checkVersion(
            @Field("version") String versionName
    );
}
