/*
 * Holds one process-wide set of permission flags built from permission names. initPermissions must
 * run first, and each call replaces the shared instance; getInstance throws IllegalStateException
 * until then. Both methods synchronize on the class.
 */
package com.dorravex.bosch.tdl.model;

import android.util.Log;

import java.util.Set;

public class UserPermissions {
    private static UserPermissions instance;

    public boolean canStartLogging;
    public boolean canStopLogging;
    public boolean canChangeThreshold;
    public boolean canClearData;
    public boolean canResetDevice;
    public boolean canDownloadData;
    public boolean canUploadData;
    public boolean canVisualizeData;

    private UserPermissions(Set<String> permissions) {
        applyPermissions(permissions);
    }

    public synchronized static UserPermissions getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Initialize permissions using Permissions#initPermissions() before " +
                    "calling Permissions#getInstance()");
        }
        return instance;
    }

    private void applyPermissions(Set<String> permissions) {
        Log.d("TDL_User_Permissions", "Permissions :: " + permissions);
        // An empty or missing set falls back to the default permissions.
        if (permissions != null && permissions.size() > 0) {
            // Only the names listed turn flags on. Flags that are not named stay false, and
            // unknown names fall through the switch with no effect.
            for (String permission : permissions) {

                switch (permission) {
                    case "START_LOGGING":this.canStartLogging=true;break;
                    case "STOP_LOGGING":this.canStopLogging=true;break;
                    case "CHANGE_THRESHOLD":this.canChangeThreshold=true;break;
                    case "CLEAR_DATA":this.canClearData=true;break;
                    case "RESET_DEVICE":this.canResetDevice=true;break;
                    case "DOWNLOAD_DATA":this.canDownloadData=true;break;
                    case "UPLOAD_DATA":this.canUploadData=true;break;
                    case "VISUALIZE_DATA":this.canVisualizeData=true;break;
                    // Recognized names that set no flag.
                    case "CHANGE_PIN":
                    case "CHANGE_PARAMETERS":

                        break;
                }
            }
        } else {
            Log.w("TDL_User_Permissions", "No permissions found. Setting default permissions.");
            applyDefaultPermissions();
        }
    }

    public synchronized static UserPermissions initPermissions(Set<String> userAvailablePermissions) {
        instance = new UserPermissions(userAvailablePermissions);
        return instance;
    }

    /**
     * Grants everything except upload, so a user with no permission data can still download but
     * cannot upload.
     */
    private void applyDefaultPermissions() {
        canStartLogging     = true;
        canStopLogging      = true;
        canChangeThreshold  = true;
        canClearData        = true;
        canResetDevice      = true;
        canVisualizeData    = true;

        canDownloadData     = true;
        canUploadData       = false;
    }
}
