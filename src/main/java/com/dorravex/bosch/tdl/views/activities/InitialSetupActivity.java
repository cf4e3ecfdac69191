/*
 * Runs a step-by-step device setup wizard in fragment_container, starting at
 * SetupNameAndMailFragment. Continue adds each validated SetupStep's next fragment on top with its
 * own back-stack entry. One DeviceSettings object, deviceConfig, is built from the device
 * advertisement or restored from saved state, handed to the steps and the preset controller, and
 * mirrored in the toolbar title. Reaching TransmittingFragment logs in with mode 1, and replies on
 * the event bus chain from there. Tag 1 triggers changePin with 2. A successful tag-2 reply either
 * enables comfort mode or writes the configuration, and event 43 moves on to ConnectedActivity.
 * Back pops one step, and on the first step it clears BLE state and finishes.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.model.SensorConfig;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.settings.presetedit.ThresholdPresetController;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.views.fragments.BusFragment;
import com.dorravex.bosch.tdl.views.fragments.PinSetupFragment;
import com.dorravex.bosch.tdl.views.fragments.PresetListFragment;
import com.dorravex.bosch.tdl.views.fragments.SetupNameAndMailFragment;
import com.dorravex.bosch.tdl.views.fragments.SetupStep;
import com.dorravex.bosch.tdl.views.fragments.ThresholdsFragment;
import com.dorravex.bosch.tdl.views.fragments.TransmittingFragment;
import com.squareup.otto.Subscribe;

/** Orchestrates the device setup flow. */
public class InitialSetupActivity extends BaseActivity {

    private static final String TAG = InitialSetupActivity.class.getSimpleName();

    /**
     * Built in onCreate from the config and device address, and used for the selected preset name
     * and the temperature unit.
     */
    private ThresholdPresetController presetController;

    /**
     * Tag of the last step added through continue or at start, saved across recreation so onCreate
     * knows whether to add the first step or only restore icons.
     */
    private String currentFragmentTag;

    private ImageView closeButton;
    /**
     * Shared settings object; fragments and the controller receive this same reference, and it is
     * saved as a Parcelable in onSaveInstanceState.
     */
    private DeviceSettings deviceConfig;
    private Button continueButton;
    private AlertDialog errorDialog;

    private TextView titleView;
    private TextView subtitleView;
    /**
     * Captured once in onCreate, and used when the config title is empty or the back stack is
     * empty.
     */
    private String defaultTitle;
    /**
     * The device address, used as the key for the preset controller and the steps.
     */
    private String configTag;

    private boolean isFirmwareAtLeast140() {
        // Decides which path a successful PIN change takes in onEvent.
        return AppUtils.isVersionAtLeast(FirmwareBleManager.getInstance().getDevice().getFirmwareVersion(), "1.4.0");
    }

    /**
     * Pops every entry, including the first, and runs the pops at once, so the stack is empty
     * before the caller finishes.
     */
    private void popBackStackIfAny() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void popBackStackImmediate() {
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onBackPressed() {
        // The action depends on the type of the visible fragment. For any type not checked below,
        // only the header and continue button change and nothing is popped.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        showHeaderState(true);
        // Computed before popping. With no back-stack entries the default title is used; otherwise
        // the config title is used unless it is empty. For example, with one entry and an empty
        // config title, defaultTitle is shown.
        String title = getSupportFragmentManager().getBackStackEntryCount() == 0 ? defaultTitle : (TextUtils.isEmpty(deviceConfig.getTitle()) ? defaultTitle : deviceConfig.getTitle());
        String subtitle = getString(R.string.toolbar_subtitle_not_logging);
        if (continueButton != null) continueButton.setVisibility(View.VISIBLE);

        if (current instanceof TransmittingFragment || current instanceof ThresholdsFragment) {
            // Leaving transmitting or thresholds drops any frequency setting chosen there, then
            // shows the close icon again.
            FirmwareBleManager.getInstance().setFrequencySetting(null);
            popBackStackImmediate();
            setToolbarState(title, subtitle, R.drawable.ic_close_24dp);
            if (current instanceof ThresholdsFragment) {
                ((ThresholdsFragment) current).refreshHelper();
            }

        } else if (current instanceof PresetListFragment || current instanceof PinSetupFragment) {
            // Refreshes the title from the config before popping the preset list or PIN step,
            // leaving a back icon.
            updateDeviceConfig(deviceConfig);
            popBackStackImmediate();
            setToolbarState(title, subtitle, R.drawable.ic_back_blue);
        } else if (current instanceof SetupNameAndMailFragment) {
            // On the first step, back empties the stack, detaches continue, clears manager state
            // and closes the wizard.
            popBackStackIfAny();
            continueButton.setOnClickListener(null);
            FirmwareBleManager.getInstance().clearState();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setup);
        // The saved tag must be read first, because the branch after the continue setup depends on
        // it.
        if (savedInstanceState != null)
            currentFragmentTag = savedInstanceState.getString("restoredFragmentTag");

        FirmwareBleManager client = FirmwareBleManager.getInstance();
        // Setup clears any target, unlike the firmware screen, which sets one.
        client.clearTarget();
        BleDeviceInfo device = client.getDevice();
        // Saved state wins over the device. On a fresh start the config is the object
        // getAdvertisement returns, reset and given the display name as its title.
        if (savedInstanceState != null) {
            deviceConfig = savedInstanceState.getParcelable("DdeviceConfigKey");
        } else {
            deviceConfig = device.getAdvertisement();
            deviceConfig.resetTime();
            deviceConfig.resetAll();
            deviceConfig.setTitle(device.getDisplayName());
        }
        configTag = device.getAddress();

        presetController = new ThresholdPresetController(this, deviceConfig, configTag);
        closeButton = findViewById(R.id.closeButton);
        titleView = findViewById(R.id.toolBarTitle);
        subtitleView = findViewById(R.id.toolBarSubTitle);
        // Taken after any restore, so on recreation the default title is the saved config's title
        // rather than always the display name.
        defaultTitle = deviceConfig.getTitle();
        // titleView and subtitleView must be found before this call, because it writes to both.
        updateDeviceConfig(deviceConfig);
        closeButton.setImageResource(R.drawable.ic_close_24dp);
        closeButton.setOnClickListener(v -> onBackPressed());
        continueButton = findViewById(R.id.button_continue);
        continueButton.setVisibility(View.VISIBLE);
        if (continueButton != null) {
            continueButton.setOnClickListener(v -> {
                // A step advances only if it validates and hasBackButton() is true.
                // getNextFragment must return a SetupStep, or the cast throws.
                SetupStep current = (SetupStep) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (current != null && current.validate() && current.hasBackButton()) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    BusFragment nextFragment = current.getNextFragment();
                    SetupStep next = (SetupStep) nextFragment;
                    updateContinueVisibility(next);
                    // The tag is recorded before the commit, so a save right after still knows the
                    // newest step.
                    currentFragmentTag = next.getStepTag();
                    // The step is added rather than replaced, so earlier steps stay underneath and
                    // each back press reveals the one before.
                    transaction.add(R.id.fragment_container, nextFragment, next.getStepTag());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    updateDeviceConfig(deviceConfig);
                    AppUtils.hideKeyboard(this);
                    Drawable drawable;
                    if (nextFragment instanceof ThresholdsFragment) {
                        drawable = getResources().getDrawable(R.drawable.ic_back_blue);
                        drawable.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
                        closeButton.setImageDrawable(drawable);
                    }

                    // Entering the transmitting step clears the frequency setting and logs in with
                    // mode 1, the tag handled first in onEvent. It then saves the preset name.
                    if (nextFragment instanceof TransmittingFragment) {
                        FirmwareBleManager.getInstance().setFrequencySetting(null);
                        FirmwareBleManager.getInstance().login(deviceConfig, 1);
                        if (presetController != null)
                            ThresholdPresetController.saveSelectedName(this, presetController.getSelectedName());
                    }
                }
            });
        }

        // A fresh start adds the first step without a back-stack entry, so it stays the root that
        // back finishes from.
        if (currentFragmentTag == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SetupNameAndMailFragment next = SetupNameAndMailFragment.newInstance(deviceConfig, configTag);
            currentFragmentTag = next.getStepTag();
            transaction.add(R.id.fragment_container, next, next.getStepTag());
            transaction.commit();
            AppUtils.hideKeyboard(this);
        } else {
            Drawable drawable;
            Fragment current = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
            if (current instanceof SetupNameAndMailFragment) {
                drawable = getResources().getDrawable(R.drawable.ic_close_24dp);
                drawable.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
                closeButton.setImageDrawable(drawable);
            } else if (current instanceof TransmittingFragment) {
                continueButton.setVisibility(View.GONE);
                drawable = getResources().getDrawable(R.drawable.ic_back_blue);
                drawable.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
                closeButton.setImageDrawable(drawable);
            } else {
                drawable = getResources().getDrawable(R.drawable.ic_back_blue);
                drawable.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
                closeButton.setImageDrawable(drawable);
            }
        }

        // Shows a success message when the intent carries updateSuccess set to true.
        if (getIntent().getBooleanExtra("updateSuccess", false))
            showMessageRes(R.string.firmware_successfully_updated);

        SensorConfig reading = device.getBeaconData();
        if (reading != null) {
            int selfTestCode = reading.getStatus();
            // A nonzero status shows a non-cancelable dialog. Closing it logs in with mode 3,
            // whose tag-3 reply below starts a firmware update with 4.
            if (selfTestCode != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.self_test_failure_title)
                        .setMessage(getString(R.string.self_test_failure_message, AppUtils.formatSelfTestCode(selfTestCode)))
                        .setCancelable(false)
                        .setPositiveButton(R.string.close, (dialog, which) -> FirmwareBleManager.getInstance().login(device.getAdvertisement(), 3));

                errorDialog = builder.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super so it does not outlive the activity's window.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    @Subscribe
    public void onEvent(BluetoothEvent event) {
        switch (event.type) {
            case 14: {
                // The tag in event.data matches the mode passed to login or changePin: 1 from the
                // transmitting login, 2 from changePin and 3 from the self-test dialog.
                int tag = (int) event.data;
                switch (tag) {
                    case 1:
                        FirmwareBleManager.getInstance().changePin(deviceConfig, 2);
                        break;
                    case 2: {
                        Object[] payload = event.args;
                        if (payload != null) {
                            // Code 26 stores the new PIN in the device advertisement. Firmware
                            // 1.4.0 or newer then only enables comfort mode; older firmware writes
                            // the configuration at once. Any other code reports failure and steps
                            // back.
                            if ((int) payload[0] == 26) {
                                FirmwareBleManager.getInstance().getDevice().getAdvertisement().setCode(deviceConfig.getNewPin());
                                if (isFirmwareAtLeast140()) {
                                    FirmwareBleManager.getInstance().setComfortModeEnabled(deviceConfig.isEnabled());
                                    return;
                                }
                                FirmwareBleManager.getInstance().writeConfiguration(deviceConfig);
                            } else {
                                LogUtils.logDebug(TAG, "Error while changing PIN");
                                showMessageRes(R.string.set_pin_failed);
                                onBackPressed();
                            }
                            return;
                        }
                        // A tag-2 reply without args goes to the base handler.
                        super.onEvent(event);
                        break;
                    }
                    case 3:
                        FirmwareBleManager.getInstance().startFirmwareUpdate(4);
                        break;
                    case 7001: {
                        Object[] args = event.args;
                        if (args != null) {
                            int code = (int) args[0];
                            // Codes 40 and 41 write the configuration, other codes are dropped,
                            // and a reply without args goes to the base handler.
                            if (code == 40 || code == 41) {
                                FirmwareBleManager.getInstance().writeConfiguration(deviceConfig);
                            }
                            return;
                        }
                        super.onEvent(event);
                        break;
                    }
                    default:
                        super.onEvent(event);
                }
            }
            break;

            case 43:
                // Saves the unit from the config footer only when a controller exists, then
                // detaches continue before leaving for ConnectedActivity.
                if (presetController != null)
                    ThresholdPresetController.saveTempUnit(this, deviceConfig.getFooter());
                continueButton.setOnClickListener(null);
                startActivity(new Intent(this, ConnectedActivity.class));
                finish();
                break;
            case 10:
                Object reason = event.data;
                // Only reason 4 clears state and target and finishes; null and other values are
                // ignored and do not reach the base handler.
                if (reason != null && (int) reason == 4) {
                    FirmwareBleManager.getInstance().clearState();
                    FirmwareBleManager.getInstance().clearTarget();
                    finish();
                }
                break;
            default:
                super.onEvent(event);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the toolbar only while the first step is showing.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof SetupNameAndMailFragment) {
            String title = TextUtils.isEmpty(deviceConfig.getTitle()) ? defaultTitle : deviceConfig.getTitle();
            titleView.setText(title);
            subtitleView.setText(R.string.toolbar_subtitle_not_logging);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must stay identical to the ones read in onCreate.
        outState.putString("restoredFragmentTag", currentFragmentTag);
        outState.putParcelable("DdeviceConfigKey", deviceConfig);
    }

    public void showPresetList() {
        // The preset list is added over the current step with its own back-stack entry, and
        // continue is hidden. currentFragmentTag is not updated, so recreation restores icons by
        // the previous step's tag.
        continueButton.setVisibility(View.GONE);
        String presetListTag = PresetListFragment.getFragmentTag();
        Fragment next = PresetListFragment.newInstance(false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, next, presetListTag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void updateContinueVisibility(SetupStep next) {
        // A null step leaves the visibility unchanged; otherwise continue shows only when the step
        // has a title.
        if (next != null)
            continueButton.setVisibility(next.hasTitle() ? View.VISIBLE : View.GONE);
    }

    public void setDeviceConfig(DeviceSettings values) {
        // Replaces the reference without touching the toolbar; updateDeviceConfig also refreshes
        // the title.
        this.deviceConfig = values;
    }

    public void updateDeviceConfig(DeviceSettings values) {
        this.deviceConfig = values;
        // An empty config title falls back to defaultTitle.
        if (TextUtils.isEmpty(deviceConfig.getTitle()))
            titleView.setText(defaultTitle);
        else
            titleView.setText(deviceConfig.getTitle());
        subtitleView.setText(R.string.toolbar_subtitle_not_logging);
    }

    public void passResultToController(Preset preset) {
        if (presetController != null)
            presetController.setSelectedPreset(preset);
    }

    public void showHeaderState(boolean isVisible) {
        // Showing restores only the subtitle. Hiding also sets a fixed title, which the caller
        // must replace afterwards.
        if (isVisible) {
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
            titleView.setText(R.string.config_mti_pre);
        }
    }

    public void handleSetupResult(Preset preset) {
        continueButton.setVisibility(View.VISIBLE);
        // Back runs first to pop the top fragment, for example the preset list, and show continue.
        // A new ThresholdsFragment is created only to read its step tag for the lookup, and the
        // preset is passed only if that fragment is found.
        onBackPressed();
        SetupStep next = ThresholdsFragment.newInstance(deviceConfig, configTag);
        SetupStep current = (SetupStep) getSupportFragmentManager().findFragmentByTag(next.getStepTag());
        if (current instanceof ThresholdsFragment)
            ((ThresholdsFragment) current).setSelectedPreset(preset);
    }

    public void setToolbarState(String title, String subtitle, int imageRes) {
        titleView.setText(title);
        subtitleView.setText(subtitle);

        // Whatever icon is given is tinted in the brand blue.
        Drawable drawable = getResources().getDrawable(imageRes);
        drawable.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
        closeButton.setImageDrawable(drawable);
    }
}
