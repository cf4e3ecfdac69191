/*
 * Handler that reacts to message 0 by posting a BluetoothEvent with code 3 on the application's
 * Otto bus and then calling resetScan on the connect fragment. It holds the fragment weakly, so a
 * pending message does not keep the fragment alive.
 */
package com.dorravex.bosch.tdl.handlers;

import android.os.Handler;
import android.os.Message;

import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.views.fragments.ConnectFragment;
import com.squareup.otto.Bus;

import java.lang.ref.WeakReference;

public class ConnectHandler extends Handler {

	private WeakReference<ConnectFragment> fragmentRef;
	private Bus bus;

	public ConnectHandler(ConnectFragment fragment) {
		// The bus is fetched once here, so the fragment must already be attached to an activity.
		// Otherwise getActivity() returns null.
		bus = ((BoschApp) fragment.getActivity()
				.getApplicationContext()).getBus();
		this.fragmentRef = new WeakReference<ConnectFragment>(fragment);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			ConnectFragment fragment = fragmentRef.get();
			// If the fragment has already been collected, neither the event nor the reset happens.
			if (fragment != null) {
				bus.post(new BluetoothEvent(3));
				fragment.resetScan();
			}
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
