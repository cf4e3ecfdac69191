/*
 * Carries only an int location event type; the marker annotation has source retention, so it is
 * gone from compiled classes and adds no runtime checks.
 */
package com.dorravex.bosch.tdl.events;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LocationEvent {
    @LocationEventType
    public final int type;

    public LocationEvent(@LocationEventType int type) {
        this.type = type;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface LocationEventType {
    }
}
