package com.dorravex.bosch.tdl.communication.model.temp;

import c.a.e.y.a_2;
import c.a.e.y.c_2;

/**
 * Every value is a String, including the critical-update entries, so comparisons are textual
 * unless parsed first.
 */
public class UpdateAppResponse {

    /**
     * The c_2 strings are upper snake case while the field names are mixed case; renaming a field
     * leaves its c_2 string unchanged, so keep the two aligned.
     */
    @a_2
    @c_2("ANDROID_APP_CRITICAL_UPDATE")
    private String aNDROIDAPPCRITICALUPDATE;
    @a_2
    @c_2("ANDROID_APP_VERSION")
    private String aNDROIDAPPVERSION;
    @a_2
    @c_2("FIRMWARE_VERSION")
    private String fIRMWAREVERSION;
    @a_2
    @c_2("IOS_APP_CRITICAL_UPDATE")
    private String iOSAPPCRITICALUPDATE;
    @a_2
    @c_2("IOS_APP_VERSION")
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
