/*
 * Download event with a code plus an optional count, payload or Uri. Every public constructor
 * passes through the private four-argument constructor, with 0 or null for the parts it does not
 * take.
 */
package com.dorravex.bosch.tdl.events;

import android.net.Uri;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DownloadEvent {
    public final int type;
    public final int count;
    public final Object data;
    public final Uri uri;

    private DownloadEvent(@DownloadCodes int code, int extra, Object payload, Uri uri) {
        this.type = code;
        this.count = extra;
        this.data = payload;
        this.uri = uri;
    }

    public DownloadEvent(@DownloadCodes int code, int extra) {
        this(code, extra, null, null);
    }

    public DownloadEvent(@DownloadCodes int code) {
        this(code, 0);
    }

    /**
     * A Uri argument, or an untyped null, binds here rather than to the Object overload because
     * Uri is more specific.
     */
    public DownloadEvent(@DownloadCodes int code, Uri uri) {
        this(code, 0, null, uri);
    }

    public DownloadEvent(@DownloadCodes int code, Object payload) {
        this(code, 0, payload, null);
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface DownloadCodes {
    }

}
