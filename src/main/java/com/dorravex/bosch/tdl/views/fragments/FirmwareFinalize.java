/*
 * Shows the fragment_firmware_finalize layout and nothing more, created through newInstance with
 * an empty argument bundle.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.bosch_connectivity.tdl.R;

public class FirmwareFinalize extends BusFragment implements ChangeTracker {

    @Keep
    public static FirmwareFinalize newInstance() {
        Bundle args = new Bundle();
        FirmwareFinalize fragment = new FirmwareFinalize();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_firmware_finalize, container, false);
    }
    /**
     * Always false: this screen holds no changes.
     */
    @Override
    public boolean hasChanges() {
        return false;
    }

}
