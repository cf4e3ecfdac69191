/*
 * No state is kept here. Each edit, after the base watcher runs, is trimmed and handed to a static
 * PresetEditor setter, so no editor instance is needed.
 */
package com.dorravex.bosch.tdl.textwatchers;

import android.text.Editable;

import com.dorravex.bosch.tdl.adapters.ChangeSetupAdapter;
import com.dorravex.bosch.tdl.settings.presetedit.PresetEditor;

/**
 * Passes the entered text to PresetEditor as preset name
 */
public class UtilTextWatcher extends BaseTextWatcher {

    public UtilTextWatcher(ChangeSetupAdapter.SetupItem item) {
        super(item);
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        PresetEditor.setPresetName(s.toString().trim());
    }

}
