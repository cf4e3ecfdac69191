/*
 * Carries version data that Gson reads from upper snake case keys: Android and iOS app versions, a
 * critical-update entry for each app, and a firmware version. Every field is a String, so version
 * comparison and any reading of the critical-update entries as flags happen in the caller, not
 * here.
 */
package com.dorravex.bosch.tdl.communication.model.temp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateAppResponse {

    /**
     * The SerializedName strings are upper snake case while the field names are camel case; renaming a field
     * leaves its SerializedName string unchanged, so keep the two aligned.
     */
    @Expose
    @SerializedName("ANDROID_APP_CRITICAL_UPDATE")
    private String androidAppCriticalUpdate;
    /**
     * A key missing from the JSON leaves its field null, so check each getter's result before
     * parsing it.
     */
    @Expose
    @SerializedName("ANDROID_APP_VERSION")
    private String androidAppVersion;
    /**
     * Held as text next to the app versions; UploadHeader.tdlFirmwareVersion is a separate field,
     * and nothing here ties the two together.
     */
    @Expose
    @SerializedName("FIRMWARE_VERSION")
    private String firmwareVersion;
    @Expose
    @SerializedName("IOS_APP_CRITICAL_UPDATE")
    private String iosAppCriticalUpdate;
    @Expose
    @SerializedName("IOS_APP_VERSION")
    private String iosAppVersion;

    public String getAndroidAppCriticalUpdate() {
        return androidAppCriticalUpdate;
    }

    public String getAndroidAppVersion() {
        return androidAppVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getIosAppCriticalUpdate() {
        return iosAppCriticalUpdate;
    }

    public String getIosAppVersion() {
        return iosAppVersion;
    }

    public void setAndroidAppCriticalUpdate(String androidAppCriticalUpdate) {
        this.androidAppCriticalUpdate = androidAppCriticalUpdate;
    }

    public void setAndroidAppVersion(String androidAppVersion) {
        this.androidAppVersion = androidAppVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setIosAppCriticalUpdate(String iosAppCriticalUpdate) {
        this.iosAppCriticalUpdate = iosAppCriticalUpdate;
    }

    public void setIosAppVersion(String iosAppVersion) {
        this.iosAppVersion = iosAppVersion;
    }

}
