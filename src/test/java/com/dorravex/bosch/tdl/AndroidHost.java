/*
 * Resets, by reflection, the static singletons and queues that outlive a Robolectric test, and
 * replays Android's hand-over between two screens. freshProcess is meant to run before a test
 * shows screens and endProcess after it, so threads still running from one test can't reach the
 * next test's app. back drives two activity controllers through the lifecycle order of a return.
 */
package com.dorravex.bosch.tdl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.util.AppUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** What Android does around the app that Robolectric leaves to a test. */
public final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * Each Robolectric test gets a new app, but static state and threads of the tests before stay in the JVM. A
     * test that shows screens starts from what a new app process has: no messages queued for the next screen, no
     * snackbar shown or waiting (a waiting snackbar is only weakly held and may be lost), no Bluetooth manager or
     * local broadcast receivers of an earlier app, and no screen of an earlier app that hears what that app's
     * threads still post to its bus.
     */
    public static void freshProcess() {
        // The manager's bus handlers are cleared before the instance is dropped, because its
        // threads may still hold the manager and post to that bus after the field is nulled; a
        // null instance means no manager was made.
        Object manager = ReflectionHelpers.getStaticField(FirmwareBleManager.class, "instance");
        if (manager != null) {
            ((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "eventBus"), "handlersByType")).clear();
        }
        ((List<?>) ReflectionHelpers.getStaticField(AppUtils.class, "pendingMessages")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(AppUtils.class, "pendingDurations")).clear();
        // With the static field null, the snackbar manager is created anew on next use, so no
        // shown or queued snackbar carries over.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AndroidHost.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        ReflectionHelpers.setStaticField(FirmwareBleManager.class, "instance", null);
        // Dropping the singleton leaves earlier receivers registered only on the old instance.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The test's app is done, as if its process ended: what its threads still post to its bus (an answer that comes
     * late) reaches none of its screens, and its loaders hear no "update_data" broadcast, while the next test runs.
     */
    public static void endProcess() {
        ((Map<?, ?>) ReflectionHelpers.getField(((BoschApp) RuntimeEnvironment.getApplication()).getBus(), "handlersByType")).clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * A finished screen hands over to the paused screen that started it, in Android's order: it pauses, the caller
     * gets its result (if it asked for one with the request) and resumes, then it stops and is destroyed.
     */
    public static void back(ActivityController<? extends Activity> finished, ActivityController<? extends Activity> caller,
                            Intent request) {
        finished.pause();
        // The result goes to the caller only when a request was given; with null the caller
        // resumes without receiving one.
        if (request != null) {
            shadowOf(caller.get()).receiveResult(request, shadowOf(finished.get()).getResultCode(),
                    shadowOf(finished.get()).getResultIntent());
        }
        caller.resume();
        finished.stop().destroy();
    }
}
