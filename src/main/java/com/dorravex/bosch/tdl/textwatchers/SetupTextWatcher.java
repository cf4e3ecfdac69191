/*
 * After the base watcher runs, the trimmed text is written as the settings title. When the context
 * is an InitialSetupActivity, that activity is asked to update its device config with those
 * settings. The settings and the context are both weakly held.
 */
package com.dorravex.bosch.tdl.textwatchers;

import android.content.Context;
import android.text.Editable;

import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.adapters.ChangeSetupAdapter;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;

import java.lang.ref.WeakReference;

public class SetupTextWatcher extends BaseTextWatcher {

    private WeakReference<DeviceSettings> settingsRef;
    private WeakReference<Context> contextRef;

    public SetupTextWatcher(DeviceSettings settings, ChangeSetupAdapter.SetupItem item, Context context) {
        super(item);
        settingsRef = new WeakReference<>(settings);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        DeviceSettings settings = settingsRef.get();
        Context context = contextRef.get();
        if(settings != null) {
            settings.setTitle(s.toString().trim());
            // The config update runs after setTitle, so the activity gets the new title. Any other
            // context, or one already collected, only gets the title change.
            if(context instanceof InitialSetupActivity)
                ((InitialSetupActivity)context).updateDeviceConfig(settings);
        }
    }
}
