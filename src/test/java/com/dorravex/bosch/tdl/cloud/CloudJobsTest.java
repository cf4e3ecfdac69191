package com.dorravex.bosch.tdl.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.AndroidHost;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.events.DownloadEvent;
import com.dorravex.bosch.tdl.services.TDLGCMBaseInstanceIDService;
import com.dorravex.bosch.tdl.services.TDLGCMBaseMessagingService;
import com.dorravex.bosch.tdl.services.TDLGcmRegistrationIntentService;
import com.dorravex.bosch.tdl.stubs.StandInServer;
import com.dorravex.bosch.tdl.views.activities.AcknowledgementActivity;
import com.dorravex.bosch.tdl.views.activities.FrequentlyAskedQuestionActivity;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.activities.QuickguideActivity;
import com.dorravex.bosch.tdl.webservice.ApiClient;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The cloud jobs from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private StandInServer server;

    @Before
    public void freshProcess() {
        AndroidHost.freshProcess();
    }

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    /** My TDL: tenant, user, password and the terms box log in; wrong credentials are refused. */
    @Test
    public void login() throws Exception {
        server = Cloud.server(Cloud.ALICE);
        MainActivity activity = Cloud.start(3);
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
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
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

    /** The upload button of a history row sends the log; again asks first; a dropped session is reported. */
    @Test
    public void uploadFromHistoryRow() throws Exception {
        server = Cloud.server(Cloud.ALICE);
        Cloud.login(Cloud.ALICE);
        Uri row = Cloud.export();
        MainActivity activity = Cloud.start(1);
        Cloud.await(() -> activity.findViewById(R.id.imgUpload) != null);

        activity.findViewById(R.id.imgUpload).performClick();
        Cloud.await(() -> Cloud.texts(activity).contains(activity.getString(R.string.uploaded_successfully)));
        assertEquals(1, server.uploads.size());
        assertEquals("acme/alice", server.uploads.get(0).user);
        assertEquals("data_log.json.gz", server.uploads.get(0).fileName);
        assertEquals("acme/alice", server.uploads.get(0).log.getAsJsonObject("uploadPayload").get("createdBy").getAsString());
        assertTrue(Cloud.uploaded(row));
        Cloud.await(() -> !activity.findViewById(R.id.imgUpload).isActivated());   // the list has reloaded the row
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));   // the message times out: a next one waiting behind it is held weakly only
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.imgUpload).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.upload_again), ((TextView) again.findViewById(android.R.id.message)).getText().toString());
        server.expireSessions();
        ((androidx.appcompat.app.AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Cloud.await(() -> Cloud.texts(activity).contains(activity.getString(R.string.session_expired)));
        assertEquals(1, server.uploads.size());
    }

    /** With auto-upload on, the export after a download uploads the log and marks its row. */
    @Test
    public void autoUploadAfterDownload() throws Exception {
        server = Cloud.server(Cloud.ALICE);
        Cloud.login(Cloud.ALICE);
        Cloud.app().getSharedPreferences("TDL", Context.MODE_PRIVATE).edit().putBoolean("auto_upload", true).commit();
        List<Integer> events = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void onEvent(DownloadEvent event) {
                events.add(event.type);
            }
        };
        ((BoschApp) Cloud.app()).getBus().register(subscriber);
        Uri row = Cloud.export();
        Cloud.await(() -> events.contains(5));
        assertEquals(1, server.uploads.size());
        assertEquals("Cold chain 7", server.uploads.get(0).log.getAsJsonObject("uploadPayload").get("tdlName").getAsString());
        assertTrue(Cloud.uploaded(row));
    }

    /** My TDL's info rows: licences, FAQ, quick guide, terms of use, web portal link and version. */
    @Test
    public void infoPages() {
        MainActivity activity = Cloud.start(3);
        assertEquals("1.5.4", ((TextView) activity.findViewById(R.id.tvVersionNo)).getText().toString());

        activity.findViewById(R.id.licenses).performClick();
        AcknowledgementActivity licences = Robolectric.buildActivity(AcknowledgementActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(Cloud.texts(licences).toString().contains("Retrofit, OkHttp, Okio, Moshi"));

        activity.findViewById(R.id.faq_tou).performClick();
        FrequentlyAskedQuestionActivity faq = Robolectric.buildActivity(FrequentlyAskedQuestionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(Cloud.texts(faq).contains(faq.getString(R.string.faq_text)));

        activity.findViewById(R.id.quickGuide).performClick();
        QuickguideActivity guide = Robolectric.buildActivity(QuickguideActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(guide.getString(R.string.quick_guide_link), shadowOf((WebView) guide.findViewById(R.id.webView)).getLastLoadedUrl());

        // a browser is installed
        Intent terms = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.terms_of_use_link)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(terms, browser);
        activity.findViewById(R.id.imprint_tou).performClick();
        assertEquals(terms.getData(), shadowOf(activity).getNextStartedActivity().getData());

        TextView portal = activity.findViewById(R.id.linkTv);
        ((Spanned) portal.getText()).getSpans(0, portal.length(), ClickableSpan.class)[0].onClick(portal);
        assertEquals(Uri.parse(ApiClient.DEFAULT_URL), shadowOf(activity).getNextStartedActivity().getData());
    }
}
