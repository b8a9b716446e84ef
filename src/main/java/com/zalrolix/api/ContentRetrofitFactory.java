package com.zalrolix.api;

import com.zalrolix.AppConfig;

import d.z;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ContentRetrofitFactory {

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

    private static z createHttpClient() {
        // the interceptor passes each request on as a rebuilt copy
        return new z.b_2()
                .a(chain -> chain.a(chain.request().h().b()))
                .p(true)
                .q(true)
                .h(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .z(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .F(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .d();
    }
}
