/*
 * Builds the inputs of the history tests and reads back their results. A BleDeviceInfo logger
 * carries fixed advertisement and beacon bytes, in which only the maximum temperature and the tilt
 * count vary. Event records are laid out byte by byte as the logger sends them and then parsed
 * into EventRecord. export runs CsvExportTask on the app's bus and returns the history row uri.
 * logFolder, column and rowExists read that row back. The other helpers drive the main looper
 * while loaders run on real threads, read and swipe rows of a history RecyclerView, and reach the
 * report WebView and its JavaScript object through Robolectric shadows. The usual order is logger
 * and records, then export, then the readers; or launch the UI, await, then rows or swipeLeft.
 */
package com.dorravex.bosch.tdl.history;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.events.DownloadEvent;
import com.dorravex.bosch.tdl.export.CsvExportTask;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.model.EventRecord;
import com.dorravex.bosch.tdl.provider.HistoryContract;
import com.dorravex.bosch.tdl.views.activities.WebViewActivity;
import com.dorravex.bosch.tdl.webview.WebViewJsInterface;
import com.squareup.otto.Subscribe;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Loggers and event records for the history tests, in the byte form the logger sends them, and
 * the export the way FirmwareBleManager runs it after a download.
 */
final class LogFixtures {

    /** 2024-03-05 10:00:00 UTC in seconds, the clock of the logger. */
    static final int T0 = 1709632800;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private LogFixtures() {
    }

    /**
     * A logger with the thresholds 0..28 °C, 20..80 %, shock 2.0, tilt 30. The beacon reports the
     * recorded minimum 20 °C and maximum (raw half degrees from -40 °C), the tilt count and the period.
     */
    static BleDeviceInfo logger(String name, int tempMaxRaw, int tiltCount) {
        // Every logger gets the same address, so tests tell loggers apart by name only.
        BleDeviceInfo device = BleDeviceInfo.create("C0:FF:EE:00:00:01");
        device.setName(name);
        device.setModel("ops@example.com".getBytes());
        device.setSerial("2301-0042".getBytes());
        device.setHexPayload(new byte[]{0x01, 0x02});
        device.setAdvertisementBytes(new byte[]{10, 0, 80, (byte) 136, 20, 80, 0, 0, 0, 0, 20, 0, 30});
        // Apart from the bytes set below, the beacon stays zero.
        byte[] beacon = new byte[28];
        beacon[0] = 0x0F;
        beacon[3] = (byte) 120;            // min 20.0 °C
        beacon[4] = (byte) tempMaxRaw;     // max
        beacon[5] = 40;
        beacon[6] = 60;
        beacon[12] = (byte) tiltCount;
        beacon[13] = 45;
        // Start and end times are stored as 4-byte little-endian ints at offsets 20 and 24, 7200 s
        // (two hours) apart.
        putInt(beacon, 20, T0);
        putInt(beacon, 24, T0 + 7200);
        device.setBeaconBytes(beacon);
        return device;
    }

    /**
     * Writes v little-endian: for v = 0x01020304 at 0, b[0..3] become 0x04, 0x03, 0x02, 0x01. The
     * byte cast keeps the low 8 bits of each shifted value.
     */
    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    /** Regular measurement: battery 3.0 V, humidity 50 %, temperature 25.0 or 35.0 °C. */
    static byte[] regular(int time, boolean hot) {
        // Only the last byte differs between the two temperatures, and every other value is fixed.
        return record(time, 3, 0, 1, 146, hot ? 88 : 8);
    }

    /** Shock: energy 160, 1.6 g. */
    static byte[] shock(int time) {
        return record(time, 1 << 2, 10, 0, 25, 0, 0);
    }

    /** Tilt from (1,-2,3) to (4,5,-6): angle 45, quality 7. */
    static byte[] tilt(int time) {
        return record(time, 2 << 2, 1, 0x82, 3, 4, 5, 0x86, 45, 7);
    }

    /** Status: code 3 of firmware 1.2 (or the firmware version record when major is 0xFF). */
    static byte[] status(int time, int major) {
        return record(time, 4 << 2, 3, 0x10, 2, major);
    }

    /**
     * Lays out a 4-byte little-endian time and then one byte per value, so the length is 4 plus
     * the number of values. Values above 0x7F wrap to negative bytes, for example 0x82 becomes
     * -126, which still keeps the same bit pattern.
     */
    private static byte[] record(int time, int... values) {
        byte[] out = new byte[4 + values.length];
        putInt(out, 0, time);
        for (int i = 0; i < values.length; i++) out[4 + i] = (byte) values[i];
        return out;
    }

    /** The records as EventRecord.parse turns the logger's download (4 header bytes first) into. */
    static EventRecord[] records(byte[]... parts) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Four zero bytes stand in the place of the download header that EventRecord.parse expects
        // first, and the parts follow in the order given.
        raw.write(new byte[4]);
        for (byte[] p : parts) raw.write(p);
        List<EventRecord> list = EventRecord.parse(raw.toByteArray(), true);
        return list.toArray(new EventRecord[0]);
    }

    /** Runs the export as FirmwareBleManager does and returns the history row's uri. */
    static Uri export(BleDeviceInfo device, EventRecord... records) throws Exception {
        BoschApp app = (BoschApp) RuntimeEnvironment.getApplication();
        // The task is built like the app's own, with the application, its bus and the device.
        CsvExportTask task = new CsvExportTask(app, app.getBus(), device);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, records);
        // get() blocks until the background work returns the row uri. The idle afterwards runs
        // what the task posted to the main thread, such as bus events, before the test looks at
        // them.
        Uri uri = task.get();
        ShadowLooper.idleMainLooper();
        Thread.sleep(2); // folders are named by the millisecond clock
        return uri;
    }

    /**
     * Resolves the row's folder_name under the app's external files dir in log_files. The row must
     * exist, because the cursor is read without checking moveToFirst.
     */
    static File logFolder(Uri row) {
        Application app = RuntimeEnvironment.getApplication();
        try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
            c.moveToFirst();
            return new File(app.getExternalFilesDir(null), "log_files/" + c.getString(c.getColumnIndex("folder_name")));
        }
    }

    /**
     * The same data uri that the provider test inserts into.
     */
    static Uri dataUri() {
        return HistoryContract.CONTENT_URI.buildUpon().appendPath("data").build();
    }

    /** Lets the main looper run (frames included) until the condition holds; loaders run on real threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only after a failed poll, so a condition that already holds
        // returns at once.
        long end = System.currentTimeMillis() + 30000;   // a busy machine is slow
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met");
            // Advancing the main looper by 10 ms runs delayed tasks and frame callbacks, while the
            // real sleep that follows lets background loader threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // One more step after success lets work posted at the same moment, such as a layout pass,
        // finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The log names a list shows, top down; "*" marks the new badge, "o" the radio button of edit mode. */
    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Only children attached to the list are visited, that is the rows laid out on screen, and
        // children without a name view are skipped. A new row in edit mode reads as "Log 1*o".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.history_item_name);
            if (name != null) {
                out.add(name.getText() + (row.findViewById(R.id.history_item_new).getVisibility() == View.VISIBLE ? "*" : "")
                        + (row.findViewById(R.id.history_item_radio_btn).getVisibility() == View.VISIBLE ? "o" : ""));
            }
        }
        return out;
    }

    static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.history_item_name);
            if (text != null && text.getText().toString().equals(name)) return list.getChildAt(i);
        }
        // The failure message lists the visible rows through rows(), so a wrong name shows what
        // was on screen.
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    /** A finger drags the row to the left edge. */
    static void swipeLeft(RecyclerView list, String name) {
        View row = row(list, name);
        // The swipe starts 10 px inside the right edge at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each step x/10 further left. With a width of 1000, x is 990 and
        // the moves go 891, 792 and so on down to 0 at the tenth, then the finger lifts at 0 at
        // t+110.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
    }

    static boolean rowExists(Uri row) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(row, null, null, null, null)) {
            // Row uris also reach soft-deleted rows, so false means the row itself is gone.
            return c.moveToFirst();
        }
    }

    static WebView webView(WebViewActivity report) {
        // The last fragment is taken as the shown page, since the report test counts one fragment
        // per accepted navigation.
        List<Fragment> shown = report.getSupportFragmentManager().getFragments();
        return shown.get(shown.size() - 1).getView().findViewById(R.id.webView);
    }

    static String url(WebViewActivity report) {
        // The url last loaded into the WebView, as its Robolectric shadow recorded it.
        return shadowOf(webView(report)).getLastLoadedUrl();
    }

    /** The report page's "Android" JavaScript interface. */
    static WebViewJsInterface js(WebViewActivity report) {
        return (WebViewJsInterface) shadowOf(webView(report)).getJavascriptInterface("Android");
    }

    /** Records the download events the app bus carries, as ConnectedActivity receives them. */
    public static class Events {
        /**
         * Filled in the order Otto delivers the events, once an instance is registered on the app
         * bus.
         */
        final List<DownloadEvent> seen = new ArrayList<>();

        @Subscribe
        public void on(DownloadEvent event) {
            seen.add(event);
        }
    }

    /**
     * Reads one column of the row as text. The row must exist.
     */
    static String column(Uri row, String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(row, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(name));
        }
    }
}
