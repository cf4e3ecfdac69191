/*
 * Offers a firmware update. Update now replaces the current fragment with FirmwareTransmitting,
 * and Update later opens InitialSetupActivity and closes this activity. Each button is wired only
 * if the layout contains it.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentTransaction;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;

public class FirmwareAvailable extends BusFragment implements ChangeTracker {

    @Keep
    public static FirmwareAvailable newInstance() {
        Bundle args = new Bundle();
        FirmwareAvailable fragment = new FirmwareAvailable();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_firmware_available, container, false);
        Button updateNow = rootView.findViewById(R.id.firmware_update_now);
        if (updateNow != null) {
            updateNow.setOnClickListener(view -> {
                FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
                // No back-stack entry is added, so Back does not return to this offer.
                tx.replace(R.id.fragment_container, FirmwareTransmitting.newInstance());
                tx.commit();
            });
        }
        Button updateLater = rootView.findViewById(R.id.firmware_update_later);
        if (updateLater != null) {
            updateLater.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), InitialSetupActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
            });
        }
        return rootView;
    }

    /**
     * Unlike the other firmware screens, this check has side effects: it clears the BLE manager's
     * state and target and finishes the activity before reporting true.
     */
    @Override
    public boolean hasChanges() {
        FirmwareBleManager.getInstance().clearState();
        FirmwareBleManager.getInstance().clearTarget();
        getActivity().finish();
        return true;
    }

}
