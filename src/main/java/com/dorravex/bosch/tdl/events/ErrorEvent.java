/*
 * Wraps a single ErrorState so receivers can tell which failure happened; the enum defines only
 * CONNECT_ERROR.
 */
package com.dorravex.bosch.tdl.events;

public class ErrorEvent {

    public final ErrorState state;

    public ErrorEvent(ErrorState state) {
        this.state = state;
    }

    public enum ErrorState {
        /*connect to dev error*/
        CONNECT_ERROR
    }

}
