package com.dorravex.bosch.tdl.cloud;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.export.CsvExportTask;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.model.EventRecord;
import com.dorravex.bosch.tdl.model.SessionRequest;
import com.dorravex.bosch.tdl.stubs.StandInServer;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.webservice.ApiClient;
import com.google.android.material.tabs.TabLayout;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The stand-in server set as the app's server, the app's start and waiting for the network. */
final class Cloud {

    static final StandInServer.User ALICE = new StandInServer.User("acme", "alice", "s3cret", "UPLOAD_DATA", "DOWNLOAD_DATA");

    private Cloud() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the server and points the app's KEY_DEV_URL setting at it. */
    static StandInServer server(StandInServer.User... users) throws Exception {
        StandInServer server = StandInServer.start(users);
        app().getSharedPreferences("TDL", Context.MODE_PRIVATE).edit().putString(ApiClient.KEY_DEV_URL, server.url()).commit();
        return server;
    }

    /** The app's start, then the section bar entry. */
    static MainActivity start(int section) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(section).select();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Idles the main looper until the condition holds (requests and tasks run on real threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;   // a busy machine is slow
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The visible texts of the activity, snackbars included. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * A Firebase app as google-services would configure it, holding the push token Firebase handed
     * out (its instance-id store, as FirebaseInstanceId keeps it).
     */
    static void firebase(String token) throws Exception {
        FirebaseApp.initializeApp(app(), new FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("AIzaSyA-stand-in-key-0123456789abcdefgh").setProjectId("tdl-stand-in").setGcmSenderId("1234567890").build());
        JSONObject stored = new JSONObject().put("token", token).put("appVersion", "154").put("timestamp", System.currentTimeMillis());
        app().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|1234567890|*", stored.toString()).commit();
    }

    /** Logs in as the login screen does: the server's answer saved by AppUtils.saveLoginResponse. */
    static void login(StandInServer.User user) throws Exception {
        SharedPreferences prefs = app().getSharedPreferences("TDL", Context.MODE_PRIVATE);
        JsonObject request = new JsonObject();
        request.addProperty("tenantName", user.tenant);
        request.addProperty("userName", user.user);
        request.addProperty("password", user.password);
        SessionRequest session = ApiClient.getService(app(), prefs).login(request).execute().body();
        AppUtils.saveLoginResponse(app(), session, prefs.edit(), request);
    }

    /**
     * A logger's download exported as after a download (CsvExportTask on one regular measurement);
     * returns the history row.
     */
    static Uri export() throws Exception {
        BleDeviceInfo device = BleDeviceInfo.create("C0:FF:EE:00:00:07");
        device.setName("Cold chain 7");
        device.setModel("ops@example.com".getBytes());
        device.setSerial("2301-0007".getBytes());
        device.setHexPayload(new byte[]{0x0A, 0x07});
        device.setAdvertisementBytes(new byte[]{10, 0, 80, (byte) 136, 20, 80, 0, 0, 0, 0, 20, 0, 30});
        device.setBeaconBytes(new byte[28]);
        // header, then time 2024-03-05 10:00:00 UTC, regular measurement 3.0 V, 50 %, 25.0 °C
        List<EventRecord> records = EventRecord.parse(new byte[]{0, 0, 0, 0, 0x20, (byte) 0xED, (byte) 0xE6, 0x65,
                3, 0, 1, (byte) 146, 8}, true);
        BoschApp boschApp = (BoschApp) app();
        CsvExportTask task = new CsvExportTask(boschApp, boschApp.getBus(), device);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, records.toArray(new EventRecord[0]));
        return task.get(30, TimeUnit.SECONDS);
    }

    static boolean uploaded(Uri row) {
        try (Cursor cursor = app().getContentResolver().query(row, null, null, null, null)) {
            return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("data_uploaded")) != 0;
        }
    }

    static File logFolder(Uri row) {
        try (Cursor cursor = app().getContentResolver().query(row, null, null, null, null)) {
            cursor.moveToFirst();
            return new File(app().getExternalFilesDir(null), "log_files/" + cursor.getString(cursor.getColumnIndex("folder_name")));
        }
    }
}
