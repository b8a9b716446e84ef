/*
 * Declares the Retrofit endpoints for login, token refresh, logout, user info, push token
 * registration and profile changes, resolved against the base URL from ApiRetrofitFactory.
 * Form-encoded calls send each @Field as a form pair, while updateProfile sends multipart parts.
 * AuthService calls most of these and fills the device fields from the Android ID,
 * ApiRetrofitFactory.PLATFORM_ID and Build.MODEL.
 */
package com.zalrolix.api;

import com.zalrolix.rest.response.BaseResponse;
import com.zalrolix.rest.response.LoginResponse;
import com.zalrolix.rest.response.ProfileResponse;
import com.zalrolix.rest.response.UserResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface AuthApi {

    /**
     * AuthService passes the password unchanged here, while loginGeneral receives its SHA-512 hex
     * digest; renewAccessKey also calls this with the stored password.
     */
    @FormUrlEncoded
    @POST("authenticate/cdi")
    Call<LoginResponse> loginExternal(
            @Field("userId") String userId,
            @Field("password") String password,
            @Field("deviceId") String deviceId,
            @Field("os") String os,
            @Field("model") String model,
            @Field("clientId") String clientId
    );

    /**
     * Sends the stored JWT instead of credentials. The parameter order differs from loginExternal
     * (os before deviceId), so callers must follow this order.
     */
    @FormUrlEncoded
    @POST("authenticate/cdi/refresh")
    Call<LoginResponse> refreshExternalToken(

            @Field("jwt") String jwtToken,
            @Field("os") String os,
            @Field("deviceId") String deviceId,
            @Field("model") String model,
            @Field("clientId") String clientId
    );

    @FormUrlEncoded
    @POST("authenticate/general")
    Call<LoginResponse> loginGeneral(
        @Field("userId") String userId,
        @Field("password") String password,
        @Field("deviceId") String deviceId,
        @Field("os") String os,
        @Field("model") String model,
        @Field("clientId") String clientId
    );

    /**
     * The device field is named "deviceid" in lowercase here and in registerPushToken, but
     * "deviceId" in the login calls, and the server receives them as different names.
     */
    @FormUrlEncoded
    @POST("auth/logout")
    Call<LoginResponse> logout(
            @Field("accessKey") String accessKey,
            @Field("deviceid") String deviceId
    );

    @FormUrlEncoded
    @POST("auth/userinfo")
    Call<UserResponse> getUserInfo(
        @Field("accessKey") String accessKey
    );

    @FormUrlEncoded
    @POST("auth/pushtoken")
    Call<BaseResponse> registerPushToken(
            @Field("accessKey") String accessKey,
            @Field("os") String os,
            @Field("deviceid") String deviceId,
            @Field("token") String token
    );

    /**
     * Sends only the access key; AuthService calls it from deleteProfileImage and reports the
     * result as ProfileImageDeleted.
     */
    @FormUrlEncoded
    @POST("auth/delete_profile")
    Call<BaseResponse> deleteProfile(
            @Field("accessKey") String accessKey
    );

    // the part name carries the form field and file name of the photo
    @Multipart
    @POST("auth/update_profile")
    Call<ProfileResponse> updateProfile(
            @Part("accessKey") RequestBody accessKey,
            @Part("file\"; name=\"photo\"; filename=\"image.jpg") RequestBody photo
    );
}
