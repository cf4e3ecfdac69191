/*
 * Gathers static helpers plus one piece of shared state, a queue of snackbar messages. Any thread
 * can queue a message through queueMessage or its aliases; showPendingMessages later drains the
 * queue onto an activity's content view and keeps it while that view is missing. Version strings
 * are reduced to digits and dots and packed into a comparable long, which FileUtils also uses for
 * the shipped firmware. Login storage writes the preferences and encrypts the password through
 * SdkInitializer before handing the permissions to UserPermissions.
 */
package com.dorravex.bosch.tdl.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.os.ConfigurationCompat;

import com.dorravex.bosch.tdl.model.SessionRequest;
import com.dorravex.bosch.tdl.model.UserPermissions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Response;

/**
 * Static helpers shared by the screens: locales, validation, versions, login storage and the
 * snackbar messages queued for the next screen.
 */
public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /** Alias of the key that encrypts the stored password (see BoschApp). */
    private static final String KEY_ALIAS = "my_tdl_alias";

    public static final int MAX_NAME_LENGTH = 20;
    public static final int MAX_EMAIL_LENGTH = 80;

    /** 2016-01-01 00:00:00 UTC in seconds: a log starting earlier was started with an unset logger clock. */
    private static final long REFERENCE_TIME = 1451606400L;

    /** Messages waiting for the next screen, with their duration (0 = Snackbar.LENGTH_LONG). */
    private static final List<String> pendingMessages = new ArrayList<>();
    /**
     * Runs parallel to pendingMessages: index i of both lists belongs to one message, so both are
     * added to and cleared together under the pendingMessages lock.
     */
    private static final List<Integer> pendingDurations = new ArrayList<>();

    // ---- locales ----

    /** The locale the app shows dates and numbers in; the default locale without a context. */
    public static Locale getLocale(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }
        // Takes the first entry of the configuration's locale list, the user's top preferred
        // language.
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    /**
     * The number, date and value variants all return getLocale's result unchanged, so the three
     * always format alike.
     */
    public static Locale getNumberLocale(Context context) {
        return getLocale(context);
    }

    public static Locale getDateLocale(Context context) {
        return getLocale(context);
    }

    public static Locale getValueLocale(Context context) {
        return getLocale(context);
    }

    // ---- build and feature state ----

    /** Uploads run only when this is false; the app is shipped as a release build. */
    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * Each of these returns a constant false, so callers branching on them always take the
     * unrestricted path.
     */
    public static boolean isLimitedMode() {
        return false;
    }

    public static boolean isCloudDisabled() {
        return false;
    }

    public static boolean isUploadRestricted() {
        return false;
    }

    public static String getVersionName(Context context) {
        try {
            // versionName may be null when the manifest sets none; that case and an unknown
            // package both give "", so callers never receive null.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Start times (seconds) before this mean the logger's clock was never set. */
    public static long getReferenceTime() {
        return REFERENCE_TIME;
    }

    // ---- versions ----

    /** The "a.b.c" part of a firmware version text ("V1.4.0 rc" gives "1.4.0"); "" when none. */
    public static String cleanVersion(String version) {
        if (version == null) {
            return "";
        }
        // Finds the first run of digits with optional dot-digit groups; find rather than matches
        // lets any prefix before the digits be skipped.
        Matcher matcher = Pattern.compile("\\d+(\\.\\d+)*").matcher(version);
        return matcher.find() ? matcher.group() : "";
    }

    /** "a.b.c" as a*1000000 + b*1000 + c, the scale of BleDeviceInfo.getVersionCode(). */
    static long versionCode(String version) {
        // An empty cleaned version splits into one empty element, which the isEmpty check below
        // turns into 0.
        String[] parts = cleanVersion(version).split("\\.");
        long code = 0;
        for (int i = 0; i < 3; i++) {
            code = code * 1000 + (i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i]) : 0);
        }
        return code;
    }

    public static boolean isVersionAtLeast(String version, String minimum) {
        // A null version never passes; a null or digitless minimum packs to 0, so any non-null
        // version meets it.
        return version != null && versionCode(version) >= versionCode(minimum);
    }

    // ---- parsing and validation ----

    /**
     * A name the logger can store: at most 20 printable ASCII characters. An empty name is valid
     * only when allowEmpty is set.
     */
    public static boolean isValidName(String name, boolean allowEmpty) {
        if (name == null || name.isEmpty()) {
            return allowEmpty;
        }
        // The class runs from space to tilde, so tabs, line breaks and non-ASCII letters fail; the
        // length counts UTF-16 units.
        return name.length() <= MAX_NAME_LENGTH && name.matches("[\\x20-\\x7E]+");
    }

    /** A logger name for the setup wizard; required refuses an empty name. */
    public static boolean isValidDeviceName(String name, boolean required) {
        // The flag is inverted: required true means an empty name is refused.
        return isValidName(name, !required);
    }

    /** An address of at most 80 characters (the logger's four 20-byte text fields). */
    public static boolean isValidEmail(String email) {
        // Null fails before the length check; the format check uses Android's built-in address
        // pattern.
        return email != null && email.length() <= MAX_EMAIL_LENGTH && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String formatSelfTestCode(int code) {
        return StatusCodes.format(code);
    }

    /** The text for a logger status code, as in the status messages. */
    public static String getErrorMessage(int code) {
        // For example 34 gives "Code (0x22)".
        return "Code (" + StatusCodes.format(code) + ")";
    }

    // ---- server responses ----

    /** The "message" of a JSON error body, the body text when it is not JSON, null when unreadable. */
    public static String parseErrorBody(Response<?> response) {
        String body;
        try {
            // errorBody() can be null; the resulting NullPointerException is caught as a
            // RuntimeException and handled like an unreadable body.
            body = response.errorBody().string();
        } catch (IOException | RuntimeException e) {
            LogUtils.logError(TAG, "Error body not readable", e);
            return null;
        }
        try {
            // A JSON object without "message" gives null, not the body; valid JSON that is not an
            // object, or a message that is not a primitive, throws and falls back to the raw text.
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            return json.has("message") ? json.get("message").getAsString() : null;
        } catch (RuntimeException e) {
            return body;
        }
    }

    public static String getErrorMessage(Response<?> response) {
        return parseErrorBody(response);
    }

    /**
     * Stores the session token, the permissions, "tenant/user" and the encrypted password of a
     * login, then applies the permissions.
     */
    public static void saveLoginResponse(Context context, SessionRequest session, SharedPreferences.Editor editor,
                                         JsonObject request) {
        // A null permissions array stores an empty set instead of leaving the old one in place.
        Set<String> permissions = new HashSet<>();
        if (session.permissions != null) {
            permissions.addAll(Arrays.asList(session.permissions));
        }
        editor.putString("auth", session.contextId);
        editor.putStringSet("permissions", permissions);
        // request must hold tenantName, userName and password; if one is missing this throws
        // before apply, so this call applies nothing.
        editor.putString("userName", request.get("tenantName").getAsString() + "/" + request.get("userName").getAsString());
        // encrypt returns null on failure, and putString with null removes the stored password.
        editor.putString("password", SdkInitializer.encrypt(KEY_ALIAS, request.get("password").getAsString()));
        // apply writes asynchronously, so the permissions below take effect without waiting for
        // the disk write.
        editor.apply();
        UserPermissions.initPermissions(permissions);
    }

    // ---- keyboard and progress ----

    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** A text field was enabled again after a lockout: the keyboard comes back for the new input. */
    public static void onViewReset(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles: a keyboard that is already showing is hidden by this call.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /** No progress indicator is shown through AppUtils, so there is nothing to hide. */
    public static void hideProgress() {
    }

    // ---- messages for the next screen ----

    /** Queues a message; the optional duration is in milliseconds. */
    public static void queueMessage(String message, int... duration) {
        // Locking on pendingMessages keeps the two lists the same length when several threads
        // queue at once.
        synchronized (pendingMessages) {
            pendingMessages.add(message);
            // Only the first extra value is used; with none, 0 is stored and later shown as
            // LENGTH_LONG.
            pendingDurations.add(duration.length > 0 ? duration[0] : 0);
        }
    }

    /**
     * Nothing is shown here; the message waits for showPendingMessages like any queued one.
     */
    public static void showPendingMessage(String message, int... duration) {
        queueMessage(message, duration);
    }

    public static void showSnackbar(String message) {
        queueMessage(message);
    }

    /** Shows the queued messages as snackbars on the activity (called when a screen resumes). */
    public static void showPendingMessages(Activity activity) {
        synchronized (pendingMessages) {
            // The content root can be null before setContentView; the loop then shows nothing and
            // the queue is kept for a later call.
            View root = activity.findViewById(android.R.id.content);
            for (int i = 0; root != null && i < pendingMessages.size(); i++) {
                int duration = pendingDurations.get(i);
                // A positive duration is passed to Snackbar as milliseconds; 0 falls back to
                // LENGTH_LONG.
                Snackbar.make(root, pendingMessages.get(i), duration > 0 ? duration : Snackbar.LENGTH_LONG).show();
            }
            if (root != null) {
                // The queue is cleared only when a root existed, so messages are not lost to a
                // screen without content.
                pendingMessages.clear();
                pendingDurations.clear();
            }
        }
    }

    public static void showQueuedMessage(Activity activity) {
        showPendingMessages(activity);
    }
}
