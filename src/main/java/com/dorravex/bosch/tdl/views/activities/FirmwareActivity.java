/*
 * Hosts the firmware-update screens: one fragment in fragment_container plus reactions to
 * Bluetooth events that step the update along. onCreate marks the current device's address as the
 * target, fills the toolbar and shows the fragment named in the intent, and onNewIntent swaps it
 * for a later intent. startTransmitting logs in with mode 12. The event handler then acts on later
 * events. It sets control mode 13 on a matching reply, sends the header on event 50 and shows a
 * retry dialog on event 54. On event 9 while FirmwareFinalize is shown, it restarts discovery and
 * connects once the target is reported. Back is blocked while the current fragment reports
 * changes.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.views.fragments.FirmwareFinalize;
import com.dorravex.bosch.tdl.views.fragments.FirmwareTransmitting;
import com.dorravex.bosch.tdl.views.fragments.ChangeTracker;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Method;

public class FirmwareActivity extends BaseActivity {

    private TextView subtitleView;

    /**
     * Reads a class name from ARG_SUB_FRAGMENT and calls its static no-argument newInstance by
     * reflection. Any failure falls back to FirmwareTransmitting: a missing extra
     * (Class.forName(null) throws), an unknown class, no such method, or a result that is not a
     * Fragment. The commit sits in finally, so whichever fragment was chosen is always committed.
     */
    private void showSubFragment(Intent intent) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        try {
            Class<?> fragmentClass = Class.forName(intent.getStringExtra("ARG_SUB_FRAGMENT"));
            Method newInstance = fragmentClass.getMethod("newInstance");
            Fragment fragment = (Fragment) newInstance.invoke(null);
            fragmentTransaction.replace(R.id.fragment_container, fragment);
        } catch (Exception e) {
            fragmentTransaction.replace(R.id.fragment_container, FirmwareTransmitting.newInstance());
        } finally {
            fragmentTransaction.commit();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Retry puts a new
     * FirmwareTransmitting in the container, and the other button opens InitialSetupActivity and
     * finishes this one.
     */
    private void showTransmitFailure() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.firmware_transmitting_failure_title)
                .setMessage(R.string.firmware_transmitting_failure_message)
                .setPositiveButton(R.string.firmware_transmitting_failure_positive, (dialogInterface, i) -> {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, FirmwareTransmitting.newInstance());
                    fragmentTransaction.commit();
                })
                .setNegativeButton(R.string.firmware_transmitting_failure_negative, (dialogInterface, i) -> {
                    startActivity(new Intent(this, InitialSetupActivity.class));
                    finish();

                }).setCancelable(false).show();
    }

    @Override
    public void onBackPressed() {

        // The container fragment must implement ChangeTracker, or this cast throws. While it
        // reports changes, back does nothing here.
        ChangeTracker current = (ChangeTracker) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current != null) {
            if (!current.hasChanges())
                defaultBackPress();
        } else {
            defaultBackPress();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware);

        // getDevice() must be non-null here. The stored address is what isTargetDevice checks in
        // event type 5.
        FirmwareBleManager.getInstance().setTargetDeviceId(FirmwareBleManager.getInstance().getDevice().getAddress());

        ImageView close = findViewById(R.id.closeButton);
        TextView title = findViewById(R.id.toolBarTitle);
        subtitleView = findViewById(R.id.toolBarSubTitle);
        if (title != null && subtitleView != null) {
            subtitleView.setText(getString(R.string.toolbar_subtitle_not_logging));
            title.setText(FirmwareBleManager.getInstance().getDevice().getDisplayName());
        }

        close.setOnClickListener(v -> onBackPressed());
        showSubFragment(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Scanning is stopped whenever the activity goes away, including during a pending
        // reconnect.
        FirmwareBleManager.getInstance().stopScan();
    }

    @Override
    @Subscribe
    public void onEvent(BluetoothEvent event) {
        // Event types not listed below, and the unmatched branches of types 14 and 9, go to
        // BaseActivity's handler.
        switch (event.type) {
            case 14:
                // Only data 12 with args is consumed. When args[0] is 25 the control mode becomes
                // 13, and other codes are dropped without reaching the base handler.
                if ((int) event.data == 12 && event.args != null) {
                    if (25 == (int) event.args[0])
                        FirmwareBleManager.getInstance().setControlMode(13);
                } else {
                    super.onEvent(event);
                }
                break;
            case 5:
                // Only the target device stops the scan and is connected; other discovered devices
                // are ignored.
                if (event.device != null && FirmwareBleManager.getInstance().isTargetDevice(event.device)) {
                    FirmwareBleManager.getInstance().stopScan();
                    FirmwareBleManager.getInstance().connect(event.device);
                }
                break;
            // Unlike onBackPressed, a fragment that is not a ChangeTracker counts here as no
            // fragment and reaches the base handler. Any other throwable reaches the base handler
            // first and is then rethrown.
            case 9: {
                ChangeTracker current;
                try {
                    current = (ChangeTracker) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                } catch (ClassCastException e) {
                    current = null;
                } catch (Throwable e) {
                    super.onEvent(event);
                    throw e;
                }
                if (current != null) {
                    // Only while FirmwareFinalize is shown does this event become a reconnect:
                    // subtitle, cleared state, then discovery, which case 5 answers by connecting
                    // to the target.
                    if (current instanceof FirmwareFinalize) {
                        showReconnectingSubtitle();
                        FirmwareBleManager.getInstance().clearState();
                        FirmwareBleManager.getInstance().startDiscovery();
                    } else {
                        super.onEvent(event);
                    }
                } else {
                    super.onEvent(event);
                }
            }
            break;
            case 8:
                finish();
                break;
            case 54:
                showTransmitFailure();
                break;
            case 50:
                FirmwareBleManager.getInstance().sendHeader();
                break;
            default:
                super.onEvent(event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showSubFragment(intent);
    }

    /**
     * Gives callers the base back behaviour, skipping the ChangeTracker check in the overridden
     * onBackPressed.
     */
    public void defaultBackPress() {
        super.onBackPressed();
    }

    public void showReconnectingSubtitle() {
        if (subtitleView != null) {
            subtitleView.setText(getString(R.string.toolbar_subtitle_waiting_reconnection));
        }
    }

    /**
     * FOTA mode and keep-screen-on are set before login, and the flag stays for the rest of the
     * activity's life. The advertisement's code is overwritten with "0000" before it is passed to
     * login with mode 12, the value case 14 compares against event.data.
     */
    public void startTransmitting() {

        FirmwareBleManager.getInstance().setFotaMode(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FirmwareBleManager.getInstance().getDevice().getAdvertisement().setCode("0000");
        FirmwareBleManager.getInstance().login(FirmwareBleManager.getInstance().getDevice().getAdvertisement(), 12);
    }
}
