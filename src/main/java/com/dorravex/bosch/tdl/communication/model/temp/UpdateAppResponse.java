package com.dorravex.bosch.tdl.communication.model.temp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Every value is a String, including the critical-update entries, so comparisons are textual
 * unless parsed first.
 */
public class UpdateAppResponse {

    /**
     * The SerializedName strings are upper snake case while the field names are mixed case; renaming a field
     * leaves its SerializedName string unchanged, so keep the two aligned.
     */
    @Expose
    @SerializedName("ANDROID_APP_CRITICAL_UPDATE")
    private String aNDROIDAPPCRITICALUPDATE;
    @Expose
    @SerializedName("ANDROID_APP_VERSION")
    private String aNDROIDAPPVERSION;
    @Expose
    @SerializedName("FIRMWARE_VERSION")
    private String fIRMWAREVERSION;
    @Expose
    @SerializedName("IOS_APP_CRITICAL_UPDATE")
    private String iOSAPPCRITICALUPDATE;
    @Expose
    @SerializedName("IOS_APP_VERSION")
    private String iOSAPPVERSION;

    public String getANDROIDAPPCRITICALUPDATE() {
        return aNDROIDAPPCRITICALUPDATE;
    }

    public String getANDROIDAPPVERSION() {
        return aNDROIDAPPVERSION;
    }

    public String getFIRMWAREVERSION() {
        return fIRMWAREVERSION;
    }

    public String getIOSAPPCRITICALUPDATE() {
        return iOSAPPCRITICALUPDATE;
    }

    public String getIOSAPPVERSION() {
        return iOSAPPVERSION;
    }

    public void setANDROIDAPPCRITICALUPDATE(String aNDROIDAPPCRITICALUPDATE) {
        this.aNDROIDAPPCRITICALUPDATE = aNDROIDAPPCRITICALUPDATE;
    }

    public void setANDROIDAPPVERSION(String aNDROIDAPPVERSION) {
        this.aNDROIDAPPVERSION = aNDROIDAPPVERSION;
    }

    public void setFIRMWAREVERSION(String fIRMWAREVERSION) {
        this.fIRMWAREVERSION = fIRMWAREVERSION;
    }

    public void setIOSAPPCRITICALUPDATE(String iOSAPPCRITICALUPDATE) {
        this.iOSAPPCRITICALUPDATE = iOSAPPCRITICALUPDATE;
    }

    public void setIOSAPPVERSION(String iOSAPPVERSION) {
        this.iOSAPPVERSION = iOSAPPVERSION;
    }

}
