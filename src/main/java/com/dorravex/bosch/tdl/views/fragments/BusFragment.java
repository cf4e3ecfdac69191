/*
 * Base fragment that ties each subclass to the application-wide Otto event bus. The bus is fetched
 * in onCreate, and the fragment is registered in onStart and unregistered in onStop, so it
 * receives events only while started. It also routes text to the hosting activity's showMessage.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;
import com.squareup.otto.Bus;

public abstract class BusFragment extends Fragment {

    Bus bus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bus = ((BoschApp)getActivity().getApplication()).getBus();
    }

    @Override
    public void onStart() {
        super.onStart();
        bus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        bus.unregister(this);
    }

    protected void showMessage(@Nullable String text) {
        BaseActivity baseActivity = (BaseActivity)getActivity();
        baseActivity.showMessage(text);
    }
}
