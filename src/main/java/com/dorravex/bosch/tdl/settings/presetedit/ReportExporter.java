/*
 * Builds one share message for a list of history entries and opens a system chooser to send it.
 * For each entry it finds the log folder through getFolderName, reads email.json there with Moshi
 * into an Email, and formats the date range, thresholds and summaries into one text section. It
 * also collects content URIs for an optional WebView screenshot and for the entry's CSV file.
 * Entries whose JSON cannot be read add nothing. The sections go between a salutation and a
 * closing text, and the CSV rename rules rely on renameFile, which never replaces an existing
 * file.
 */
package com.dorravex.bosch.tdl.settings.presetedit;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.communication.model.json.Email;
import com.dorravex.bosch.tdl.database.model.HistoryEntry;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.util.FileUtils;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportExporter {
    /**
     * Shares reports through any suitable intent delivery method installed on device
     *
     * @param parentActivity parent activity. Needed to start activity for result for this.
     * @param chosenLogs List of chosen logs to build share data for
     * @param rawReport {@link WebView} to take a screenshot from
     * @param metaName Potential meta names to rename the CSV file
     */
    public static void shareReports(BaseActivity parentActivity, List<HistoryEntry> chosenLogs, WebView rawReport, String metaName) {
        // With a null activity nothing happens and no chooser is shown.
        if (parentActivity != null) {
            // The date and time formats are built once from localized patterns and the app's date
            // locale, then reused for every entry.
            DateFormat dateFormat = new SimpleDateFormat(parentActivity.getString(R.string.send_report_date_long), AppUtils.getDateLocale(parentActivity));
            DateFormat timeFormat = new SimpleDateFormat(parentActivity.getString(R.string.send_report_time_short), AppUtils.getDateLocale(parentActivity));

            List<String> textSections = new ArrayList<>();
            textSections.add(parentActivity.getString(R.string.send_report_salutation));

            ArrayList<Uri> csvUris = new ArrayList<>();

            // ACTION_SEND_MULTIPLE lets EXTRA_STREAM carry a list of URIs rather than one.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sharingIntent.setType("text/plain");

            // An empty list still opens the chooser, with only the salutation and closing text and
            // no attachments.
            for (HistoryEntry chosenLog : chosenLogs) {
                // The folder name comes from the folder_name column of the entry's content URI
                // row.
                File logFolder = new File(parentActivity.getExternalFilesDir(null) + "/log_files/" + getFolderName(chosenLog.getUri(), parentActivity));
                File emailFile = new File(logFolder, "email.json");

                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<Email> adapter = moshi.adapter(Email.class);

                Email email = null;
                try {
                    // A read or parse IOException is logged and leaves email null, so this entry
                    // is skipped.
                    email = adapter.fromJson(FileUtils.readFile(emailFile));
                } catch (IOException e) {
                    LogUtils.logError("TAG", "Error while file operation", e);
                }

                // Only entries with a parsed Email contribute text or attachments.
                if (email != null) {
                    Bitmap bitmapImage = null;
                    if (rawReport != null) {
                        // The screenshot is taken from the same WebView for every entry.
                        bitmapImage = ScreenshotHelper.takeScreenshot(rawReport);
                    }

                    // Recipient and subject are set again for each entry, so the last parsed
                    // entry's address is the one sent.
                    sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email.mEmailAddy});
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, parentActivity.getString(R.string.send_report_subject));

                    // The stored values are passed to Date as epoch milliseconds.
                    Date sinceDate = new Date(email.mSinceDate);
                    Date toDate = new Date(email.mToDate);

                    // Each end of the range is formatted as date plus time through
                    // send_report_text_date, and the two results fill send_report_text_sinceTo.
                    String dateInterval = parentActivity.getString(R.string.send_report_text_sinceTo,
                            parentActivity.getString(R.string.send_report_text_date, dateFormat.format(sinceDate), timeFormat.format(sinceDate)),
                            parentActivity.getString(R.string.send_report_text_date, dateFormat.format(toDate), timeFormat.format(toDate)));

                    // Each threshold defaults to the localized "not available" text unless its
                    // IsSet flag is true.
                    String temperatureThreshold = parentActivity.getString(R.string.send_report_threshold_na);
                    if (email.mTemperatureIsSet)
                        temperatureThreshold = parentActivity.getString(R.string.send_report_threshold_temperature, email.mTemperatureLow, email.mTemperatureHigh);

                    String humidityThreshold = parentActivity.getString(R.string.send_report_threshold_na);
                    if (email.mHumidityIsSet)
                        humidityThreshold = parentActivity.getString(R.string.send_report_threshold_humidity, email.mHumidityLow, email.mHumidityHigh);

                    String tiltThreshold = parentActivity.getString(R.string.send_report_threshold_na);
                    if (email.mTiltIsSet)
                        tiltThreshold = parentActivity.getString(R.string.send_report_threshold_tilt, email.mTilt);

                    String shockThreshold = parentActivity.getString(R.string.send_report_threshold_na);
                    if (email.mShockIsSet)
                        shockThreshold = parentActivity.getString(R.string.send_report_threshold_shock, email.mShock);


                    // Summaries use the same IsSet flags as the thresholds, so a sensor without a
                    // threshold shows "not available" in both places.
                    String temperatureSummary = parentActivity.getString(R.string.send_report_threshold_na);
                    if (email.mTemperatureIsSet)
                        temperatureSummary = parentActivity.getString(R.string.send_report_summary_temperature, email.mTemperatureMin,
                                email.mTemperatureMax, getViolationText(email.mTemperatureViolation, parentActivity));

                    String humiditySummary = parentActivity.getString(R.string.send_report_threshold_na);
                    if (email.mHumidityIsSet)
                        humiditySummary = parentActivity.getString(R.string.send_report_summary_humidity, email.mHumidityMin,
                                email.mHumidityMax, getViolationText(email.mHumidityViolation, parentActivity));

                    String tiltSummary = parentActivity.getString(R.string.send_report_threshold_na);
                    if (email.mTiltIsSet)
                        tiltSummary = parentActivity.getString(R.string.send_report_summary_tilt, email.mTiltMax,
                                getViolationText(email.mTiltViolation, parentActivity));

                    String shockSummary = parentActivity.getString(R.string.send_report_threshold_na);
                    if (email.mShockIsSet)
                        shockSummary = parentActivity.getString(R.string.send_report_summary_shock, email.mShockMax,
                                getViolationText(email.mShockViolation, parentActivity));

                    // Eleven arguments are passed, and their order must match the placeholders of
                    // the send_report_text resource.
                    String reportChunk = parentActivity.getString(R.string.send_report_text, chosenLog.getDisplayName(), dateInterval,
                            email.mSerialNumber, temperatureThreshold, humidityThreshold, tiltThreshold, shockThreshold,
                            temperatureSummary, humiditySummary, tiltSummary, shockSummary);

                    textSections.add(reportChunk);

                    // The screenshot is attached only when a WebView was given and a bitmap came
                    // back.
                    if (bitmapImage != null) {
                        //Create temporary file to hold shareable file
                        File tempFile = FileUtils.saveBitmap(bitmapImage, parentActivity.getExternalCacheDir(), "summary.png");

                        //Get URI to shareable file through FileProvider
                        Uri contentUriByFile = FileProvider.getUriForFile(parentActivity,
                                "com.bosch_connectivity.tdl.provider.files",
                                tempFile);
                        // The screenshot URI goes into the same list as the CSV URIs, so csvUris
                        // holds every attachment.
                        csvUris.add(contentUriByFile);
                    }

                    // If metaName is null, the CSV is "<displayName>.csv". If metaName is
                    // non-empty, it is "<metaName>.csv". If metaName is empty, "<displayName>.csv"
                    // is renamed to export.csv and export.csv is attached. For example, display
                    // name "Trip A" with metaName "" renames "Trip A.csv" to "export.csv" unless
                    // "export.csv" already exists.
                    String csvName = "export.csv";
                    if (metaName != null) {
                        if(!TextUtils.isEmpty(metaName)) {
                            csvName = metaName + ".csv";
                        } else {
                            renameCsvFile(logFolder, csvName, chosenLog.getDisplayName());
                        }
                    } else {
                        csvName = chosenLog.getDisplayName() + ".csv";
                    }

                    // The URI uses the same FileProvider authority as the screenshot, so both
                    // resolve through one provider.
                    csvUris.add(FileProvider.getUriForFile(parentActivity, "com.bosch_connectivity.tdl.provider.files", new File(logFolder, csvName)));
                }
            }
            // The closing text is added once, after all entries.
            textSections.add(parentActivity.getString(R.string.send_report_bottom_text));

            StringBuilder builder = new StringBuilder();

            // Every section, including the last, is followed by a newline.
            for (String textPart : textSections) {
                builder.append(textPart);
                builder.append("\n");
            }

            sharingIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, csvUris);

            // Request code 1 routes the chooser's result to parentActivity's onActivityResult.
            parentActivity.startActivityForResult(Intent.createChooser(sharingIntent, parentActivity.getString(R.string.send_report_chooser_title)), 1);
        }
    }

    /**
     * The file "<oldName>.csv" is renamed to newName, and newName already includes its extension.
     */
    private static void renameCsvFile(File rootFolder, String newName, String oldName) {
        File src = new File(rootFolder, oldName + ".csv");
        File dest = new File(rootFolder, newName);

        renameFile(src, dest);
    }

    /**
     * Renames a File from src to dest
     * @param src Source FIle
     * @param dest Destination file
     */
    public static void renameFile(File src, File dest) {
        // An existing destination is left untouched and the source keeps its name. The result is
        // only logged, so callers cannot tell whether the rename happened.
        if (!dest.exists()) {
            if (src.renameTo(dest)) {
                Log.d("WebViewActivity", "Rename successful");
            } else {
                Log.d("WebViewActivity", "Rename failed");
            }
        }
    }

    /**
     * Maps a violation flag to the localized yes or no text used in the summaries.
     */
    private static String getViolationText(boolean violation, BaseActivity parentActivity) {
        return violation ?
                parentActivity.getString(R.string.send_report_summary_violation_yes) : parentActivity.getString(R.string.send_report_summary_violation_no);
    }

    /**
     * Returns the folder_name column of the first row for entryUri. It returns null when the
     * activity is null, the query gives no cursor, or there are no rows. The cursor is closed in
     * both row cases.
     */
    public static String getFolderName(Uri entryUri, BaseActivity parentActivity) {
        String name = null;
        if (parentActivity != null) {
            Cursor cursor = parentActivity.getContentResolver().query(entryUri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex("folder_name"));
                }
                cursor.close();
            }
        }
        return name;
    }
}
