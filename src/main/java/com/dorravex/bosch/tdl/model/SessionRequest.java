/*
 * Request body whose fields Gson writes under the JSON keys in the annotations.
 */
package com.dorravex.bosch.tdl.model;

import com.google.gson.annotations.SerializedName;

public class SessionRequest {

    @SerializedName("x-im-contextId")
    public String contextId;
    @SerializedName("permissions")
    public String[] permissions;
}
