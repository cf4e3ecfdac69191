/*
 * Shows a message in a dialog whose only button, labelled with the app's ok string, closes it with
 * no listener; showAlert behaves exactly like showMessage.
 */
package com.dorravex.bosch.tdl.views.views;

import android.app.AlertDialog;
import android.content.Context;

import com.bosch_connectivity.tdl.R;

/**
 * Simple message dialogs with a single OK button.
 */
public class DialogUtils {

    public static void showMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showAlert(Context context, String message) {
        showMessage(context, message);
    }
}
