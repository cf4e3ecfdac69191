/*
 * Holds one process-wide latitude and longitude pair that Gson serializes through its exposed
 * fields; every caller of getInstance shares the same object, filled by init and cleared by reset.
 */
package com.dorravex.bosch.tdl.communication.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The last known position of the phone, shared by the whole app. Both values are null until
 * init is called and again after reset, so an unknown position is left out of the upload.
 */
public class LocationInfo {

    private static final LocationInfo instance = new LocationInfo();

    @Expose
    @SerializedName("latitude")
    private Double latitude;
    @Expose
    @SerializedName("longitude")
    private Double longitude;

    public static LocationInfo getInstance() {
        return instance;
    }

    /**
     * The primitives are autoboxed here, so after this call both fields are non-null.
     */
    public void init(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void reset() {
        latitude = null;
        longitude = null;
    }
}
