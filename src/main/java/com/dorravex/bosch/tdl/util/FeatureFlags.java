package com.dorravex.bosch.tdl.util;

/**
 * Switches for the optional parts of the app. Each gates a job the app offers, so all are on.
 */
public class FeatureFlags {

    /** Writing data_log.json and the automatic upload after a download. */
    public static final boolean DATA_LOG_ENABLED = true;

    /** The cloud login section in the settings. */
    public static boolean cloudEnabled = true;

    /** The upload button of the history list. */
    public static boolean uploadEnabled = true;

    /** The preset rows of the threshold setup. */
    public static boolean presetsEnabled = true;
}
