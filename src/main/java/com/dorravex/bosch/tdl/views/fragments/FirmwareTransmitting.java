/*
 * Shows the progress of a firmware transfer and reacts to its bus events. Once the view exists, a
 * 10-second timeout is posted and the hosting FirmwareActivity is told to start. Each
 * written-chunk event advances the bar, refreshes the remaining-time estimate and re-posts the
 * timeout, so 10 seconds without a chunk end in the error dialog. An error event either returns to
 * initial setup or shows that dialog, and a finished event swaps in FirmwareFinalize. hasChanges
 * lets the user cancel a running transfer, after which the timeout is no longer re-posted.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.util.FileUtils;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.views.activities.FirmwareActivity;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class FirmwareTransmitting extends BusFragment implements ChangeTracker {

    /**
     * Longest gap allowed before the first chunk, or between two chunks, before the timeout
     * message fires.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);

    private TextView headlineView;
    private TextView countdownView;

    private ProgressBar progressBar;
    private ProgressBar cancelledProgress;
    /**
     * Holds only the cancel-confirmation dialog, so onDestroyView can dismiss it if it is still
     * open.
     */
    private AlertDialog dialog;

    private TimeoutHandler timeoutHandler;

    private static final String TAG = "FirmwareTransmitting";

    /**
     * Time of the first chunk event; 0 means no chunk has arrived yet.
     */
    private long startTime;
    /**
     * Set when the user confirms the cancel; from then on chunk events stop re-posting the
     * timeout.
     */
    private boolean cancelled;

    /**
     * Any message it receives shows the "Timeout" error dialog. The fragment is held weakly, so a
     * pending message does not keep it alive, and the timeout is dropped once the fragment is
     * gone.
     */
    private static class TimeoutHandler extends Handler {

        private WeakReference<FirmwareTransmitting> transmittingRef;

        TimeoutHandler(FirmwareTransmitting fragment) {
            transmittingRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.logDebug(TAG, "Sanity Check triggered");
            FirmwareTransmitting fragment = transmittingRef.get();
            if (fragment != null) {
                fragment.showErrorDialog("Timeout");
            }
        }

    }

    @Keep
    public static FirmwareTransmitting newInstance() {

        Bundle args = new Bundle();
        FirmwareTransmitting fragment = new FirmwareTransmitting();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_firmware_transmitting, container, false);
        setHasOptionsMenu(true);
        headlineView = layout.findViewById(R.id.firmware_transmitting_headline);
        countdownView = layout.findViewById(R.id.firmware_transmitting_countdown);
        cancelledProgress = layout.findViewById(R.id.firmware_transmitting_progress_cancelled);
        progressBar = layout.findViewById(R.id.firmware_transmitting_progress);
        if (progressBar != null) {

            // One progress step stands for 16 bytes of firmware, e.g. 3200 bytes give a maximum of
            // 200; if no firmware is read, the bar keeps its existing maximum.
            byte[] content = FileUtils.readFirmware(getActivity());
            if (content != null) {
                progressBar.setMax(content.length / 16);
                progressBar.setProgress(0);
            }
        }
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The timeout is armed before the transfer starts, so a transfer that never reports a
        // chunk still ends in the error dialog after 10 seconds.
        timeoutHandler = new TimeoutHandler(this);
        timeoutHandler.sendEmptyMessageDelayed(0, TIMEOUT_MILLIS);
        ((FirmwareActivity) getActivity()).startTransmitting();
    }

    /**
     * Turns milliseconds into mm:ss, or into h:mm:ss from one hour on; e.g. 65000 gives "01:05",
     * and 3725000 is 3725 s, that is 62 minutes and 5 seconds, so "1:02:05". Hours are not
     * zero-padded.
     */
    private String formatTime(int timeMs) {
        String min;
        String sec;
        int seconds = (timeMs / 1000) % 60;
        int minutes = (timeMs / 1000) / 60;
        if (minutes >= 60) {
            int hours = minutes / 60;
            minutes = minutes % 60;
            min = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
            sec = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
            return hours + ":" + min + ":" + sec;
        } else {
            min = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
            sec = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
            return min + ":" + sec;
        }
    }

    private void updateProgress() {
        // Assumes a steady rate: with 20000 ms elapsed and 50 of 200 steps done, progress is 0.25,
        // the expected total is 80000 ms and 60000 ms remain, shown as "01:00". The progress must
        // not be zero here.
        float diff = System.currentTimeMillis() - startTime;
        float progress = (float) progressBar.getProgress() / progressBar.getMax();
        float expectedTotal = diff / progress;
        float remaining = expectedTotal - diff;
        // The countdown text is refreshed at chunk counts 1, 6, 11 and so on rather than on every
        // chunk, and once more past 99 percent.
        if ((progressBar.getProgress() % 5 == 1 || progress * 100 > 99) && countdownView != null) {
            countdownView.setText(getString(R.string.firmware_transmitting_remaining, formatTime((int) remaining)));
        }
        LogUtils.logDebug(TAG, "progress is " + progress + " running since " + diff + ", expected to run " + expectedTotal + ", so there is " + remaining + " remaining");
    }

    @Subscribe
    public void onEvent(BluetoothEvent event) {

        switch (event.type) {

            // transmission failed, the event carries the error code
            case 52:

                // The transfer has failed, so no timeout is needed any more.
                timeoutHandler.removeMessages(0);
                String error = (String) event.data;

                // error code "32" sends the user back to the initial setup
                if ("32".equals(error)) {
                    Intent intent = new Intent(getActivity(), InitialSetupActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                } else {
                    showErrorDialog(error);
                }
                break;

            // transmission finished
            case 53:
                // Replaces this fragment in fragment_container with FirmwareFinalize; the pending
                // timeout is cleared by onDestroyView when this view is torn down.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, FirmwareFinalize.newInstance());
                transaction.commit();
                break;

            // one chunk was written
            case 51:

                // Each chunk restarts the 10-second window: the old timeout is removed here and,
                // unless cancelled, a new one is posted below.
                timeoutHandler.removeMessages(0);
                // The clock starts at the first chunk, not at view creation, so the estimate only
                // counts time spent sending.
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                }
                if (progressBar != null) {
                    progressBar.incrementProgressBy(1);
                    // Keeps updateProgress from dividing by a zero progress.
                    if (progressBar.getProgress() != 0) {
                        updateProgress();
                    }
                }
                if (!cancelled) {
                    timeoutHandler.sendEmptyMessageDelayed(0, TIMEOUT_MILLIS);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Used by both the timeout handler and the error event. Back presses and outside taps cannot
     * close the dialog, so the only way out is its button, which clears the manager's target and
     * state and then lets FirmwareActivity go back.
     */
    private void showErrorDialog(String error) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.firmware_transmitting_error_title);
        builder.setMessage(getString(R.string.firmware_transmitting_error_message, error));
        builder.setPositiveButton(R.string.firmware_transmitting_error_positive, (dialog, which) -> {
            FirmwareBleManager.getInstance().clearTarget();
            FirmwareBleManager.getInstance().clearState();

            ((FirmwareActivity) getActivity()).defaultBackPress();

        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * While the transfer is running, asks the user whether it should be cancelled.
     *
     * @return true to stop leaving
     */
    @Override
    public boolean hasChanges() {

        // A visible countdown counts as a running transfer; a confirmed cancel hides it, so the
        // next call takes the else branch and allows leaving.
        if (countdownView != null && countdownView.getVisibility() == View.VISIBLE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.firmware_transmitting_cancel_title);
            builder.setMessage(R.string.firmware_transmitting_cancel_message);
            builder.setPositiveButton(R.string.firmware_transmitting_cancel_positive, (dialogInterface, i) -> {
                // The timeout is stopped first and cancelled is set, so chunk events that still
                // arrive do not re-arm it; the cancel spinner then takes the countdown's place.
                timeoutHandler.removeMessages(0);
                cancelled = true;
                FirmwareBleManager.getInstance().stopFirmwareUpdate();
                if (headlineView != null) {
                    headlineView.setText(R.string.firmware_transmitting_cancelled_headline);
                }

                countdownView.setVisibility(View.GONE);
                if (cancelledProgress != null) {
                    cancelledProgress.setVisibility(View.VISIBLE);
                }

            });
            builder.setNegativeButton(R.string.firmware_transmitting_cancel_negative, null);
            dialog = builder.show();
            return true;
        } else {
            // Nothing to confirm, so the manager's target and state are cleared before the
            // fragment is left.
            FirmwareBleManager.getInstance().clearTarget();
            FirmwareBleManager.getInstance().clearState();
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending timeout so the error dialog is not shown for a view that no longer
        // exists.
        timeoutHandler.removeMessages(0);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
