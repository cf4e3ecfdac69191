/*
 * Lets the user change the PIN of the device currently held by the FirmwareBleManager singleton.
 * onCreate takes that device's advertisement as the settings model, shows it in a
 * PinSetupFragment, and writes control value 1007 when the change button is pressed and the
 * fragment validates. The rest is driven by bus events in onEvent: an event of type 10 starts
 * changePin with tag 43, and a type 14 event tagged 43 carries the outcome, which either shows an
 * error or stores the new PIN and closes with RESULT_OK.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.views.fragments.BusFragment;
import com.dorravex.bosch.tdl.views.fragments.PinSetupFragment;
import com.dorravex.bosch.tdl.views.fragments.SetupStep;
import com.squareup.otto.Subscribe;

/**
 * The Pin Change activity.
 */
public class PinChangeActivity extends BaseActivity {

    private static final String TAG = PinChangeActivity.class.getSimpleName();

    /**
     * Model passed to the setup fragment and later to changePin; its new PIN is read back on
     * success.
     */
    private DeviceSettings pinModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        // Assumes the manager already holds a device; a null device would fail on the next line.
        BleDeviceInfo device = FirmwareBleManager.getInstance().getDevice();
        pinModel = device.getAdvertisement();
        pinModel.setTitle(device.getDisplayName());

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            setTitle(R.string.toolbar_change_pin);
            toolbar.setSubtitle(pinModel.getTitle());
            toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        BusFragment setupFragment = PinSetupFragment.newInstance(pinModel, false);
        Button changeSetup = findViewById(R.id.change_setup);
        if (null != changeSetup) {
            changeSetup.setOnClickListener(v -> {
                // The cast requires the fragment to implement SetupStep; when validation fails
                // nothing is sent and the screen stays open.
                if (((SetupStep) setupFragment).validate()) {
                    FirmwareBleManager.getInstance().setControlValue(1007);
                }
            });
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.change_pin, setupFragment);
        transaction.commit();
    }

    @Override
    @Subscribe
    public void onEvent(final BluetoothEvent event) {
        switch (event.type) {
            case 10:
                FirmwareBleManager.getInstance().changePin(pinModel, 43);
                break;

            case 14:
                // Only outcomes tagged 43, the tag passed to changePin above, are handled here.
                if (((Integer) event.data) == 43) {
                    Object[] feedback = event.args;
                    if (feedback != null) {
                        // A first argument of 26 counts as success; any other value shows the
                        // failure message and leaves the activity open.
                        if (((Integer) feedback[0]) != 26) {
                            LogUtils.logDebug(TAG, "Error while changing PIN");
                            showMessageRes(R.string.set_pin_failed);
                        } else {
                            // On success, pinModel's new PIN is copied into the device
                            // advertisement's code before the activity closes with RESULT_OK.
                            FirmwareBleManager.getInstance().getDevice().getAdvertisement().setCode(pinModel.getNewPin());
                            AppUtils.showSnackbar(getString(R.string.change_pin_snackbar));
                            setResult(RESULT_OK);
                            finish();
                        }
                        // This break is reached only when args is non-null; a null args or another
                        // tag falls through to the base class handler.
                        break;
                    }
                }
                super.onEvent(event);
                break;

            default:
                super.onEvent(event);
        }
    }
}
