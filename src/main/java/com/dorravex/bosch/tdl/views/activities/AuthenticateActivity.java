/*
 * Asks for the device PIN and logs in to FirmwareBleManager's target device. When the typed PIN
 * reaches the configured length, it is stored in the device's settings object and sent with login;
 * the answer comes back as a BluetoothEvent on the bus. Error code 25 returns a result and closes
 * the screen. Other codes vibrate, clear the field and, for some codes, lock the field for a wait
 * time through ButtonStateHandler. Events this screen does not handle fall through to
 * BaseActivity.onEvent.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.handlers.ButtonStateHandler;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public class AuthenticateActivity extends BaseActivity {

    /**
     * Handler used to disable/enable PIN during connection challenge
     */
    private Handler handler;
    /**
     * View used to send or get PIN code
     */
    private TextInputEditText pinEditText;
    /**
     * {@link TextView} used to show challenge wait time in case of blocked connection
     */
    private TextView pinWaitTimeView;

    /**
     * Shows the wrong-PIN error; afterTextChanged clears it again whenever the text length differs
     * from the PIN length.
     */
    private TextInputLayout pinLayout;
    /**
     * Taken from the target device's advertisement in onCreate. When no device is targeted it
     * stays null, and typing a full PIN then sends nothing.
     */
    DeviceSettings pin;

    /**
     * Reacts to a rejected login by vibrating for 500 ms, clearing the field, marking the error,
     * and for codes with a wait time, locking the field for that many seconds.
     */
    private void showPinError(int errorCode) {

        // vibrate mobile and clear pin view
        final Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            v.vibrate(500);
        }

        if (pinEditText != null) {
            // This must stay before setError below. Clearing the text fires afterTextChanged with
            // an empty text, whose length mismatch calls setError(null).
            pinEditText.setText(null);
        }

        if (pinLayout != null) {
            pinLayout.setError(getString(R.string.wrong_pin));
        }

        // handle wait time and error message
        int waitTimeS = -1;
        // Code 30 waits 60 s and code 29 waits 5 s. Any other code leaves waitTimeS at -1, so
        // there is no lock and the wait text is hidden.
        switch (errorCode) {
            case 30:
                waitTimeS = 60;
                break;

            case 29:
                waitTimeS = 5;
                break;

            default:
                break;
        }
        if (waitTimeS > 0) {
            pinWaitTimeView.setText(getString(R.string.pin_wait_time, waitTimeS));
            pinWaitTimeView.setVisibility(View.VISIBLE);
            // disable PIN view in case connection blocked
            handler.sendEmptyMessage(1);
            // Message 0 is delivered after the wait and holds the wait-time view only by weak
            // reference, so a pending message does not keep the view alive once the activity is
            // gone.
            Message m = handler.obtainMessage(0);
            m.obj = new WeakReference<TextView>(pinWaitTimeView);
            // For example, code 29 gives 5 * 1000 = 5000 ms before message 0 arrives.
            handler.sendMessageDelayed(m, waitTimeS * 1000);
            AppUtils.hideKeyboard(AuthenticateActivity.this);
        } else {
            pinWaitTimeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin);
        // The target device is read once here; when it is null, no title, subtitle or PIN object
        // is set.
        final FirmwareBleManager manager = FirmwareBleManager.getInstance();
        final BleDeviceInfo device = manager.getDevice();
        if (device != null) {
            pin = device.getAdvertisement();
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (null != toolbar) {
            checkLocationPermission(toolbar);
            if (device != null) {
                setTitle(device.getDisplayName());
            }
            toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
            if (device != null) {
                // The not_logging subtitle appears only for STATE_DISCONNECTED; connecting,
                // connected and disconnecting all show the logging subtitle.
                toolbar.setSubtitle(device.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED ? R.string.toolbar_subtitle_not_logging : R.string.toolbar_subtitle_logging);
            }
        }

        pinLayout = findViewById(R.id.pin_layout);

        pinEditText = findViewById(R.id.pin);
        if (pinEditText != null) {
            pinEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The PIN length comes from an integer resource and is read again on each
                    // change.
                    final int length = getResources().getInteger(R.integer.length_device_pin);
                    // Only an exact length match sends a login. If the resource were 4, typing the
                    // fourth digit sends it, while any shorter or longer text only clears the
                    // error.
                    if (s.length() == length) {
                        // start waiting
                        if (pin != null) {
                            pin.setCode(s.toString());
                            // 17 is the value onEvent matches in the event data to recognize the
                            // reply to this login.
                            FirmwareBleManager.getInstance().login(pin, 17);
                        }
                    } else {
                        if (pinLayout != null) {
                            pinLayout.setError(null);
                        }
                    }
                }
            });
        }
        pinWaitTimeView = findViewById(R.id.pin_wait_time);

        // create handler
        handler = new ButtonStateHandler(pinEditText);
    }

    /**
     * Used to subscribe to {@link BluetoothEvent} and process them
     */
    @Override
    @Subscribe
    public void onEvent(BluetoothEvent event) {
        // Only event type 14 with data 17 and non-null args is handled here. Every other
        // combination goes to BaseActivity.onEvent, so the type-9 return to MainActivity still
        // works on this screen.
        switch (event.type) {

            case 14:
                switch ((Integer) event.data) {

                    case 17:
                        final Object[] data = event.args;
                        if (data != null) {
                            // args[0] must be an Integer error code; anything else makes the cast
                            // throw.
                            final int errorCode = (int) data[0];
                            if (25 == errorCode) {
                                // The result code comes from the starting intent's "pin_response"
                                // extra, or 11 when that extra is absent; the empty intent carries
                                // no data.
                                setResult(getIntent().getIntExtra("pin_response", 11), new Intent());
                                finish();
                            } else {
                                showPinError(errorCode);
                            }
                        } else {
                            super.onEvent(event);
                        }
                        break;

                    default:
                        super.onEvent(event);
                        break;
                }
                break;

            default:
                super.onEvent(event);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The keyboard is hidden when the screen is left, so it does not stay open over the next
        // screen.
        AppUtils.hideKeyboard(this);
    }

}
