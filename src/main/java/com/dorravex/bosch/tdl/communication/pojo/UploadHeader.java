package com.dorravex.bosch.tdl.communication.pojo;

import c.a.e.y.a_2;
import c.a.e.y.c_2;

/**
 * All four fields are free-form Strings; no OS name or version format is checked here.
 */
public class UploadHeader {

    @a_2
    @c_2("appVersion")
    private String appVersion;
    /**
     * Version text is stored as given, so comparing versions needs parsing first.
     */
    @a_2
    @c_2("tdlFirmwareVersion")
    private String tdlFirmwareVersion;
    @a_2
    @c_2("uploadDeviceOs")
    private String uploadDeviceOs;
    @a_2
    @c_2("uploadDeviceOsVersion")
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
