/*
 * Builds Retrofit services for the login, log upload and push registration endpoints, each on a
 * new OkHttp client whose base address is read from the given preferences. Every request then
 * carries the stored session token as a header and goes over a TLS context built from a bundled
 * certificate; if that context can't be built, the client fails every request. Callbacks arrive on
 * the main thread. enqueue only sends a call when a token is stored, and otherwise reports an
 * AuthenticationError.
 */
package com.dorravex.bosch.tdl.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dorravex.bosch.tdl.model.SessionRequest;
import com.dorravex.bosch.tdl.ssl.SslContextFactory;
import com.google.gson.JsonObject;

import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Client of the TDL cloud. The server address is the "KEY_DEV_URL" setting of the "TDL" preferences;
 * requests carry the session token stored under "auth" in the header "x-im-contextId".
 */
public class ApiClient {

    private static final String TAG = ApiClient.class.getSimpleName();

    public static final String KEY_DEV_URL = "KEY_DEV_URL";
    /** Same default as the portal link in LoginFragment. */
    public static final String DEFAULT_URL = "https://portal.example/";
    public static final String HEADER_CONTEXT_ID = "x-im-contextId";

    /** Session requests: login and log upload. */
    public interface TdlService {
        /** Body {tenantName, userName, password}; answers {"x-im-contextId", "permissions"}. */
        @POST("api/login")
        Call<SessionRequest> login(@Body JsonObject request);

        /** Multipart part "file" holding data_log.json.gz. */
        @Multipart
        @POST("api/upload")
        Call<ResponseBody> upload(@Part MultipartBody.Part file);
    }

    /** Push token registration. */
    public interface PushService {
        /** Body {imeiNumber, osname, pushToken}. */
        @POST("api/pushnotification")
        Call<SessionRequest> pushnotification(@Body JsonObject request);
    }

    /** Passed to onFailure when an upload is asked for without a stored session. */
    public static class AuthenticationError extends Throwable {
        public AuthenticationError() {
            super("No session: log in first");
        }
    }

    /**
     * Each call builds a new Retrofit and OkHttp client, so a changed server address is only used
     * by services obtained after the change.
     */
    public static TdlService getService(Context context, SharedPreferences prefs) {
        return createRetrofit(context, prefs).create(TdlService.class);
    }

    public static PushService getPushService(Context context, SharedPreferences prefs) {
        return createRetrofit(context, prefs).create(PushService.class);
    }

    /**
     * Sends the call if a session token is stored; otherwise reports an {@link AuthenticationError}
     * on the main thread, where Retrofit delivers its own callbacks too.
     */
    public static <T> void enqueue(Context context, Call<T> call, Callback<T> callback) {
        // A null or empty token both count as no session, and the call is then never sent.
        String token = context.getSharedPreferences("TDL", Context.MODE_PRIVATE).getString("auth", null);
        if (TextUtils.isEmpty(token)) {
            // Posting instead of calling directly makes the failure arrive after enqueue returns
            // and on the main thread, the same way Retrofit reports its own results.
            new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(call, new AuthenticationError()));
        } else {
            call.enqueue(callback);
        }
    }

    private static Retrofit createRetrofit(Context context, SharedPreferences prefs) {
        // Retrofit rejects a base URL that doesn't end in "/", and relative paths resolve beneath
        // it only then: a stored address ending in "/tdl" becomes ".../tdl/", so "api/login" goes
        // to ".../tdl/api/login".
        String baseUrl = prefs.getString(KEY_DEV_URL, DEFAULT_URL);
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // The stored token is read for every request, so a new login applies at once.
        client.addInterceptor(chain -> {
            Request request = chain.request();
            // Reads the same prefs object that was passed to createRetrofit; with no token, as on
            // the first login, the request goes out unchanged, and header() replaces any value
            // already set under that name.
            String token = prefs.getString("auth", null);
            if (!TextUtils.isEmpty(token)) {
                request = request.newBuilder().header(HEADER_CONTEXT_ID, token).build();
            }
            return chain.proceed(request);
        });
        try {
            // A developer server address selects the developer certificate.
            SSLContext sslContext = SslContextFactory.createSslContext(context, prefs.contains(KEY_DEV_URL));
            // defaultTrustManager also runs inside this try, so a missing platform trust manager
            // leads to the failing interceptor below as well.
            client.sslSocketFactory(sslContext.getSocketFactory(), defaultTrustManager());
        } catch (Exception e) {
            // Without the bundled certificate no server is trusted: every request fails.
            Log.e(TAG, "Bundled certificate not usable: " + e.getMessage());
            // SSLException is an IOException, so OkHttp passes it to the call's onFailure like any
            // network error instead of throwing it on a dispatcher thread.
            client.addInterceptor(chain -> {
                throw new SSLException("Bundled certificate not usable", e);
            });
        }

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                // Callbacks run on the main thread, as on Android's default platform.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * OkHttp needs a trust manager beside the socket factory only to clean certificate chains for
     * pinning; the server check itself is done by the bundled-certificate context.
     */
    private static X509TrustManager defaultTrustManager() throws Exception {
        // Initialising with a null KeyStore loads the platform's default trusted certificates; the
        // first X509TrustManager among the resulting managers is returned.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No X509TrustManager in " + Arrays.toString(factory.getTrustManagers()));
    }
}
