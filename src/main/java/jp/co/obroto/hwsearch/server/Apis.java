/*
 * Builds a Retrofit service proxy for each of three backends, using a Gson converter and an OkHttp
 * client that logs each call. Each factory call creates a new Retrofit and OkHttpClient, so
 * callers that want one shared client must keep the returned service themselves. Base URLs come
 * from system properties when they are set, for example to point at a test server.
 */
package jp.co.obroto.hwsearch.server;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Apis {

    public static HwApiService hwService() {
        // Retrofit requires a base URL ending in "/", so any override must keep the trailing slash
        // or the endpoint paths will not resolve.
        Retrofit retrofit = retrofit(System.getProperty("hwsearch.api.url", "https://api.jobapp.example/"));
        return retrofit.create(HwApiService.class);
    }

    public static SelfAdApiService selfAdService() {
        Retrofit retrofit = retrofit(System.getProperty("hwsearch.selfad.url", "https://ad.jobapp.example/"));
        return retrofit.create(SelfAdApiService.class);
    }

    public static KyujinHubApiService kyujinHubApiService() {
        Retrofit retrofit = retrofit(System.getProperty("hwsearch.kyujinhub.url", "https://api.glit-ads.io/destination/"));
        return retrofit.create(KyujinHubApiService.class);
    }

    private static Retrofit retrofit(String baseUrl) {
        // @Exclude の付いたフィールドはシリアライズしない
        ExclusionStrategy strategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // This applies only to serialization, so fields marked @Exclude are still filled
                // when responses are parsed.
                return f.getAnnotation(Exclude.class) != null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        };

        Gson gson = new GsonBuilder().addSerializationExclusionStrategy(strategy).create();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    private static OkHttpClient httpClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines, not headers or bodies, so auth tokens
        // stay out of the log.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return new OkHttpClient.Builder().addInterceptor(interceptor).build();
    }
}
