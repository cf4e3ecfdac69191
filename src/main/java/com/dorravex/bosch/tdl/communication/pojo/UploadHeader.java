/*
 * Carries the version context of an upload, all as strings: the appVersion, the firmware version
 * under tdlFirmwareVersion, and the operating system, and its version, of the device that sends
 * the upload.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadHeader {

    @Expose
    @SerializedName("appVersion")
    private String appVersion;
    /**
     * The version strings are stored as given, with no parsing or format check, so any comparison
     * of them happens outside this class.
     */
    @Expose
    @SerializedName("tdlFirmwareVersion")
    private String tdlFirmwareVersion;
    @Expose
    @SerializedName("uploadDeviceOs")
    private String uploadDeviceOs;
    @Expose
    @SerializedName("uploadDeviceOsVersion")
    private String uploadDeviceOsVersion;

    public String getAppVersion() {
        return appVersion;
    }

    public String getTdlFirmwareVersion() {
        return tdlFirmwareVersion;
    }

    public String getUploadDeviceOs() {
        return uploadDeviceOs;
    }

    public String getUploadDeviceOsVersion() {
        return uploadDeviceOsVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setTdlFirmwareVersion(String tdlFirmwareVersion) {
        this.tdlFirmwareVersion = tdlFirmwareVersion;
    }

    public void setUploadDeviceOs(String uploadDeviceOs) {
        this.uploadDeviceOs = uploadDeviceOs;
    }

    public void setUploadDeviceOsVersion(String uploadDeviceOsVersion) {
        this.uploadDeviceOsVersion = uploadDeviceOsVersion;
    }

}
