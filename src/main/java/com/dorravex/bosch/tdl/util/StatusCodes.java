/*
 * Formats logger status codes as uppercase hex with at least two digits, using Locale.US so the
 * text does not follow the device language.
 */
package com.dorravex.bosch.tdl.util;

import java.util.Locale;

/**
 * Formats the status codes the logger reports.
 */
public class StatusCodes {

    private StatusCodes() {
    }

    /**
     * A status code as shown to the user, e.g. 34 gives "0x22".
     */
    public static String format(int code) {
        return String.format(Locale.US, "0x%02X", code);
    }
}
