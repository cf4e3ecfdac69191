/*
 * Shows the screen that follows a firmware reset: the hosting FirmwareActivity switches to its
 * reconnecting subtitle, the BLE manager's state is cleared, and discovery starts again 3 seconds
 * after the view is created. hasChanges reports false.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.views.activities.FirmwareActivity;

public class FirmwareAfterReset extends BusFragment implements ChangeTracker {

    @Keep
    public static FirmwareAfterReset newInstance() {
        Bundle args = new Bundle();
        FirmwareAfterReset fragment = new FirmwareAfterReset();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_firmware_after_reset, container, false);
        ((FirmwareActivity) getActivity()).showReconnectingSubtitle();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FirmwareBleManager.getInstance().clearState();
        // The 3000 ms delay runs on the view's handler, and discovery starts only after
        // clearState.
        view.postDelayed(FirmwareBleManager.getInstance()::startDiscovery, 3000L);

    }

    @Override
    public boolean hasChanges() {
        return false;
    }

}
