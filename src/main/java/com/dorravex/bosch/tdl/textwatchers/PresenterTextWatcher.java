/*
 * After the base watcher handles a change, the trimmed text is pushed into DeviceSettings.setText.
 * The settings are weakly referenced, so once they have been collected, edits are no longer
 * forwarded.
 */
package com.dorravex.bosch.tdl.textwatchers;

import android.text.Editable;

import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.adapters.ChangeSetupAdapter;

import java.lang.ref.WeakReference;

public class PresenterTextWatcher extends BaseTextWatcher {

    private WeakReference<DeviceSettings> settingsRef;

    public PresenterTextWatcher(DeviceSettings settings, ChangeSetupAdapter.SetupItem item) {
        super(item);
        settingsRef = new WeakReference<>(settings);
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        DeviceSettings settings = settingsRef.get();
        if(settings != null)
            settings.setText(s.toString().trim());
    }
}
