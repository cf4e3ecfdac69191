/*
 * Displays a locally stored HTML report for one log file in a WebView and links it to a
 * WebViewActivity host. newInstance packs the path, title, button flag, log file name and screen
 * id into the arguments. onCreateView reads them, picks the temperature unit, builds a file URL
 * under the app's external files directory and loads it. It then passes the screen, file, unit and
 * path to the host's restoreState and setTemperatureState. An optional button logs an analytics
 * event and shares the report through ReportExporter.
 */
package com.dorravex.bosch.tdl.views.fragments;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.settings.presetedit.ReportExporter;
import com.dorravex.bosch.tdl.settings.presetedit.ThresholdPresetController;
import com.dorravex.bosch.tdl.webview.MailAwareWebViewClient;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;
import com.dorravex.bosch.tdl.views.activities.WebViewActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewFragment extends Fragment  {

    private static final String TAG = WebViewFragment.class.getSimpleName();

    private WebView webView;
    /**
     * Firebase Analytics instance obtained in onCreate. Only trackReportGenerated uses it, when
     * the send-report button is tapped.
     */
    private FirebaseAnalytics tracker;

    public static WebViewFragment newInstance(String path, String title, boolean showSendReportButton, String logFileName, String screenNameId) {
        Bundle args = new Bundle();
        // These keys are read back in onCreateView. The log file name is stored under "uri".
        args.putString("path", path);
        args.putString("title", title);
        args.putBoolean("button", showSendReportButton);
        args.putString("uri", logFileName);
        args.putString("screen_identifier", screenNameId);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void trackReportGenerated() {
        Bundle bundle = new Bundle();
        bundle.putString("ReportsGenerated", "report_generated");
        tracker.logEvent("ReportsGenerated", bundle);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = FirebaseAnalytics.getInstance(getActivity());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        View fragView = inflater.inflate(R.layout.fragment_webview, container, false);
        String title = getArguments().getString("title");
        getActivity().setTitle(title);

        String screenNameId = getArguments().getString("screen_identifier");
        String logFileName = getArguments().getString("uri");
        String filePath = getArguments().getString("path");
        // Celsius is the default. Any non-null unit other than the Celsius string, compared
        // without case, switches to Fahrenheit; a null unit keeps Celsius.
        boolean isCelsius = true;
        String temperatureUnit = "C";
        String unit = ThresholdPresetController.getTempUnit(getContext());
        if (unit!=null &&
                !ThresholdPresetController.getTempUnit(getContext()).equalsIgnoreCase(getContext().getString(R.string.threshold_temperature_unit_celcius))) {
            isCelsius = false;
            temperatureUnit = "F";
        }
        webView = fragView.findViewById(R.id.webView);
        if(webView != null) {
            MailAwareWebViewClient.attach((BaseActivity) getActivity(), webView);
            final File dir = getActivity().getExternalFilesDir(null);
            String url = "file://" + (dir == null ? "" : dir.getAbsolutePath()) + "/log_files/index.html#!" + filePath;

            LogUtils.logDebug(TAG, "Url: " + url);
            // buildUrl receives the title in its logFileName parameter, so the page gets the title
            // as the logfilename value.
            url = buildUrl(url, screenNameId, title, temperatureUnit);
            webView.loadUrl(url);
            openInActivity(screenNameId, logFileName, isCelsius, filePath);

        }

        Button sendReport = fragView.findViewById(R.id.send_report);
        if (sendReport != null) {
            // The button shows only when the "button" argument is true; getBoolean yields false
            // when the key is missing.
            sendReport.setVisibility(getArguments().getBoolean("button") ? View.VISIBLE : View.GONE);
            sendReport.setOnClickListener(v -> {
                trackReportGenerated();
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof WebViewActivity) {
                    WebViewActivity activity = ((WebViewActivity)fragmentActivity);
                    // applyRename runs before the log id and custom title are read. The history is
                    // then loaded from the log file name parsed as a Uri and shared together with
                    // the WebView.
                    activity.applyRename();
                    int logId = activity.getLogId();
                    String customTitle = activity.getCustomTitle();
                    ReportExporter.shareReports(activity,activity.loadHistory(Uri.parse(logFileName),logId),webView, customTitle);
                }

            });
        }
        // Without a screen id, no temperature state is sent to the host.
        if(screenNameId != null) {
            applyActivityOptions(logFileName, screenNameId, isCelsius);
        }
        return fragView;
    }

    /**
     * Returns null only if encoding fails, which cannot happen here because every Java runtime
     * supports UTF-8.
     */
    private String buildUrl(String baseUrl, String screenNameId, String logFileName, String temperatureUnit) {
        String url = null;
        try {

            // There are three URL shapes. The overview screen adds /screenId?..., the four
            // threshold screens add ?..., and any other screen appends &... to the existing URL.
            // Example for the overview with title "My Log" in Celsius:
            // base/screenId?logfilename=My%20Log&temperatureUnit=C.
            if (screenNameId.equalsIgnoreCase(getString(R.string.log_file_overview_screen_name))) {
                // URLEncoder turns spaces into +, which the replace rewrites as %20. A literal +
                // is encoded as %2B first, so the replace leaves it alone.
                url = baseUrl + "/" + screenNameId + "?logfilename=" + URLEncoder.encode(logFileName, "UTF-8").replace("+", "%20") + "&temperatureUnit=" + temperatureUnit;
            } else if( screenNameId.equalsIgnoreCase(getString(R.string.threshold_temperature))||
                        screenNameId.equalsIgnoreCase(getString(R.string.threshold_humidity))||
                        screenNameId.equalsIgnoreCase(getString(R.string.threshold_tilt))||
                        screenNameId.equalsIgnoreCase(getString(R.string.threshold_shock)))
            {
                url = baseUrl  + "?logfilename=" + URLEncoder.encode(logFileName, "UTF-8").replace("+", "%20") + "&temperatureUnit=" + temperatureUnit;

            } else {
                url = baseUrl + "&logfilename=" + URLEncoder.encode(logFileName, "UTF-8").replace("+", "%20") + "&temperatureUnit=" + temperatureUnit;
            }

        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
        return url;
    }

    private void applyActivityOptions(String logFileName, String screenNameId, boolean isCelsius) {
        boolean showMenu= false;
        // Example: an overview screen with any non-null file name sets showMenu. A humidity screen
        // sets it only if the file name contains the lowercased temperature label.
        if (logFileName!=null && (screenNameId.equalsIgnoreCase(getString(R.string.threshold_temperature)) ||
                screenNameId.equals(getString(R.string.log_file_overview_screen_name))||
                logFileName.contains(getString(R.string.threshold_temperature).toLowerCase()))) {
            showMenu = true;
        }
        if (getActivity() instanceof WebViewActivity) {
            ((WebViewActivity) getActivity()).setTemperatureState(isCelsius, showMenu);
        }
    }

    private void openInActivity(String screenNameId, String logFileName, boolean isCelsius, String filePath) {
        if (getActivity() instanceof WebViewActivity) {
            ((WebViewActivity) getActivity()).restoreState(screenNameId, logFileName, isCelsius, filePath);
        }
    }
}
