/*
 * Re-registers this device with the push backend whenever Firebase issues a new instance token.
 * onTokenRefresh reads the stored IMEI from the "TDL" preferences and builds a JSON body with it,
 * the fixed OS name and the new token. It then sends the body through ApiClient's push service
 * asynchronously, and the Retrofit callback only logs the outcome.
 */
package com.dorravex.bosch.tdl.services;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;

import com.dorravex.bosch.tdl.model.SessionRequest;
import com.dorravex.bosch.tdl.webservice.ApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TDLGCMBaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = TDLGCMBaseInstanceIDService.class.getSimpleName();
    /**
     * Loaded again on every token refresh and also handed to ApiClient.getPushService, which
     * receives the same preferences instance.
     */
    private SharedPreferences preferences = null;

    @Override
    public void onTokenRefresh() {

        // Preferences "TDL" in private mode; the IMEI sent below is read from here.
        preferences = getApplication().getSharedPreferences("TDL", MODE_PRIVATE);

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed Token received");

        // prepare request
        JsonObject params = new JsonObject();
        // A missing IMEI preference is added as a JSON null. TDLGcmRegistrationIntentService sends
        // an empty string in that case instead.
        params.addProperty("imeiNumber", preferences.getString("IMEI", null));
        params.addProperty("osname", "ANDROID");
        params.addProperty("pushToken", refreshedToken);

        // make webservice call to register device token
        ApiClient.getPushService(TDLGCMBaseInstanceIDService.this, preferences).pushnotification(params).enqueue(new Callback<SessionRequest>() {
            @Override
            public void onFailure(Call<SessionRequest> call, Throwable t) {
                // Network or conversion errors end here and are only logged; there is no retry, so
                // the backend keeps the old token until the next refresh or registration.
                Log.d(TAG, "Failed to refresh device token");
            }

            @Override
            public void onResponse(Call<SessionRequest> call, Response<SessionRequest> response) {
                // Retrofit gives no body for error statuses, so both error codes and calls that
                // failed in onFailure are logged as failures.
                if (response.body() != null) {
                    Log.d(TAG, "Device token registered successfully.");
                } else {
                    Log.d(TAG, "Failed to refresh device token");
                }
            }
        });
    }
}
