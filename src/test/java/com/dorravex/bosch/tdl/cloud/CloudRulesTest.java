/*
 * Checks, under Robolectric, the rules the app's cloud work depends on: how UserPermissions turns
 * a granted set into flags, how AppUtils.parseErrorBody and the upload path report server
 * failures, that a saved login comes back into the login form, and that an ApiClient request fails
 * on certificate checking. Each test starts from AndroidHost.freshProcess. A StandInServer a test
 * opens is kept in the server field, so the After method closes it even when an assertion fails.
 * The TDL shared preferences carry the state the tests read or change directly: permissions, auth
 * and auto_upload.
 */
package com.dorravex.bosch.tdl.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.AndroidHost;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.events.DownloadEvent;
import com.dorravex.bosch.tdl.model.UserPermissions;
import com.dorravex.bosch.tdl.stubs.StandInServer;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.webservice.ApiClient;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

/** The rules the cloud jobs rest on: permission sets, error answers, saved credentials. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    /**
     * Set only by tests that need a server, and null otherwise, which stopServer checks before
     * closing it.
     */
    private StandInServer server;

    @Before
    public void freshProcess() {
        // Runs before every test, ahead of any server or login, so each test begins from what
        // AndroidHost.freshProcess sets up.
        AndroidHost.freshProcess();
    }

    @After
    public void stopServer() {
        // The null check covers the certificate test, which opens no server.
        if (server != null) server.close();
    }

    private static SharedPreferences prefs() {
        // Holds the permissions set written at login, the auth entry a test removes to drop the
        // session, and the auto_upload flag.
        return Cloud.app().getSharedPreferences("TDL", Context.MODE_PRIVATE);
    }

    /** No or an empty set gives every permission but upload; a server's set gives just what it grants. */
    @Test
    public void permissionSets() throws Exception {
        // Both null and an empty set must give the same defaults, so the loop runs the same
        // asserts on each.
        for (Set<String> none : Arrays.asList(null, new HashSet<String>())) {
            UserPermissions p = UserPermissions.initPermissions(none);
            assertTrue(p.canStartLogging && p.canStopLogging && p.canChangeThreshold && p.canClearData
                    && p.canResetDevice && p.canDownloadData && p.canVisualizeData);
            assertFalse(p.canUploadData);
        }
        // Grants download, upload and CHANGE_PIN; CHANGE_PIN matches none of the flags asserted
        // below, so every other flag must stay false.
        StandInServer.User bob = new StandInServer.User("acme", "bob", "pw", "DOWNLOAD_DATA", "UPLOAD_DATA", "CHANGE_PIN");
        server = Cloud.server(bob);
        Cloud.login(bob);
        // Reads the singleton that the login filled, not a fresh initPermissions result, so this
        // checks the login path itself.
        UserPermissions p = UserPermissions.getInstance();
        assertTrue(p.canDownloadData && p.canUploadData);
        assertFalse(p.canStartLogging || p.canStopLogging || p.canChangeThreshold || p.canClearData
                || p.canResetDevice || p.canVisualizeData);
        // The login also persists the granted set under permissions, equal to the set the user was
        // created with.
        assertEquals(bob.permissions, prefs().getStringSet("permissions", null));
    }

    /** Upload failures: 403 reads as an expired session, no session, 500 shows the server's message. */
    @Test
    public void uploadErrorAnswers() throws Exception {
        MediaType json = MediaType.parse("application/json");
        // A JSON body yields its message field, a body that is not JSON is returned as it stands,
        // and JSON without a message yields null.
        assertEquals("Disk full", AppUtils.parseErrorBody(Response.error(500, ResponseBody.create(json, "{\"message\":\"Disk full\"}"))));
        assertEquals("Proxy down", AppUtils.parseErrorBody(Response.error(500, ResponseBody.create(json, "Proxy down"))));
        assertNull(AppUtils.parseErrorBody(Response.error(500, ResponseBody.create(json, "{}"))));

        // This user lacks UPLOAD_DATA, so its upload is refused with 403; the second user is
        // registered so it can log in later in the test.
        StandInServer.User carol = new StandInServer.User("acme", "carol", "pw", "DOWNLOAD_DATA");
        server = Cloud.server(carol, Cloud.ALICE);
        List<DownloadEvent> events = new ArrayList<>();
        ((BoschApp) Cloud.app()).getBus().register(new Object() {
            @Subscribe
            public void onEvent(DownloadEvent event) {
                // Keeps only DownloadEvents of type 6, the kind the upload failures below are
                // checked through.
                if (event.type == 6) events.add(event);
            }
        });
        // With auto_upload on, each export below starts an upload with no tap.
        prefs().edit().putBoolean("auto_upload", true).commit();
        Cloud.login(carol);   // no upload permission: the server answers 403
        Uri row = Cloud.export();
        Cloud.await(() -> events.size() == 1);
        // A 403 is reported with the session_expired text rather than the server body, and the
        // exported row is not marked as uploaded.
        assertEquals(Cloud.app().getString(R.string.session_expired), events.get(0).data);
        assertFalse(Cloud.uploaded(row));

        // Removing the auth entry leaves no session: the next failure carries an
        // ApiClient.AuthenticationError as its data, and the server receives no upload.
        prefs().edit().remove("auth").commit();
        Cloud.export();
        Cloud.await(() -> events.size() == 2);
        assertTrue(events.get(1).data instanceof ApiClient.AuthenticationError);
        assertTrue(server.uploads.isEmpty());

        // With auto_upload off, this upload is started by hand from MainActivity.
        prefs().edit().putBoolean("auto_upload", false).commit();
        Cloud.login(Cloud.ALICE);
        // Replaces the exported log's data_log.json with a plain "[]" that is not gzipped, so the
        // upload fails with the text checked below and nothing reaches the server.
        Files.write(new File(Cloud.logFolder(Cloud.export()), "data_log.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Cloud.start(1);
        // The upload icon may appear only after the looper runs, so the test waits for it before
        // clicking.
        Cloud.await(() -> activity.findViewById(R.id.imgUpload) != null);
        activity.findViewById(R.id.imgUpload).performClick();
        Cloud.await(() -> Cloud.texts(activity).contains("The upload is not a gzipped JSON data log"));
        assertTrue(Cloud.texts(activity).contains("The upload is not a gzipped JSON data log"));
        assertTrue(server.uploads.isEmpty());
    }

    /** The saved login fills the login form again on the next start. */
    @Test
    public void savedCredentialsRoundTrip() throws Exception {
        server = Cloud.server(Cloud.ALICE);
        Cloud.login(Cloud.ALICE);
        // The form is filled on start with no user input, so the fields, the terms box and the
        // save button are read straight after Cloud.start returns.
        MainActivity activity = Cloud.start(3);
        assertEquals("acme", ((EditText) activity.findViewById(R.id.etTenantName)).getText().toString());
        assertEquals("alice", ((EditText) activity.findViewById(R.id.etUsername)).getText().toString());
        assertEquals("s3cret", ((EditText) activity.findViewById(R.id.etPassword)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_agree_terms_of_use)).isChecked());
        assertTrue(activity.findViewById(R.id.btSave).isEnabled());
        // getCreatedFromResId tells which drawable resource the status image was built from,
        // because drawables cannot be compared directly.
        assertEquals(R.drawable.login_success,
                shadowOf(((ImageView) activity.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());
    }

    /** Only the bundled certificate is trusted: without the production one every request fails. */
    @Test
    public void onlyBundledCertificateTrusted() throws Exception {
        // An empty JSON body is enough, since the call is expected to fail during the TLS
        // handshake.
        com.google.gson.JsonObject request = new com.google.gson.JsonObject();
        try {
            // execute runs synchronously, so the exception reaches this catch; reaching fail means
            // a response came back.
            ApiClient.getService(Cloud.app(), prefs()).login(request).execute();
            fail("sent without a certificate");
        } catch (javax.net.ssl.SSLException expected) {
            // The cause must be a CertificateException, so a TLS failure for any other reason does
            // not pass.
            assertTrue(expected.getCause() instanceof java.security.cert.CertificateException);
        }
    }
}
