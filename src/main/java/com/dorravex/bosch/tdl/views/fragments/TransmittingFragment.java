/*
 * The last setup step. It only inflates a transmitting layout. It never validates, offers no next
 * fragment and shows no title or back button, so this step cannot be advanced or left through
 * those SetupStep controls.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch_connectivity.tdl.R;

public class TransmittingFragment extends BusFragment implements SetupStep {

    public static TransmittingFragment newInstance(){
        Bundle args = new Bundle();
        TransmittingFragment fragment = new TransmittingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        return inflater.inflate(R.layout.fragment_setup_transmitting, container, false);
    }

    @Override
    public boolean validate() {
        // Always false, so the flow cannot move on from this step through validation.
        return false;
    }

    @Override
    public String getStepTag() {
        return "SetupTransmitting";
    }

    @Override
    public BusFragment getNextFragment() {
        return null;
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }

}
