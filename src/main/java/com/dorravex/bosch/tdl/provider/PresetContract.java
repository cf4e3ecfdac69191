package com.dorravex.bosch.tdl.provider;

import android.net.Uri;

/**
 * Contains the data Uri of the PresetProvider.
 */
public class PresetContract {

    /** A content:// style uri to the authority for the PresetProvider */
    public static final Uri CONTENT_URI = Uri.parse("content://com.bosch_connectivity.tdl.provider.presets");

}
