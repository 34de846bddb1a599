/*
 * Builds one shared OkHttp client and Retrofit instance when the class loads. createService turns
 * an interface such as Api into a proxy bound to them. Each request passes first through the
 * header interceptor, which also retries server errors, and then through the logging interceptor.
 */
package net.pellavex.garcon.network;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.pellavex.garcon.BuildConfig;
import net.pellavex.garcon.GarconApplication;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.LogUtils;
import net.pellavex.garcon.util.SharedPrefs;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

    /**
     * The interceptor reads this on every request, so assigning a new value changes the
     * Accept-Language of all later calls without rebuilding the client.
     */
    public static String language = Constants.EN;
    /**
     * Level NONE makes this interceptor pass requests through without logging anything.
     */
    private static final HttpLoggingInterceptor logging = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE);

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .retryOnConnectionFailure(true)
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // header() replaces any header of the same name that the call set; the token
                    // is read from SharedPrefs per request, so a changed token applies from the
                    // next call.
                    Request original = chain.request();

                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder()
                            .header("Content-Type", "application/json")
                            .header("Accept-Language", language)
                            .header("Authorization", SharedPrefs.getToken(GarconApplication.getInstance()))
                            .method(original.method(), original.body());

                    Request request = requestBuilder.build();
                    Response proceed = chain.proceed(request);
                    // Retries only codes of 500 or above, at most 5 times, so up to 6 attempts:
                    // 503, 503, 200 returns the 200 after two retries, while six 502s return the
                    // last 502.
                    int tryCount = 0;
                    while (!proceed.isSuccessful() && (proceed.code() >= 500) && tryCount < 5) {
                        LogUtils.LOGW("http_", "Request is not successful - " + tryCount);
                        tryCount++;
                        // retry the request
                        proceed.close();
                        proceed = chain.proceed(request);
                    }
                    return proceed;
                }
            }).addInterceptor(logging).build();

    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BuildConfig.API_ENDPOINT)
            .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
            .client(client)
            .build();

    public static <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
