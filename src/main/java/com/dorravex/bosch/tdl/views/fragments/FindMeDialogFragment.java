/*
 * Shows a non-cancelable alert that, while open, calls the firmware BLE manager's reboot once a
 * second. A one-second CountDownTimer restarts itself in onFinish, which gives the repeat. The
 * timer starts when the dialog is built, and it is cancelled and dropped in onDismiss. The Stop
 * button has no listener of its own, so the alert's default button handling dismisses the dialog
 * and reaches onDismiss.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;

public class FindMeDialogFragment extends DialogFragment {

    // Calls the BLE manager once a second until the dialog is dismissed.
    private CountDownTimer countDownTimer;

    public FindMeDialogFragment() {
        super();
        // Total time and tick interval are both 1000 ms, so onTick has nothing to do and only
        // onFinish matters.
        countDownTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                FirmwareBleManager.getInstance().reboot();
                countDownTimer.start();
            }
        };

    }

    private void startTimer() {
        if(countDownTimer != null) {
            countDownTimer.start();
        }
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Back presses and outside taps cannot close the dialog, which leaves the Stop button as
        // the way out.
        setCancelable(false);
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle(R.string.find_me);
        alertDialog.setMessage(R.string.find_me_alert_msg);
        alertDialog.setPositiveButton(R.string.stop, null);

        startTimer();
        return alertDialog.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        cancelTimer();
        super.onDismiss(dialog);
    }
}
