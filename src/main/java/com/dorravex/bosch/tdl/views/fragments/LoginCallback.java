/*
 * Handles the result of the login request sent by LoginFragment, writing straight into that
 * fragment's package-private fields. A response with a body stores the context id as the token and
 * saves the login data. A response without a body, or a failed call, dismisses the progress dialog
 * and shows a message; a missing body also clears the stored login and turns auto upload off.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.util.Log;
import android.view.View;

import com.google.gson.JsonObject;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.model.SessionRequest;
import com.dorravex.bosch.tdl.model.UserPermissions;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.views.views.DialogUtils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class LoginCallback implements Callback<SessionRequest> {
    final LoginFragment fragment;
    /**
     * The request JSON is kept so it can be saved together with the response.
     */
    final JsonObject request;

    LoginCallback(LoginFragment fragment, JsonObject request) {
        this.fragment = fragment;
        this.request = request;
    }

    @Override
    public void onFailure(Call<SessionRequest> call, Throwable t) {
        // The dialog is closed for any failure. I/O errors tell of the connection, other errors
        // that the login failed.
        fragment.progressDialog.dismiss();
        if (t instanceof IOException) {
            Log.e("error", t.getMessage() + " " + t.getCause());
            DialogUtils.showMessage(fragment.getActivity(), fragment.getString(R.string.login_error));
        } else {
            DialogUtils.showMessage(fragment.getActivity(), fragment.getString(R.string.login_fail));
        }
    }

    @Override
    public void onResponse(Call<SessionRequest> call, Response<SessionRequest> response) {
        // Retrofit gives a null body for non-2xx responses, so this is the success path; the
        // dialog, status image and auto-upload box are updated only when the code is also between
        // 200 and 299.
        if (response.body() != null) {
            fragment.token = response.body().contextId;
            AppUtils.saveLoginResponse(fragment.getActivity(), response.body(), fragment.prefsEditor, request);
            if (response.code() >= 200 && response.code() <= 299) {
                fragment.progressDialog.dismiss();
                fragment.statusImage.setVisibility(View.VISIBLE);
                fragment.statusImage.setImageDrawable(fragment.getResources().getDrawable(R.drawable.login_success));
                fragment.autoUploadBox.setEnabled(true);
            }
        } else {
            fragment.progressDialog.dismiss();
            // 401 marks wrong credentials and shows the invalid-credentials image; any other code
            // hides the status image.
            if (response.code() == 401) {
                fragment.statusImage.setVisibility(View.VISIBLE);
                fragment.statusImage.setImageDrawable(fragment.getResources().getDrawable(R.drawable.invalid_cred));
                DialogUtils.showMessage(fragment.getActivity(), fragment.getString(R.string.invalid_credentials));
            } else {
                fragment.statusImage.setVisibility(View.GONE);
                DialogUtils.showMessage(fragment.getActivity(), fragment.getString(R.string.login_fail));
            }

            // Token, permissions and auto upload are reset so no earlier login stays active, and
            // permissions are re-initialised with null.
            fragment.prefsEditor.remove("auth");
            fragment.prefsEditor.remove("permissions");
            fragment.prefsEditor.putBoolean("auto_upload", false);
            fragment.prefsEditor.apply();

            UserPermissions.initPermissions(null);
            fragment.autoUploadBox.setChecked(false);
            fragment.autoUploadBox.setEnabled(false);
        }
    }
}
