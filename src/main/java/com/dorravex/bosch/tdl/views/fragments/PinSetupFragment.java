/*
 * Collects a device PIN entered twice during setup and stores it in the DeviceSettings passed in
 * through the arguments. onCreateView must run before validate, since it reads the arguments, the
 * PIN length and the two fields that validate uses. A PIN is accepted only when both entries match
 * and have the length set in resources. Inside InitialSetupActivity the accepted settings are
 * handed back to the activity, and the step after this one is the transmitting screen.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class PinSetupFragment extends BusFragment implements SetupStep {

    private TextInputLayout confirmLayout;
    private TextInputEditText pinField;
    private TextInputEditText confirmPinField;
    /**
     * Required PIN length, read from the length_device_pin integer resource in onCreateView and
     * used both by validate and by the auto-focus watcher.
     */
    private int pinLength;
    private DeviceSettings deviceConfig;

    @Override
    public boolean validate() {
        // The match is checked before the length, so a mismatch shows its error on the confirm
        // field and no length message. For example, "1234" against "1243" fails here whatever the
        // required length is.
        if (!pinField.getText().toString().equals(confirmPinField.getText().toString())) {
            confirmLayout.setError(getString(R.string.pin_mismatch));
            return false;
        } else {
            if (pinField.length() != pinLength || confirmPinField.length() != pinLength) {
                showMessage(getString(R.string.pin_too_short, pinLength));
                return false;
            }
            // The PIN is stored only after both checks pass, so a failed attempt leaves the
            // settings unchanged.
            deviceConfig.setNewPin(pinField.getText().toString());
            FragmentActivity activity = getActivity();
            if (activity instanceof InitialSetupActivity) {
                // A config with no code takes the new PIN as its code. A code that is already set
                // is kept.
                if (deviceConfig.getCode() == null) {
                    deviceConfig.setCode(deviceConfig.getNewPin());
                }
                ((InitialSetupActivity) activity).setDeviceConfig(deviceConfig);
            }
            return true;
        }
    }

    @Override
    public BusFragment getNextFragment() {
        return TransmittingFragment.newInstance();
    }

    /**
     * The "config" and "title" keys written here are read back in onCreateView.
     */
    public static PinSetupFragment newInstance(DeviceSettings config, boolean hasTitle) {
        Bundle args = new Bundle();
        args.putParcelable("config", config);
        args.putBoolean("title", hasTitle);
        PinSetupFragment fragment = new PinSetupFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_pin, container, false);

        deviceConfig = getArguments().getParcelable("config");
        pinLength = inflater.getContext().getResources().getInteger(R.integer.length_device_pin);
        pinField = view.findViewById(R.id.pin_01);
        confirmLayout = view.findViewById(R.id.pin_02_layout);
        confirmPinField = view.findViewById(R.id.pin_02);
        View title = view.findViewById(R.id.pin_title);
        if (title != null) {
            // INVISIBLE rather than GONE, so the title keeps its space in the layout when it is
            // not shown.
            title.setVisibility(getArguments().getBoolean("title") ? View.VISIBLE : View.INVISIBLE);
        }

        if (pinField != null) {
            pinField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This runs after every edit, so focus jumps to the confirm field each time
                    // the first field reaches exactly pinLength characters. That includes deleting
                    // back down to that length.
                    if (s.length() == pinLength) {
                        confirmPinField.requestFocusFromTouch();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public String getStepTag() {
        return "SetupPin";
    }

    @Override
    public boolean hasTitle() {
        // Returns true whatever the "title" argument holds. That argument only sets the title
        // view's visibility.
        return true;
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }
}
