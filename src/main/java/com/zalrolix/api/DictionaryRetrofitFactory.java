/*
 * Builds a Retrofit for AppConfig.dictionaryUrl with a Gson converter. Its OkHttp client is set up
 * like ApiRetrofitFactory's, following redirects and using 30-second connect, read and write
 * timeouts. A new client and Retrofit are made on every createRetrofit call. HTTP_OK and
 * NO_RESPONSE repeat ApiRetrofitFactory's values for callers of this API.
 */
package com.zalrolix.api;

import com.zalrolix.AppConfig;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DictionaryRetrofitFactory {

    public static final int TIMEOUT_SECONDS = 30;
    public final static int HTTP_OK = 200;
    public final static int NO_RESPONSE = -1;

    public static Retrofit createRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(AppConfig.dictionaryUrl)
                .client(createHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();


    }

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
}
