/*
 * Builds the settings screen with cloud login, help and legal links, and the app version. Cloud
 * controls are hidden when the cloud feature is off. Saved credentials are restored from the "TDL"
 * preferences, and the login button, gated by the terms checkbox, sends tenant, user name and
 * password through ApiClient. LoginCallback then dismisses the progress dialog and updates
 * statusImage, autoUploadBox, token and prefsEditor, which it reaches as package-private fields.
 * The auto-upload choice is written back to the same preferences.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.model.SessionRequest;
import com.dorravex.bosch.tdl.model.UserPermissions;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.util.FeatureFlags;
import com.dorravex.bosch.tdl.util.SdkInitializer;
import com.dorravex.bosch.tdl.views.activities.AcknowledgementActivity;
import com.dorravex.bosch.tdl.views.activities.FrequentlyAskedQuestionActivity;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.activities.QuickguideActivity;
import com.dorravex.bosch.tdl.views.views.DialogUtils;
import com.dorravex.bosch.tdl.webservice.ApiClient;
import com.google.android.material.textfield.TextInputLayout;

import retrofit2.Call;

public class LoginFragment extends BusFragment {

    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Reread from the preferences on every tap of the web link, so a changed URL is picked up
     * without rebuilding the view.
     */
    private static String lastUrl;
    CheckBox autoUploadBox;
    /**
     * Editor shared with LoginCallback, which clears and writes login data through it.
     */
    SharedPreferences.Editor prefsEditor;
    ImageView statusImage;
    Button loginButton;
    /**
     * Filled by LoginCallback with the context id of a successful login.
     */
    String token;
    ProgressDialog progressDialog;
    private SharedPreferences prefs;

    private EditText usernameField;
    private EditText passwordField;
    private EditText tenantField;
    private TextInputLayout userNameLayout;
    private TextInputLayout tenantLayout;
    private TextInputLayout passwordLayout;
    private TextView linkView;

    /**
     * Instantiation.
     *
     * @return new instance of LoginFragment.
     */
    public static LoginFragment newInstance() {

        Bundle args = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static String getFragmentTag() {
        return TAG;
    }

    /**
     * Hides the error hints of all three input fields; called before a login request is sent.
     */
    private void clearErrors() {
        tenantLayout.setErrorEnabled(false);
        userNameLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only MainActivity has updateToolbar, so other hosts are left alone.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateToolbar(true);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mytdl, container, false);

        // Either switch hides the cloud header, the login section and the auto-upload section; the
        // views stay inflated, and the code below still wires them.
        if (!FeatureFlags.cloudEnabled || AppUtils.isCloudDisabled()) {
            rootView.findViewById(R.id.section_header_cloud).setVisibility(View.GONE);
            rootView.findViewById(R.id.log_in_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.auto_upload_container).setVisibility(View.GONE);
        }

        linkView = rootView.findViewById(R.id.linkTv);
        SpannableString ss = new SpannableString("For Web: Tap here");
        ClickableSpan linkSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Reads the configured URL at tap time, falling back to ApiClient.DEFAULT_URL, and
                // opens a browser only when URLUtil accepts it; otherwise an invalid-URL message
                // is shown.
                lastUrl = getActivity().getSharedPreferences("TDL", Context.MODE_PRIVATE).getString(ApiClient.KEY_DEV_URL, ApiClient.DEFAULT_URL);
                if(!URLUtil.isValidUrl(lastUrl)){
                    DialogUtils.showMessage(getActivity(), getString(R.string.invalid_url));
                }
                else{
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(lastUrl));
                    getActivity().startActivity(i);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        // Indices 13 to 17 cover the word "here" in "For Web: Tap here", so only that word is
        // clickable; they must change with the text.
        ss.setSpan(linkSpan, 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkView.setText(ss);
        // LinkMovementMethod is what makes the ClickableSpan react to taps.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());

        View onboardingButton = rootView.findViewById(R.id.button_onboarding);
        if (onboardingButton != null) {
            onboardingButton.setOnClickListener(v -> {


            });
        }

        View termsOfUseView = rootView.findViewById(R.id.imprint_tou);
        if (termsOfUseView != null) {
            // Opens the terms-of-use link only under MainActivity and with a network. The
            // resolveActivity check skips the start when no app can show the link, and offline
            // users get a no-internet dialog instead.
            termsOfUseView.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    if (((MainActivity) getActivity()).isNetworkAvailable()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.terms_of_use_link)));
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                        builder.setTitle(getString(R.string.no_internet_alert_title));
                        builder.setMessage(getString(R.string.no_internet));

                        String positiveText = getString(R.string.ok).toUpperCase();
                        builder.setPositiveButton(positiveText, null);

                        builder.show();
                    }
                }
            });
        }

        // Licenses and FAQ open local screens with no network check.
        View licensesView = rootView.findViewById(R.id.licenses);
        if (licensesView != null) {
            licensesView.setOnClickListener(v -> {
                Intent acknowledgeIntent = new Intent(v.getContext(), AcknowledgementActivity.class);
                startActivity(acknowledgeIntent);
            });
        }

        View faqView = rootView.findViewById(R.id.faq_tou);
        if (faqView != null) {
            faqView.setOnClickListener(v -> {
                Intent faqIntent = new Intent(v.getContext(), FrequentlyAskedQuestionActivity.class);
                startActivity(faqIntent);
            });
        }

        View quickGuide = rootView.findViewById(R.id.quickGuide);
        if (quickGuide != null) {
            // The quick guide needs a network, like the terms of use, and shows the same offline
            // dialog.
            quickGuide.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    if (((MainActivity) getActivity()).isNetworkAvailable()) {
                        Intent guideIntent = new Intent(v.getContext(), QuickguideActivity.class);
                        startActivity(guideIntent);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                        builder.setTitle(getString(R.string.no_internet_alert_title));
                        builder.setMessage(getString(R.string.no_internet));

                        String positiveText = getString(R.string.ok).toUpperCase();
                        builder.setPositiveButton(positiveText, null);

                        builder.show();
                    }
                }
            });
        }

        View presets = rootView.findViewById(R.id.presetsButtonContainer);
        if (presets != null) {
            presets.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openPresets();
                }
            });
        }

        autoUploadBox = rootView.findViewById(R.id.checkAutoUpload);
        statusImage = rootView.findViewById(R.id.statusImage);
        loginButton = rootView.findViewById(R.id.btSave);
        CheckBox terms = rootView.findViewById(R.id.cb_agree_terms_of_use);
        // Lets links inside the checkbox text be tapped.
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        // The login button follows the terms checkbox; because this listener is set before the
        // saved credentials are restored, the setChecked(true) below also enables the button.
        terms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (loginButton != null) {
                loginButton.setEnabled(isChecked);
            }
        });
        prefs = getActivity().getSharedPreferences("TDL", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        String username = prefs.getString("userName", null);
        String password = prefs.getString("password", null);
        usernameField = rootView.findViewById(R.id.etUsername);
        passwordField = rootView.findViewById(R.id.etPassword);
        tenantField = rootView.findViewById(R.id.etTenantName);
        tenantLayout = rootView.findViewById(R.id.tenant_name_container);
        userNameLayout = rootView.findViewById(R.id.user_name_container);
        passwordLayout = rootView.findViewById(R.id.password_container);
        // Saved credentials are restored only when both exist and the user name has the
        // "tenant/user" form; e.g. "t1/u1" fills tenant "t1" and user "u1", and "a/b/c" uses only
        // "a" and "b". The password is stored encrypted and is decrypted with the given alias.
        if (username != null && password != null) {
            if (username.contains("/")) {
                String[] splitString = username.split("/");
                tenantField.setText(splitString[0]);
                usernameField.setText(splitString[1]);
                passwordField.setText(SdkInitializer.decrypt("my_tdl_alias", password));
                terms.setChecked(true);
            }
        }

        // A stored token marks an existing login, shown by the success image; this local shadows
        // the token field.
        String token = prefs.getString("auth", null);
        if (!TextUtils.isEmpty(token)) {
            statusImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.login_success));
            statusImage.setVisibility(View.VISIBLE);
        }

        loginButton.setOnClickListener(v -> {
            String enteredUserName = usernameField.getText().toString().trim();
            String enteredPassword = passwordField.getText().toString().trim();
            String tenantName = tenantField.getText().toString().trim();
            // All three trimmed fields must be non-empty; otherwise the else branch marks each
            // empty one.
            if (!TextUtils.isEmpty(enteredUserName) && !TextUtils.isEmpty(enteredPassword) && !TextUtils.isEmpty(tenantName)) {
                // The user cannot cancel the dialog; LoginCallback dismisses it when the call
                // ends.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.validating));
                progressDialog.setCancelable(false);
                progressDialog.show();
                clearErrors();

                // Reset the stored auth token
                prefsEditor.remove("auth").apply();

                // The keys tenantName, userName and password form the login body; the same object
                // goes to LoginCallback so it can be saved with the response.
                JsonObject requestParams = new JsonObject();
                Log.d("LogIn", "username :: " + enteredUserName + " " + tenantName);
                requestParams.addProperty("tenantName", tenantName);
                requestParams.addProperty("userName", enteredUserName);
                requestParams.addProperty("password", enteredPassword);

                // enqueue runs the call asynchronously; the callback holds this fragment and
                // updates it when the result arrives.
                Call<SessionRequest> call = ApiClient.getService(getActivity(), prefs).login(requestParams);
                call.enqueue(new LoginCallback(this, requestParams));
            } else {
                setFieldError(tenantName, getString(R.string.invalid_tenant_name), tenantLayout);
                setFieldError(enteredUserName, getString(R.string.invalid_username), userNameLayout);
                setFieldError(enteredPassword, getString(R.string.invalid_password), passwordLayout);
            }
        });
        // Auto upload can be changed only if the current permissions allow uploading data;
        // LoginCallback enables or disables it again after a login.
        autoUploadBox.setEnabled(UserPermissions.getInstance().canUploadData);
        autoUploadBox.setOnClickListener(view -> {
            // commit writes synchronously, so the choice is stored before the click handler
            // returns.
            prefsEditor.putBoolean("auto_upload", autoUploadBox.isChecked());
            prefsEditor.commit();
        });
        // Defaults to off when nothing is saved.
        boolean autoUploadEnabled = prefs.getBoolean("auto_upload", false);
        autoUploadBox.setChecked(autoUploadEnabled);

        TextView versionNo = rootView.findViewById(R.id.tvVersionNo);
        versionNo.setText(AppUtils.getVersionName(getActivity()));

        return rootView;
    }

    /**
     * Shows errorMsg on the layout when text is empty and clears the error otherwise, so one call
     * per field both marks and unmarks it.
     */
    private void setFieldError(String text, String errorMsg, TextInputLayout layoutView) {
        if (TextUtils.isEmpty(text)) {
            layoutView.setErrorEnabled(true);
            layoutView.setError(errorMsg);
        } else {
            layoutView.setErrorEnabled(false);
        }
    }


}
