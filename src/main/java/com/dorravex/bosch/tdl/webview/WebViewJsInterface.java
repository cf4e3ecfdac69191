/*
 * Bridges JavaScript calls from a WebView page to the hosting activity. Each bridge method logs
 * its raw argument. Only delete, navigate and setLogfileName go further, and they act only when
 * the activity is a WebViewActivity. navigate parses a JSON string, builds a title from either a
 * sensor key or a date, then calls applyRename before showFragment. The activity and the analytics
 * instance are fixed in the constructor and shared by all calls.
 */
package com.dorravex.bosch.tdl.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.views.activities.WebViewActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * JavaScript Interface for the WebView custom actions
 */
public class WebViewJsInterface {

    private static final String TAG = WebViewJsInterface.class.getSimpleName();
    /**
     * Prefix of the analytics event name, so a temperature graph logs "GraphsViewed_" followed by
     * the localized temperature label.
     */
    private              String graphsViewedPrefix;

    private Activity activity;
    private FirebaseAnalytics analytics;

    /**
     * Constructor
     *
     * @param activity the activity
     */
    public WebViewJsInterface(Activity activity) {
        this.graphsViewedPrefix = "GraphsViewed_";
        this.activity = activity;
        // Obtained once per interface, so every navigate call reuses this instance for logging
        // events.
        this.analytics = FirebaseAnalytics.getInstance(activity);
    }

    private Bundle createBundle() {
        return new Bundle();
    }

    /**
     * The argument is only logged; the activity's own confirmDelete decides what is removed.
     */
    @JavascriptInterface
    public void delete(String param) {
        LogUtils.logDebug(TAG, "delete Param: " + param);
        if (activity instanceof WebViewActivity) {
            ((WebViewActivity) activity).confirmDelete();
        }
    }

    @JavascriptInterface
    public void navigate(String params) {
        LogUtils.logDebug(TAG, "navigate Param: " + params);

        try {
            // A malformed string, or a missing path, params or query key, throws JSONException, so
            // all three keys are required; the catch below only logs and nothing is shown.
            JSONObject strToJson = new JSONObject(params);
            String     path      = strToJson.getString("path");

            JSONObject paramsObj = strToJson.getJSONObject("params");
            JSONObject queryObj  = strToJson.getJSONObject("query");

            String title;
            // An empty query object selects a sensor graph titled from params.value; any key in
            // query selects a date title instead.
            if (queryObj.length() == 0) {
                title = resolveThresholdLabel(paramsObj.getString("value"));
            } else {
                // A missing date part becomes -1; a day of -1 falls to the month pattern in
                // formatDate.
                int year  = queryObj.optInt("year", -1);
                int month = queryObj.optInt("month", -1);
                int day   = queryObj.optInt("day", -1);
                title = formatDate(day, month, year);
            }

            if (activity instanceof WebViewActivity) {
                ((WebViewActivity) activity).applyRename();
                ((WebViewActivity) activity).showFragment(path, title, path, title, true, false);
            }
        } catch (JSONException ex) {
            LogUtils.logError(TAG, "Error while parsing json", ex);
        }
    }

    /**
     * Drops the first and last character, expecting a quoted string: "\"Trip\"" gives Trip; a
     * param shorter than two characters makes substring throw.
     */
    @JavascriptInterface
    public void setLogfileName(String param) {
        LogUtils.logDebug(TAG, "setLogFileName Param: " + param);
        if (activity instanceof WebViewActivity) {
            ((WebViewActivity) activity).setCustomTitle(param.substring(1, param.length() - 1));
        }
    }

    /**
     * Nothing beyond logging happens for the filter value.
     */
    @JavascriptInterface
    public void setViolationFilter(String param) {
        LogUtils.logDebug(TAG, "setViolationFilter Param: " + param);
    }

    /**
     * Maps a sensor key to its localized label and reports it to FirebaseAnalytics. An unknown or null key
     * leaves the label null, so the event key ends in "null" and null is returned as the title.
     */
    private String resolveThresholdLabel(String param) {
        String label = null;

        if (param != null) {
            switch (param) {
                case "temperature":
                    label = activity.getString(R.string.threshold_temperature);
                    break;
                case "humidity":
                    label = activity.getString(R.string.threshold_humidity);
                    break;
                case "pressure":
                    label = activity.getString(R.string.threshold_pressure);
                    break;
                case "tilt":
                    label = activity.getString(R.string.threshold_tilt);
                    break;
                case "shock":
                    label = activity.getString(R.string.threshold_shock);
                    break;
                default:
                    break;
            }
        }

        // Runs for unknown keys too, so such calls all share one event name.
        analytics.logEvent(graphsViewedPrefix + label, createBundle());

        return label;
    }

    private String formatDate(int day, int month, int year) {
        // Starts from the current time, so fields not set below, such as the hour, keep their
        // current values.
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
        SimpleDateFormat  sdf;

        // Calendar months are zero-based while the query month is one-based: month 3 becomes index
        // 2, the third month.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.YEAR, year);

        // Only a positive day selects the day pattern and sets the day of month. Otherwise the
        // month pattern is used and the day is the 1st, so today's day cannot run past the month.
        if (day > 0) {
            sdf = new SimpleDateFormat(activity.getString(R.string.header_day), AppUtils.getLocale(activity));
            cal.set(Calendar.DAY_OF_MONTH, day);
        } else {
            sdf = new SimpleDateFormat(activity.getString(R.string.header_month), AppUtils.getLocale(activity));
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        // Both patterns come from string resources and are formatted in the app's locale from
        // AppUtils.
        return sdf.format(cal.getTime());
    }
}
