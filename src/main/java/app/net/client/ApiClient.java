/*
 * Keeps one process-wide Retrofit download API bound to an admin host, plus a shared OkHttp client
 * and Gson instance. getApi returns null until setAdminHost has accepted a valid host.
 */
package app.net.client;

import app.file.util.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    public static FileDownloadApi api;
    public static String adminHost;
    public static OkHttpClient httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    /**
     * Fields with any of these modifiers, public ones included, are skipped when converting JSON,
     * and dates use the given pattern.
     */
    public static Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.PUBLIC, Modifier.TRANSIENT)
            .setLenient()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .enableComplexMapKeySerialization()
            .serializeNulls()
            .setPrettyPrinting()
            .create();


    public static FileDownloadApi getApi() {
        return api;
    }


    public static FileDownloadApi setAdminHost(String adminHost) {
        if (adminHost == null || adminHost.trim().length() == 0 || adminHost.equals(ApiClient.adminHost)) {
            Logger.log("adminHost is %s", adminHost == null ? "null" : adminHost);
            return api;
        }

        if (!adminHost.startsWith("http")) {
            Logger.log("error admin host：%s", adminHost);
            return api;
        }

        ApiClient.adminHost = adminHost;

        Logger.log("set adminHost is：%s", adminHost);

        api = new Retrofit.Builder()
                .baseUrl(adminHost)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient)
                .build().create(FileDownloadApi.class);

        return api;
    }


    public static Gson getGson() {
        return gson;
    }
}
