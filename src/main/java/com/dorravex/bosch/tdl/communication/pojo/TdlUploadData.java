package com.dorravex.bosch.tdl.communication.pojo;

import c.a.e.y.a_2;
import c.a.e.y.c_2;

/**
 * Pairs header and payload; both are null until set, so check each before use.
 */
public class TdlUploadData {

    @a_2
    @c_2("uploadHeader")
    private UploadHeader uploadHeader;
    @a_2
    @c_2("uploadPayload")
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
