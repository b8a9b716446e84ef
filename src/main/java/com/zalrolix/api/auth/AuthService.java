/*
 * Runs the auth requests asynchronously through Retrofit's enqueue and reports each outcome as an
 * EventBus event instead of a return value. Each request method builds a fresh AuthApi, reads what
 * it needs from PreferenceStore (access key, clientId, username, password or jwt), and wraps the
 * response code and body in an AuthDTO. Most responses go through handleResponse, so a 401 can
 * lead to renewAccessKey. Outside logout, onFailure posts the matching DTO built with NO_RESPONSE.
 * The save methods write the preference keys these requests later read, so a key must be saved
 * before other calls have one to send.
 */
package com.zalrolix.api.auth;

import android.content.Context;
import android.os.Build;

import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.api.ApiRetrofitFactory;
import com.zalrolix.api.AuthApi;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.rest.delivery.AuthDTO;
import com.zalrolix.rest.response.BaseResponse;
import com.zalrolix.rest.response.LoginResponse;
import com.zalrolix.rest.response.ProfileResponse;
import com.zalrolix.rest.response.UserResponse;
import com.zalrolix.rest.response.dao.User;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthService extends ApiResponseHelper {

    /**
     * Returns the uppercase hex of the SHA-512 digest of the string's UTF-8 bytes, 128 characters
     * for any input. If getting the digest throws, or str is null, the exception is printed and an
     * empty string is returned, because the loop is never reached.
     */
    public static String sha512Hex(String str) {
        byte[] data = null;
        StringBuilder hexString = new StringBuilder();

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
            messageDigest.update(str.getBytes(Charset.forName("UTF-8")));

            data = messageDigest.digest();

            for (byte aData : data) {
                // Adding 0x100 forces three hex digits so dropping the first keeps a leading zero:
                // byte 0x0A gives 0x10A, "10a", then "0a"; byte 0xFF gives 0x1FF, "1ff", then
                // "ff".
                hexString.append(Integer.toString((aData & 0xff) + 0x100, 16).substring(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Locale.US keeps the case conversion the same on every device locale.
        return hexString.toString().toUpperCase(Locale.US);
    }

    /**
     * Chooses the endpoint by clientId: external clients send the password as given, and general
     * clients send sha512Hex(password). The checks are two separate ifs, and a clientId matching
     * neither sends no request and posts no event.
     */
    public static void login(final Context context, final int requestCode,
                             String userId, String password, String clientId) {

        AuthApi api = ApiRetrofitFactory.createRetrofit().create(AuthApi.class);

        if (ClientUtils.isExternalClient(clientId)) {

            api.loginExternal(userId, password, getAndroidId(context), ApiRetrofitFactory.PLATFORM_ID, Build.MODEL, clientId)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        AuthDTO.Login dto = new AuthDTO.Login(
                                response.code(),
                                response.body());

                        // Retrofit's body() is null for non-2xx codes, so an error DTO carries a
                        // null body. A 401 here goes through the clientId handling in
                        // handleResponse.
                        handleResponse(context, requestCode, response.code(), dto);
                    }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    // Reached on network errors or timeouts, where there is no HTTP code to
                    // report.
                    EventBus.post(new AuthDTO.Login(ApiRetrofitFactory.NO_RESPONSE));
                }
            });
        }

        if (ClientUtils.isGeneralClient(clientId)) {

            // The digest is computed on the calling thread before the request is queued.
            api.loginGeneral(userId, sha512Hex(password), getAndroidId(context), ApiRetrofitFactory.PLATFORM_ID, Build.MODEL, clientId)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        AuthDTO.Login dto = new AuthDTO.Login(
                                response.code(),
                                response.body());

                        handleResponse(context, requestCode, response.code(), dto);
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        EventBus.post(new AuthDTO.Login(ApiRetrofitFactory.NO_RESPONSE));
                    }
                });
        }
    }

    /**
     * Both callbacks are empty, so no event is posted and no stored value is cleared here,
     * whatever the server answers.
     */
    public static void logout(Context context) {

        AuthApi api = ApiRetrofitFactory.createRetrofit().create(AuthApi.class);

        String accessKey = PreferenceStore.getString(context, "access_key");

        api.logout(accessKey, getAndroidId(context))
            .enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                }
            });
    }

    /**
     * Stores the numeric user id as the current user, while saveLoginInfo uses the username.
     * response.user is read without a check, so it must be non-null.
     */
    public static void saveUserInfo(Context context, UserResponse response) {
        PreferenceStore.putCurrentUser(context, String.valueOf(response.user.id));
        PreferenceStore.putString(context, "access_key", response.accessKey);
        PreferenceStore.putString(context, "username", response.user.name);
        PreferenceStore.putString(context, "clientId", response.user.client_id);
    }

    /**
     * Stores the password exactly as passed. renewAccessKey later reads "username" and "password"
     * back and sends them to loginExternal, so the saved value must be what that endpoint accepts.
     */
    public static void saveLoginInfo(Context context, LoginResponse response, String username, String password, String clientId) {
        PreferenceStore.putCurrentUser(context, username);
        PreferenceStore.putString(context, "access_key", response.accessKey);
        PreferenceStore.putString(context, "username", username);
        PreferenceStore.putString(context, "password", password);
        PreferenceStore.putString(context, "clientId", clientId);
    }

    public static void saveUser(Context context, User user, String accessKey) {
        // The access key is written even when user is null; only the current user and user.set
        // depend on a user being present.
        PreferenceStore.putString(context, "access_key", accessKey);

        if (user != null) {
            PreferenceStore.putCurrentUser(context, String.valueOf(user.id));
            user.set(context);
        }
    }

    /**
     * Only external clients send a request; for any other clientId nothing is sent and no event is
     * posted. The stored jwt is sent as is and is not updated by this method.
     */
    public static void refreshJwt(Context context) {

        AuthApi api = ApiRetrofitFactory.createRetrofit().create(AuthApi.class);
        String clientId = PreferenceStore.getString(context, "clientId");
        String jwtToken = PreferenceStore.getString(context, "jwt");

        if (ClientUtils.isExternalClient(clientId)) {
            api.refreshExternalToken(jwtToken, ApiRetrofitFactory.PLATFORM_ID, getAndroidId(context), Build.MODEL, clientId)
                    .enqueue(new Callback<LoginResponse>() {
                        @Override
                        public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                            AuthDTO.JWTRefresh dto = new AuthDTO.JWTRefresh(response.code(), response.body());

                            // The new key is stored before the event is posted, so subscribers
                            // that read "access_key" while handling it already get the new value.
                            if (response.code() == ApiRetrofitFactory.HTTP_OK && dto.success) {
                                PreferenceStore.putString(context, "access_key", response.body().accessKey);
                            }

                            EventBus.post(dto);
                        }

                        @Override
                        public void onFailure(Call<LoginResponse> call, Throwable t) {
                            EventBus.post(new AuthDTO.JWTRefresh(ApiRetrofitFactory.NO_RESPONSE));
                        }
                    });
        }
    }

    // logs in again with the stored credentials to obtain a fresh access key
    public static void renewAccessKey(Context context, final int requestCode) {

        // Always calls loginExternal, matching handleResponse, which calls this only for external
        // clients. The stored username, password and clientId must have been saved by an earlier
        // login.
        AuthApi api = ApiRetrofitFactory.createRetrofit().create(AuthApi.class);

        String userId = PreferenceStore.getString(context, "username");
        String password = PreferenceStore.getString(context, "password");
        String clientId = PreferenceStore.getString(context, "clientId");

        api.loginExternal(userId, password, getAndroidId(context), ApiRetrofitFactory.PLATFORM_ID, Build.MODEL, clientId)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        // The requestCode of the call that got the 401 rides in this event so its
                        // subscriber can tell which request to repeat.
                        AuthDTO.AccessKeyRenewed dto = new AuthDTO.AccessKeyRenewed(response.code(), requestCode, response.body());

                        if (response.code() == ApiRetrofitFactory.HTTP_OK && dto.success) {
                            PreferenceStore.putString(context, "access_key", response.body().accessKey);
                        }

                        EventBus.post(dto);
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        // Only NO_RESPONSE is set here; unlike the response path, no requestCode
                        // is passed.
                        EventBus.post(new AuthDTO.AccessKeyRenewed(ApiRetrofitFactory.NO_RESPONSE));
                    }
                });
    }

    /**
     * Wraps the key as a text/plain part and the file as an image/jpg part; the file name sent
     * comes from the part name in AuthApi. OkHttp reads a File body when it writes the request, so
     * the file must still exist after this method returns.
     */
    public static void uploadProfileImage(final Context context, final int requestCode, File file) {
        AuthApi api = ApiRetrofitFactory.createRetrofit().create(AuthApi.class);

        String accessKey = PreferenceStore.getString(context, "access_key");

        RequestBody accessKeyPart = RequestBody.create(MediaType.parse("text/plain"), accessKey);
        RequestBody filePart = RequestBody.create(MediaType.parse("image/jpg"), file);

        api.updateProfile(accessKeyPart, filePart).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                AuthDTO.ProfileImageUpdated dto = new AuthDTO.ProfileImageUpdated(response.code(), response.body());

                // A 401 here goes through handleResponse and may trigger renewAccessKey with this
                // requestCode.
                handleResponse(context, requestCode, response.code(), dto);
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                EventBus.post(new AuthDTO.ProfileImageUpdated(ApiRetrofitFactory.NO_RESPONSE));
            }
        });
    }

    /**
     * Calls the deleteProfile endpoint with the stored key and reports ProfileImageDeleted, with a
     * 401 handled like the other calls.
     */
    public static void deleteProfileImage(final Context context, final int requestCode) {

        AuthApi api = ApiRetrofitFactory.createRetrofit().create(AuthApi.class);

        String accessKey = PreferenceStore.getString(context, "access_key");

        api.deleteProfile(accessKey).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                AuthDTO.ProfileImageDeleted dto = new AuthDTO.ProfileImageDeleted(response.code(), response.body());

                handleResponse(context, requestCode, response.code(), dto);
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                EventBus.post(new AuthDTO.ProfileImageDeleted(ApiRetrofitFactory.NO_RESPONSE));
            }
        });
    }

    /**
     * Sends the same getUserInfo request as fetchUserInfo. Only the DTO type differs (UserCheck
     * instead of Userinfo), so subscribers can tell which flow asked.
     */
    public static void checkUser(final Context context, final int requestCode) {

        AuthApi api = ApiRetrofitFactory.createRetrofit().create(AuthApi.class);

        String accessKey = PreferenceStore.getString(context, "access_key");

        api.getUserInfo(accessKey).enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                // The requestCode is kept in the DTO on a response, but the failure DTO is built
                // without it.
                AuthDTO.UserCheck dto = new AuthDTO.UserCheck(response.code(), response.body(), requestCode);

                handleResponse(context, requestCode, response.code(), dto);
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                EventBus.post(new AuthDTO.UserCheck(ApiRetrofitFactory.NO_RESPONSE));
            }
        });
    }

    /**
     * Same request as checkUser, posting Userinfo so its result reaches a different subscriber.
     */
    public static void fetchUserInfo(final Context context, final int requestCode) {

        AuthApi api = ApiRetrofitFactory.createRetrofit().create(AuthApi.class);

        String accessKey = PreferenceStore.getString(context, "access_key");

        api.getUserInfo(accessKey).enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                AuthDTO.Userinfo dto = new AuthDTO.Userinfo(response.code(), response.body(), requestCode);

                handleResponse(context, requestCode, response.code(), dto);
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                EventBus.post(new AuthDTO.Userinfo(ApiRetrofitFactory.NO_RESPONSE));
            }
        });
    }
}
