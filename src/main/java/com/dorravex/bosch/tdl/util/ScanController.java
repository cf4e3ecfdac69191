/*
 * Holds two process-wide flags, enabled and foreground, that the scan screen sets as its state
 * changes; every change re-checks both and stops the FirmwareBleManager scan unless both are true.
 */
package com.dorravex.bosch.tdl.util;

import androidx.fragment.app.FragmentActivity;

import com.dorravex.bosch.tdl.ble.FirmwareBleManager;

/**
 * Keeps the logger scan to the scan screen: the scan may only run while that screen is enabled
 * and in the foreground, and is stopped as soon as either ends.
 */
public class ScanController {
    private static ScanController instance;
    private boolean enabled;
    private boolean foreground;

    private ScanController() {
    }

    public static synchronized ScanController getInstance(FragmentActivity activity) {
        if (instance == null) {
            instance = new ScanController();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        update();
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        update();
    }

    private void update() {
        // This only stops a scan; turning both flags on does not start one.
        if (!enabled || !foreground) {
            FirmwareBleManager.getInstance().stopScan();
        }
    }
}
