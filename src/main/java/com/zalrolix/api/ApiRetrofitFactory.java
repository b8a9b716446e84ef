/*
 * Builds the Retrofit instance that the main API interfaces in this package are created from,
 * pointed at AppConfig.gateUrl with a Gson converter and an OkHttp client. It also holds the
 * status and error codes that callers compare response codes against. createRetrofit builds a
 * fresh client and Retrofit on every call, so each AuthService request gets its own instance.
 * showErrorToast maps a few of these codes to a long Toast with a matching string from
 * AppResources.Strings; any other code shows nothing.
 */
package com.zalrolix.api;

import android.content.Context;
import android.widget.Toast;

import com.zalrolix.AppConfig;
import com.zalrolix.config.AppResources;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiRetrofitFactory {

    /**
     * Used for the connect, read and write timeouts separately, so each phase of a request may
     * take up to 30 seconds on its own.
     */
    public static final int TIMEOUT_SECONDS = 30;

    public static final int ERROR_CODE_1001 = 1001;
    public static final int ERROR_CODE_1002 = 1002;
    public static final int ERROR_CODE_1013 = 1013;

    public final static int HTTP_OK = 200;
    public final static int HTTP_UNAUTHORIZED = 401;
    public final static int HTTP_SERVER_ERROR = 500;
    /**
     * Not an HTTP status: the auth callbacks put this in a DTO when onFailure fires, meaning the
     * request got no response at all.
     */
    public final static int NO_RESPONSE = -1;

    public static final int ERROR_CODE_331 = 331;
    public static final int ERROR_CODE_321 = 321;
    public static final int ERROR_CODE_322 = 322;
    public static final int ERROR_CODE_323 = 323;
    public static final int ERROR_CODE_314 = 314;
    public static final int ERROR_CODE_324 = 324;
    public static final int ERROR_CODE_325 = 325;
    public static final int ERROR_CODE_329 = 329;
    public static final int ERROR_CODE_360 = 360;

    public static final int HTTP_PAYMENT_REQUIRED = 402;
    public final static int HTTP_GONE = 410;
    /**
     * Equal to HTTP_GONE (410), so a switch can list only one of the two as a case.
     */
    public final static int HTTP_GONE_ALIAS = 410;
    public final static int HTTP_LENGTH_REQUIRED = 411;
    public final static int HTTP_PRECONDITION_FAILED = 412;
    public final static int HTTP_PAYLOAD_TOO_LARGE = 413;
    public static final int ERROR_CODE_450 = 450;
    public static final int ERROR_CODE_451 = 451;
    public static final int ERROR_CODE_470 = 470;
    public final static int HTTP_INTERNAL_ERROR = 500;
    public static final int ERROR_CODE_501 = 501;
    public static final int ERROR_CODE_502 = 502;
    public static final int ERROR_CODE_503 = 503;


    /**
     * Sent as the "os" form field by the login, token refresh and key renewal calls in
     * AuthService.
     */
    public static final String PLATFORM_ID = "and";

    /**
     * Nothing is cached: each call builds a new Retrofit and a new OkHttpClient, and with it a
     * separate connection pool.
     */
    public static Retrofit createRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(AppConfig.gateUrl)
                .client(createHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Redirects are followed, including switches between HTTP and HTTPS, and each of the three
     * timeouts is TIMEOUT_SECONDS.
     */
    private static OkHttpClient createHttpClient() {
        // the interceptor passes each request on as a rebuilt copy
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().build()))
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Calls show() directly, so it must run where a Toast can be shown. Codes not listed, such as
     * 200, 401 or 500, fall through the switch and show no message.
     */
    public static void showErrorToast(Context context, int code) {
        switch (code) {
            // 411 has no message of its own and falls through to the GONE text used for 410.
            case ApiRetrofitFactory.HTTP_LENGTH_REQUIRED:
            case ApiRetrofitFactory.HTTP_GONE:
                Toast.makeText(context, AppResources.Strings.GONE, Toast.LENGTH_LONG).show();
                break;

            case ApiRetrofitFactory.HTTP_PAYMENT_REQUIRED:
                Toast.makeText(context, AppResources.Strings.PAYMENT_REQUIRED, Toast.LENGTH_LONG).show();
                break;

            case ApiRetrofitFactory.HTTP_PAYLOAD_TOO_LARGE:
                Toast.makeText(context, AppResources.Strings.PAYLOAD_TOO_LARGE, Toast.LENGTH_LONG).show();
                break;

            case ApiRetrofitFactory.ERROR_CODE_450:
                Toast.makeText(context, AppResources.Strings.ERROR_450, Toast.LENGTH_LONG).show();
                break;

            case ApiRetrofitFactory.ERROR_CODE_451:
                Toast.makeText(context, AppResources.Strings.ERROR_451, Toast.LENGTH_LONG).show();
                break;

            case ApiRetrofitFactory.ERROR_CODE_470:
                Toast.makeText(context, AppResources.Strings.ERROR_470, Toast.LENGTH_LONG).show();
                break;
        }
    }

}
