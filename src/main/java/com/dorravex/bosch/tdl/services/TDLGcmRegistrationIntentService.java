/*
 * Registers the device's push token with the backend whenever the service is started.
 * onHandleIntent runs on the IntentService worker thread, reads the IMEI from the "TDL"
 * preferences and posts it with the OS name and the current Firebase token through ApiClient's
 * push service. TDLGCMBaseInstanceIDService sends the same request when the token changes. Here
 * the response is only logged.
 */
package com.dorravex.bosch.tdl.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;

import com.dorravex.bosch.tdl.model.SessionRequest;
import com.dorravex.bosch.tdl.webservice.ApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TDLGcmRegistrationIntentService extends IntentService {

    private static final String TAG = TDLGcmRegistrationIntentService.class.getSimpleName();
    private SharedPreferences preferences = null;

    public TDLGcmRegistrationIntentService() {
        super(TAG);
        // This only touches the FirebaseMessaging singleton while the service is constructed; the
        // returned instance is not kept.
        FirebaseMessaging.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        preferences = getApplication().getSharedPreferences("TDL", MODE_PRIVATE);
        // This is the token Firebase holds at this moment; if none has been generated yet, it is
        // null and is sent as a JSON null.
        String deviceToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Fresh Device Token received, IMEI :: " + preferences.getString("IMEI", ""));
        // prepare request
        JsonObject params = new JsonObject();
        // A missing IMEI preference is sent as an empty string.
        params.addProperty("imeiNumber", preferences.getString("IMEI", ""));
        params.addProperty("osname", "ANDROID");
        params.addProperty("pushToken", deviceToken);

        // make webservice call to register device token
        ApiClient.getPushService(TDLGcmRegistrationIntentService.this, preferences).pushnotification(params).enqueue(new Callback<SessionRequest>() {
            @Override
            public void onFailure(Call<SessionRequest> call, Throwable t) {
                Log.d(TAG, "Failed to register device token");
            }

            @Override
            public void onResponse(Call<SessionRequest> call, Response<SessionRequest> response) {
                // Retrofit gives a body only for successful responses, so whenever this branch
                // runs the logged isSuccessful is true.
                if (response.body() != null) {
                    Log.d(TAG, "is device token registration successful :: " + response.isSuccessful() + "  Response Code :: " + response.code());
                } else {
                    // Reached for error statuses, and also for successful responses that carry no
                    // body.
                    Log.d(TAG, "Failed to register device token");
                }
            }
        });
    }
}
