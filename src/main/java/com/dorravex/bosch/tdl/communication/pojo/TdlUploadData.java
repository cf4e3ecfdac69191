/*
 * Forms the top-level upload body: Gson writes it as an object with uploadHeader, which holds app
 * and device version strings, and uploadPayload, which holds the name, id, settings, actions and
 * recordings.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TdlUploadData {

    @Expose
    @SerializedName("uploadHeader")
    private UploadHeader uploadHeader;
    @Expose
    @SerializedName("uploadPayload")
    private UploadPayload uploadPayload;

    public UploadHeader getUploadHeader() {
        return uploadHeader;
    }

    public UploadPayload getUploadPayload() {
        return uploadPayload;
    }

    public void setUploadHeader(UploadHeader uploadHeader) {
        this.uploadHeader = uploadHeader;
    }

    public void setUploadPayload(UploadPayload uploadPayload) {
        this.uploadPayload = uploadPayload;
    }

}
