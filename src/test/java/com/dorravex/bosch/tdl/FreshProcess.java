package com.dorravex.bosch.tdl;

import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.util.AppUtils;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Each Robolectric test gets a new app, but static state of the tests before stays in the JVM. A test that shows
 * screens starts from what a new app process has: no messages queued for the next screen, no snackbar shown or
 * waiting (a waiting snackbar is only weakly held and may be lost), no Bluetooth manager of an earlier app.
 */
public final class FreshProcess {

    private FreshProcess() {
    }

    public static void reset() {
        ((List<?>) ReflectionHelpers.getStaticField(AppUtils.class, "pendingMessages")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(AppUtils.class, "pendingDurations")).clear();
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(FreshProcess.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        ReflectionHelpers.setStaticField(FirmwareBleManager.class, "instance", null);
    }
}
