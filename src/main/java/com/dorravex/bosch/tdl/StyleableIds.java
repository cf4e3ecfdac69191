package com.dorravex.bosch.tdl;

import com.bosch_connectivity.tdl.R;

/**
 * The attribute sets of the custom views, in the index order the views read them.
 */
public final class StyleableIds {
    public static final int[] SettingsAreaView = R.styleable.SettingsAreaView;
    public static final int[] SensorSummaryView = R.styleable.SensorSummaryView;
    public static final int[] SectionHeader = R.styleable.SectionHeader;

    private StyleableIds() {
    }
}
