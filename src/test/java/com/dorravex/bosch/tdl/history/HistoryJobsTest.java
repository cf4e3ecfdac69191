/*
 * Runs the history features end to end. LogFixtures exports logs into folders and history rows,
 * MainActivity's history tabs list them, swipe and edit mode delete or share them, and
 * WebViewActivity shows a log's report page, renames it, deletes it and sends it. Much of this
 * finishes asynchronously, so the tests poll with await until rows, fragments, files or URLs reach
 * the expected state. Before each test, process-wide static state and FileProvider's cached roots
 * are cleared. The SizedWebView shadow gives the page a real size, so the shared screenshot can be
 * checked against the page's width.
 */
package com.dorravex.bosch.tdl.history;

import static com.dorravex.bosch.tdl.history.LogFixtures.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.AndroidHost;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.settings.presetedit.ThresholdPresetController;
import com.dorravex.bosch.tdl.util.FileUtils;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.activities.WebViewActivity;
import com.dorravex.bosch.tdl.views.fragments.AllLogsFragment;
import com.dorravex.bosch.tdl.views.fragments.HistoryTabsFragment;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The history jobs from the app's start: a downloaded log is exported, listed, opened as the report
 * page and sent. Robolectric's WebView runs no JavaScript, so the page's calls of the "Android"
 * interface are made the way index.html makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /**
     * The Robolectric application: its resources, its bus and its external files and cache folders
     * are used throughout.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps the roots of the first test; each Robolectric test has other folders. Static state of
     *  the tests before goes too (see AndroidHost). */
    @Before
    public void forgetFileProviderRoots() {
        // Must run before any export or share, so FileProvider builds its roots from this test's
        // folders the first time a URI is asked for.
        AndroidHost.freshProcess();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Robolectric's WebView provider swallows measure and layout; this one sizes like a plain View. */
    @Implements(WebView.class)
    public static class SizedWebView extends ShadowWebView {
        /**
         * The WebView this shadow belongs to; the reflector needs it to call View's own methods on
         * the real object.
         */
        @RealObject
        private WebView real;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The @Direct reflector call runs View.onMeasure itself, skipping WebView's, so the
            // measure specs set the size as they would for a plain View.
            reflector(ViewSize.class, real).onMeasure(widthSpec, heightSpec);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Stores the frame through View.setFrame, so getWidth and getHeight return the
            // laid-out size that the send test waits for.
            return reflector(ViewSize.class, real).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewSize {
        @Direct
        void onMeasure(int widthSpec, int heightSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Test
    public void exportWritesTheLogFolderAndTheHistoryRow() throws Exception {
        // The app's start runs first, as the history jobs in the class comment come from it.
        Robolectric.buildActivity(MainActivity.class).setup();
        Events events = new Events();
        ((BoschApp) app).getBus().register(events);

        // Two records, the second with a violation, which gives has_violation 1 and eventsCount 2.
        Uri row = export(logger("Truck 7", 150, 0), records(regular(T0, false), regular(T0 + 600, true)));

        File folder = logFolder(row);
        // Exactly six files; the CSV is named after the logger.
        assertEquals(new HashSet<>(Arrays.asList("Truck 7.csv", "config.js", "summary.js", "data.js", "email.json", "data_log.json")),
                new HashSet<>(Arrays.asList(folder.list())));
        List<String> csv = Files.readAllLines(new File(folder, "Truck 7.csv").toPath());
        assertEquals(String.join(",", app.getResources().getStringArray(R.array.csv_headers)), csv.get(0));
        // The header plus one line for each of the two records.
        assertEquals(3, csv.size());
        assertTrue(FileUtils.readFile(new File(folder, "config.js")).startsWith("var tdlConfig = {\"measurementTimeInterval\""));
        assertTrue(FileUtils.readFile(new File(folder, "summary.js")).startsWith("var tdlSummary = {\"eventsCount\":2,"));
        assertTrue(FileUtils.readFile(new File(folder, "data.js")).startsWith("var tdlData = [{\"time\":" + T0 + ","));
        assertEquals("Truck 7", new JSONObject(FileUtils.readFile(new File(folder, "email.json"))).getString("deviceName"));

        assertEquals("Truck 7", column(row, "display_name"));
        assertEquals("1", column(row, "has_violation"));
        // A fresh export is marked new and not deleted; opening the report later sets new_yn to 0.
        assertEquals("1", column(row, "new_yn"));
        assertEquals("0", column(row, "delete_yn"));
        // ConnectedActivity learns "analysing" (7), then "done" (2) with the row to open.
        assertEquals(Arrays.asList(7, 2), Arrays.asList(events.seen.get(0).type, events.seen.get(1).type));
        // The "done" event carries the URI of the exported row.
        assertEquals(row, events.seen.get(1).uri);
    }

    @Test
    public void historyTabsListTheLogsNewestFirstAndSwipeDeletesWithUndo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Exported in the order Alpha, Bravo, Charlie; only Bravo has a violation.
        export(logger("Alpha", 130, 0), records(regular(T0, false)));
        Uri bravo = export(logger("Bravo", 150, 0), records(regular(T0, true)));
        Uri charlie = export(logger("Charlie", 130, 0), records(regular(T0, false)));

        openHistory(main);
        RecyclerView all = pageList(main, 0);
        await(() -> rows(all).size() == 3);
        // The newest export is listed first.
        assertEquals(Arrays.asList("Charlie*", "Bravo*", "Alpha*"), rows(all));

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).view.performClick();
        RecyclerView violations = pageList(main, 1);
        await(() -> rows(violations).size() == 1);
        assertEquals(Arrays.asList("Bravo*"), rows(violations));

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).view.performClick();
        // Waits until the all-logs page is showing again before touching its rows.
        await(() -> all.isShown());
        // Alpha's row view is captured before the swipe, so the click below goes to a row that the
        // list is about to rebind.
        View alpha = row(all, "Alpha");
        swipeLeft(all, "Bravo");
        alpha.performClick();   // while the list takes the change in: dropped
        await(() -> rows(all).size() == 2);
        assertEquals(Arrays.asList("Charlie*", "Alpha*"), rows(all));
        TextView snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(R.string.delete_logfile_snackbar), snackbar.getText().toString());
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Undo puts the row back in its place at once, before the history reloads.
        all.measure(View.MeasureSpec.makeMeasureSpec(all.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(all.getHeight(), View.MeasureSpec.EXACTLY));
        all.layout(all.getLeft(), all.getTop(), all.getRight(), all.getBottom());
        assertEquals("Bravo", ((TextView) all.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.history_item_name)).getText().toString());
        await(() -> rows(all).size() == 3);
        assertEquals(Arrays.asList("Charlie*", "Bravo*", "Alpha*"), rows(all));
        // The undone delete left the log folder in place.
        assertTrue(logFolder(bravo).isDirectory());

        // Without undo the row and its folder go once the snackbar has closed.
        File charlieFolder = logFolder(charlie);
        swipeLeft(all, "Charlie");
        // Three seconds let the snackbar close; the row and the folder are removed only then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> !rowExists(charlie));
        assertFalse(charlieFolder.exists());
        assertEquals(Arrays.asList("Bravo*", "Alpha*"), rows(all));

        // Without its only log the violations page is empty; back from the presets, the pages show again.
        swipeLeft(all, "Bravo");
        View noViolations = ((View) violations.getParent()).findViewById(R.id.empty_view);
        await(() -> noViolations.isShown() && rows(violations).isEmpty());
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(2).view.performClick();
        await(() -> main.findViewById(R.id.presetRecyclerView) != null);
        main.onBackPressed();
        // The page list is looked up again because the pages may have been rebuilt after returning
        // from the presets.
        await(() -> rows(pageList(main, 0)).equals(Arrays.asList("Alpha*")));
    }

    @Test
    public void editModeDeletesOrSharesTheSelectedLogs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri alpha = export(logger("Alpha", 130, 0), records(regular(T0, false)));
        export(logger("Bravo", 150, 0), records(regular(T0, true)));
        Uri charlie = export(logger("Charlie", 130, 0), records(regular(T0, false)));
        openHistory(main);
        await(() -> rows(pageList(main, 0)).size() == 3);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_edit).isVisible());
        // Fires the edit action as if it were tapped, which brings up AllLogsFragment under its
        // tag with share and delete actions.
        toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        await(() -> main.getSupportFragmentManager().findFragmentByTag(AllLogsFragment.getFragmentTag()) != null);
        assertEquals(main.getString(R.string.edit_menu_title), toolbar.getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.action_share).isVisible());
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag(AllLogsFragment.getFragmentTag())
                .getView().findViewById(R.id.log_files);
        await(() -> rows(list).size() == 3);
        assertEquals(3, rows(list).stream().filter(r -> r.endsWith("o")).count());
        // Delete stays disabled until at least one row is selected.
        assertFalse(toolbar.getMenu().findItem(R.id.action_delete).isEnabled());

        row(list, "Alpha").performClick();
        row(list, "Charlie").performClick();
        await(() -> toolbar.getMenu().findItem(R.id.action_delete).isEnabled());
        File alphaFolder = logFolder(alpha);
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // The latest dialog is the delete confirmation.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both selected rows disappear from the database and the list, leaving only Bravo.
        await(() -> !rowExists(alpha) && !rowExists(charlie) && rows(list).size() == 1);
        assertFalse(alphaFolder.exists());

        row(list, "Bravo").performClick();
        await(() -> toolbar.getMenu().findItem(R.id.action_share).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Share starts a chooser; the send intent inside it carries the log name in its text and
        // only the selected log's CSV.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Log: Bravo"));
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertTrue(streams.get(0).getPath().endsWith("/Bravo.csv"));

        // Back leaves edit mode: AllLogsFragment is removed, the tab list shows again and the edit
        // action returns.
        main.onBackPressed();
        await(() -> main.getSupportFragmentManager().findFragmentByTag(AllLogsFragment.getFragmentTag()) == null);
        assertTrue(pageList(main, 0).isShown());
        await(() -> toolbar.getMenu().findItem(R.id.action_edit).isVisible());
    }

    @Test
    public void openingALogShowsItsReportPageWithUnitsSubPagesRenameAndDelete() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri row = export(logger("Alpha", 130, 0), records(regular(T0, false)));
        File folder = logFolder(row);
        File page = new File(app.getExternalFilesDir(null), "log_files/index.html");
        // index.html is copied by the app's start at the same time, so the test waits for it
        // before opening a report.
        await(page::exists);
        openHistory(main);
        RecyclerView all = pageList(main, 0);
        await(() -> rows(all).size() == 1);
        row(all, "Alpha").performClick();
        // The intent started by the row click is kept and reused below to reopen the report after
        // the rename.
        Intent open = shadowOf(main).getNextStartedActivity();

        WebViewActivity report = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        assertEquals("Alpha", title(report));
        // Opening a report marks its log as read.
        assertEquals("0", column(row, "new_yn"));
        // The report URL is index.html's file URL with a "#!" route made of the folder name, the
        // page path and a query holding the log name and the temperature unit.
        String base = "file://" + page.getAbsolutePath() + "#!" + folder.getName();
        assertEquals(base + "/overview?logfilename=Alpha&temperatureUnit=C", url(report));
        // A mailto link is intercepted by the page's WebViewClient and becomes an activity start,
        // with the cc address passed as EXTRA_CC.
        shadowOf(webView(report)).getWebViewClient().shouldOverrideUrlLoading(webView(report), "mailto:ops@example.com?cc=qa@example.com");
        assertArrayEquals(new String[]{"qa@example.com"}, shadowOf(report).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_CC));

        // The Fahrenheit menu item reloads the page with unit F and stores the unit, so
        // ThresholdPresetController.getTempUnit returns the Fahrenheit string.
        shadowOf(report).clickMenuItem(R.id.action_farenheit);
        await(() -> url(report).endsWith("F"));
        assertEquals(base + "/overview?logfilename=Alpha&temperatureUnit=F", url(report));
        assertEquals(report.getString(R.string.threshold_temperature_unit_farenheit), ThresholdPresetController.getTempUnit(report));

        // The sub-page title and logfilename come from params.value with its first letter in
        // capitals: "temperature" gives "Temperature".
        js(report).navigate("{\"path\":\"" + folder.getName() + "/sensor/temperature\",\"params\":{\"value\":\"temperature\"},\"query\":{}}");
        await(() -> url(report).contains("/sensor/"));
        assertEquals(base + "/sensor/temperature?logfilename=Temperature&temperatureUnit=F", url(report));
        assertEquals("Temperature", title(report));
        shadowOf(report).clickMenuItem(R.id.action_celcius);          // a unit change on the sub-page
        await(() -> url(report).endsWith("C"));
        // Back from a sub-page returns to the overview inside the same activity instead of
        // finishing it.
        report.onBackPressed();
        await(() -> !url(report).contains("/sensor/"));

        // The name is passed as a JSON string with its quotes. It is stored without them as
        // display_name, and the CSV is renamed to match.
        js(report).setLogfileName("\"Trip north\"");
        // Back from the overview finishes the report.
        report.onBackPressed();
        assertTrue(report.isFinishing());
        assertEquals("Trip north", column(row, "display_name"));
        assertTrue(new File(folder, "Trip north.csv").exists());

        WebViewActivity again = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        // Reopened with the same intent, the report shows the new name read from the row.
        assertEquals("Trip north", title(again));
        // Deleting from the page asks for confirmation first; accepting removes the row and the
        // folder and finishes the activity.
        js(again).delete(folder.getName());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !rowExists(row));
        assertFalse(folder.exists());
        assertTrue(again.isFinishing());
    }

    @Test
    @Config(shadows = SizedWebView.class)
    public void sendReportSharesTheTextTheCsvAndTheScreenshot() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Uri row = export(logger("Alpha", 150, 0), records(regular(T0, false), regular(T0 + 600, true)));
        WebViewActivity report = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("uri", row)).setup().get();
        WebView page = webView(report);
        // Waits for layout, which needs SizedWebView; without a height the screenshot could not be
        // drawn.
        await(() -> page.getHeight() > 0);

        report.findViewById(R.id.send_report).performClick();

        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("ops@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Log: Alpha\n"));
        assertTrue(text, text.contains("Serial number: 2301-0042\n"));
        // The text gives both the logger's threshold range and the measured minimum and maximum
        // with the violation result.
        assertTrue(text, text.contains("Temperature: 0.0 to 28.0 °C\n"));
        assertTrue(text, text.contains("Temperature: min 20.0, max 35.0 °C, violation: Yes\n"));
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments, in order: the summary screenshot first, then the log's CSV.
        assertEquals(2, streams.size());
        // The screenshot is written as summary.png in the external cache and shared through the
        // same FileProvider authority as the CSV.
        File screenshot = new File(app.getExternalCacheDir(), "summary.png");
        assertEquals(FileProvider.getUriForFile(app, "com.bosch_connectivity.tdl.provider.files", screenshot), streams.get(0));
        // In a PNG, bytes 16 to 19 hold the IHDR width as a big-endian int, which is ByteBuffer's
        // default order; it must equal the page's width.
        assertEquals(page.getWidth(), ByteBuffer.wrap(Files.readAllBytes(screenshot.toPath()), 16, 4).getInt()); // PNG IHDR width
        assertEquals(FileProvider.getUriForFile(app, "com.bosch_connectivity.tdl.provider.files",
                new File(logFolder(row), "Alpha.csv")), streams.get(1));
    }

    @Test
    public void reportPageGetsANonLatinLogName() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Uri row = export(logger("\u0141\u00f3d\u017a", 130, 0), records(regular(T0, false)));
        WebViewActivity report = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("uri", row)).setup().get();
        // A name with non-ASCII letters must reach the URL percent-encoded from its UTF-8 bytes,
        // one %XX group per byte.
        assertTrue(url(report), url(report).endsWith("/overview?logfilename=%C5%81%C3%B3d%C5%BA&temperatureUnit=C"));
    }

    /**
     * Main tab 1 opens the history, and the test waits until HistoryTabsFragment is attached.
     */
    private static void openHistory(MainActivity main) throws InterruptedException {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).view.performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag(HistoryTabsFragment.getFragmentTag()) != null);
    }

    /**
     * Takes the given child fragment of the history tabs: page 0 is the all-logs list and page 1
     * the violations list in these tests.
     */
    private static RecyclerView pageList(MainActivity main, int page) {
        HistoryTabsFragment tabs = (HistoryTabsFragment) main.getSupportFragmentManager()
                .findFragmentByTag(HistoryTabsFragment.getFragmentTag());
        Fragment fragment = tabs.getChildFragmentManager().getFragments().get(page);
        return fragment.getView().findViewById(R.id.log_files);
    }

    /**
     * The report's title is read from the toolbar's title view.
     */
    private static String title(WebViewActivity report) {
        return ((TextView) report.findViewById(R.id.toolBarTitle)).getText().toString();
    }
}
