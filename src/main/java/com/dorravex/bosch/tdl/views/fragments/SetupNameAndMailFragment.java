/*
 * A setup step that collects a device name and a contact email into the DeviceSettings passed
 * through the arguments, and checks both before moving on. Both text watchers are built over that
 * same settings object, which is later handed, together with the MAC address, to the thresholds
 * step. The name can also be filled from a barcode scan started through ZXing's IntentIntegrator.
 * The result of that scan comes back to this fragment in onActivityResult.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.textwatchers.PresenterTextWatcher;
import com.dorravex.bosch.tdl.textwatchers.SetupTextWatcher;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.views.activities.ScanCapturePortraitActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class SetupNameAndMailFragment extends BusFragment implements SetupStep {

    private TextInputLayout nameLayout;
    private ImageButton scanButton;
    private TextInputEditText nameInput;
    private TextInputLayout mailLayout;
    private TextInputEditText mailInput;
    private DeviceSettings deviceConfig;
    /**
     * Not used by this step's own checks. It is passed through unchanged to ThresholdsFragment.
     */
    private String macAddress;

    /**
     * The "config" and "mMacAddress" keys written here are read back in onCreateView.
     */
    public static SetupNameAndMailFragment newInstance(DeviceSettings config, String macAddress) {
        Bundle args = new Bundle();
        SetupNameAndMailFragment fragment = new SetupNameAndMailFragment();
        args.putParcelable("config", config);
        args.putString("mMacAddress", macAddress);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public boolean validate() {
        // The non-short-circuit & makes both checks always run, so both fields show their errors
        // at once. With a bad name and a bad email, both layouts are flagged, not just the name.
        return isDeviceNameValid() & isMailValid();
    }

    /**
     * Checks validation for a device name.
     *
     * @return boolean value stating validation
     */
    private boolean isDeviceNameValid() {

        // Leading and trailing spaces are trimmed before the check, so "  abc " is checked as
        // "abc".
        String deviceNameInput = nameInput.getText().toString().trim();
        if (!AppUtils.isValidDeviceName(deviceNameInput, true)) {
            nameLayout.setError(getString(R.string.setup_error_name_invalid));
            nameLayout.setErrorEnabled(true);
            return false;
        }
        // Clears any error left from an earlier failed attempt.
        nameLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Checks validation for an email.
     *
     * @return boolean value stating validation
     */
    private boolean isMailValid() {

        String deviceMailInput = mailInput.getText().toString().trim();
        if (!AppUtils.isValidEmail(deviceMailInput)) {
            mailLayout.setError(getString(R.string.setup_error_email_invalid));
            mailLayout.setErrorEnabled(true);
            return false;
        }
        // Clears any error left from an earlier failed attempt.
        mailLayout.setErrorEnabled(false);
        return true;
    }

    @Override
    public BusFragment getNextFragment() {
        return ThresholdsFragment.newInstance(deviceConfig, macAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_name_and_mail, container, false);

        deviceConfig = getArguments().getParcelable("config");
        macAddress = getArguments().getString("mMacAddress");
        nameLayout = view.findViewById(R.id.device_name_layout);
        nameInput = view.findViewById(R.id.device_name);
        scanButton = view.findViewById(R.id.device_name_scan);
        if (nameInput != null) {
            nameInput.addTextChangedListener(new SetupTextWatcher(deviceConfig, null, getActivity()));
            // The scan button is hidden whenever the name field exists in the layout.
            scanButton.setVisibility(View.GONE);
        }
        mailLayout = view.findViewById(R.id.device_mail_layout);
        mailInput = view.findViewById(R.id.device_mail);
        if (mailInput != null)
            mailInput.addTextChangedListener(new PresenterTextWatcher(deviceConfig, null));

        // Sets up the scan to accept only CODE_39 barcodes, with orientation locked to the
        // portrait capture activity, camera 0, a beep and no saved barcode image.
        // forSupportFragment sends the result to this fragment.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(SetupNameAndMailFragment.this);
                integrator.setOrientationLocked(true);
                integrator.setDesiredBarcodeFormats(new String[]{"CODE_39"});
                integrator.setPrompt("Scan your barcode");
                integrator.setCameraId(0);
                integrator.setBeepEnabled(true);
                integrator.setBarcodeImageEnabled(false);
                integrator.setCaptureActivity(ScanCapturePortraitActivity.class);
                integrator.initiateScan();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e("ROBIN", "BARCODE");
        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result!=null) {
            // A cancelled scan has no contents and clears the name field. A successful scan puts
            // in the trimmed text, which then passes through the name watcher like typed input.
            if (result.getContents() == null) {
                Log.e("ROBIN", "BARCODE cancelled");
                nameInput.setText("");
            } else {
                Log.e("ROBIN", "BARCODE Scanned");
                nameInput.setText(result.getContents().trim());
            }
        }else{
            Log.e("ROBIN", "BARCODE null");
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public String getStepTag() {
        return "SetupNameAndMail";
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }
}
