package com.dorravex.bosch.tdl.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.services.TDLGCMBaseInstanceIDService;
import com.dorravex.bosch.tdl.services.TDLGCMBaseMessagingService;
import com.dorravex.bosch.tdl.services.TDLGcmRegistrationIntentService;
import com.dorravex.bosch.tdl.stubs.StandInServer;
import com.dorravex.bosch.tdl.views.activities.MainActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cloud jobs from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    /** My TDL: tenant, user, password and the terms box log in; wrong credentials are refused. */
    @Test
    public void login() throws Exception {
        long t0 = System.currentTimeMillis();
        server = Cloud.server(Cloud.ALICE);
        System.out.println("TIMING server " + (System.currentTimeMillis() - t0));
        MainActivity activity = Cloud.start(3);
        System.out.println("TIMING start " + (System.currentTimeMillis() - t0));
        Button login = activity.findViewById(R.id.btSave);
        CheckBox autoUpload = activity.findViewById(R.id.checkAutoUpload);
        ImageView status = activity.findViewById(R.id.statusImage);
        assertFalse(login.isEnabled());
        assertFalse(autoUpload.isEnabled());

        ((CheckBox) activity.findViewById(R.id.cb_agree_terms_of_use)).performClick();
        assertTrue(login.isEnabled());
        ((EditText) activity.findViewById(R.id.etTenantName)).setText("acme");
        ((EditText) activity.findViewById(R.id.etUsername)).setText("alice");
        login.performClick();   // password empty: no request, an error on that field
        assertEquals(activity.getString(R.string.invalid_password),
                ((com.google.android.material.textfield.TextInputLayout) activity.findViewById(R.id.password_container)).getError());

        ((EditText) activity.findViewById(R.id.etPassword)).setText("wrong");
        login.performClick();
        Cloud.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.invalid_credentials), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(R.drawable.invalid_cred, shadowOf(status.getDrawable()).getCreatedFromResId());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) activity.findViewById(R.id.etPassword)).setText("s3cret");
        login.performClick();
        Cloud.await(autoUpload::isEnabled);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(R.drawable.login_success, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals("acme/alice", activity.getSharedPreferences("TDL", Context.MODE_PRIVATE).getString("userName", null));
        System.out.println("TIMING end " + (System.currentTimeMillis() - t0));
        autoUpload.performClick();
        assertTrue(activity.getSharedPreferences("TDL", Context.MODE_PRIVATE).getBoolean("auto_upload", false));
    }

    /** A data message (title, message) shows a notification that opens MainActivity. */
    @Test
    public void pushMessageShowsNotification() {
        Bundle data = new Bundle();
        data.putString("title", "Shipment 4711");
        data.putString("messsage", "Temperature above 8 °C");
        Robolectric.buildService(TDLGCMBaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = Cloud.app().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Shipment 4711", shadowOf(notification).getContentTitle());
        assertEquals("Temperature above 8 °C", shadowOf(notification).getContentText());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The app's start runs the registration service, and a token refresh posts the token again. */
    @Test
    public void pushTokenRegistration() throws Exception {
        server = Cloud.server(Cloud.ALICE);
        Cloud.app().getSharedPreferences("TDL", Context.MODE_PRIVATE).edit().putString("IMEI", "356938035643809").commit();
        Cloud.firebase("push-token-1");
        try {
            Cloud.start(0);
            Intent registration = shadowOf(Cloud.app()).getNextStartedService();
            assertEquals(TDLGcmRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
            Robolectric.buildIntentService(TDLGcmRegistrationIntentService.class, registration).create().handleIntent();
            Cloud.await(() -> server.registrations.size() == 1);
            StandInServer.Registration first = server.registrations.get(0);
            assertEquals("push-token-1", first.pushToken);
            assertEquals("356938035643809", first.imeiNumber);
            assertEquals("ANDROID", first.osname);

            Robolectric.buildService(TDLGCMBaseInstanceIDService.class).create().get().onTokenRefresh();
            Cloud.await(() -> server.registrations.size() == 2);
            assertEquals("push-token-1", server.registrations.get(1).pushToken);
        } finally {
            FirebaseApp.clearInstancesForTest();
        }
    }
}
