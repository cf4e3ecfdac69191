/*
 * Checks what an export writes for one downloaded log. The LogFixtures helpers build the logger
 * and records, run the export, and look up the row's folder and columns. The CSV must have a
 * header line from csv_headers and then one line per record, with cells chosen by record type and
 * a violation cell. data.js, summary.js and config.js are JavaScript assignments whose JSON is cut
 * out by script and compared exactly; email.json carries violation and isSet flags, and
 * data_log.json the raw tilt values. Unset thresholds flag nothing, and an export without a
 * download writes no folder and posts an event.
 */
package com.dorravex.bosch.tdl.history;

import static com.dorravex.bosch.tdl.history.LogFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.model.EventRecord;
import com.dorravex.bosch.tdl.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/** The rules of the export: CSV lines and values, report data, summary and violations. */
@RunWith(RobolectricTestRunner.class)
public class ExportRulesTest {

    /**
     * The expected CSV lines are built from this application's csv_headers and csv_time_format
     * resources, so they follow the app's strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void csvHasOneLinePerRecordWithTheCellsOfItsTypeAndItsViolation() throws Exception {
        // Seven records cover every CSV line shape: two kinds of status record, regular records
        // with and without a violation, a shock and a tilt.
        EventRecord[] records = records(status(T0, 1), regular(T0 + 60, false), regular(T0 + 120, true),
                shock(T0 + 130), tilt(T0 + 140), status(T0 + 150, 0xFF), regular(T0 + 180, false));
        // Export replaces ':' and '/' in the logger name with '_', in both the display name and
        // the file name: "Truck: 7/A" becomes "Truck_ 7_A".
        Uri row = export(logger("Truck: 7/A", 150, 1), records);

        File folder = logFolder(row);
        assertEquals("Truck_ 7_A", column(row, "display_name"));
        List<String> csv = Files.readAllLines(new File(folder, "Truck_ 7_A.csv").toPath());
        // The eighth cell is the violation cell: "-" for status records and "yes" or "no" for the
        // others. The two status lines differ, one with a status code and its text, the other,
        // made with 0xFF, with "-" and a firmware text instead.
        assertEquals(Arrays.asList(
                String.join(",", app.getResources().getStringArray(R.array.csv_headers)),
                time(T0) + ",Status event,,,,,,-,3,Status code 3,1,2,1",
                time(T0 + 60) + ",Regular measurement,50,25.0,,,,no,,,,,",
                time(T0 + 120) + ",Regular measurement,50,35.0,,,,yes,,,,,",
                time(T0 + 130) + ",Shock event,,,1.6,160,,yes,,,,,",
                time(T0 + 140) + ",Tilt event,,,,,45,yes,,,,,",
                time(T0 + 150) + ",Status event,,,,,,-,-,Firmware: v2.16.3,255,2,1",
                time(T0 + 180) + ",Regular measurement,50,25.0,,,,no,,,,,"), csv);

        // data.js holds one object per record in record order, so index 2 is the regular record at
        // T0 + 120.
        JSONArray data = new JSONArray(script(folder, "data.js", "var tdlData = "));
        assertEquals(records.length, data.length());
        // The whole-string compare pins key order and number form: whole values are written
        // without a fraction, and a regular record has no shock or tilt keys.
        assertEquals("{\"time\":" + (T0 + 120) + ",\"eventType\":\"Regular measurement\",\"batteryVoltage\":3,"
                + "\"pressure\":0,\"humidity\":50,\"temperature\":35}", data.getJSONObject(2).toString());
        assertEquals(1.6, data.getJSONObject(3).getDouble("shock"), 1e-6);
        assertEquals(45, data.getJSONObject(4).getInt("tilt"));
        // data_log.json keeps the signed tilt axes from before the event under
        // uploadPayload.tdlRecordings; index 4 is the tilt record.
        JSONObject tilt = new JSONObject(FileUtils.readFile(new File(folder, "data_log.json")))
                .getJSONObject("uploadPayload").getJSONArray("tdlRecordings").getJSONObject(4).getJSONObject("tiltEvent");
        assertEquals(Arrays.asList(1, -2, 3), Arrays.asList(tilt.getInt("tiltXBefore"), tilt.getInt("tiltYBefore"), tilt.getInt("tiltZBefore")));

        // Thresholds not set (255) flag nothing, however far the values go.
        BleDeviceInfo unset = logger("Free", 150, 0);
        // Set after logger() has run, so these bytes replace whatever advertisement that helper
        // gave and leave the thresholds unset.
        unset.setAdvertisementBytes(new byte[]{10, 0, -1, -1, -1, -1, 0, 0, 0, 0, -1, 0, -1});
        List<String> free = Files.readAllLines(new File(logFolder(export(unset, records(regular(T0, true), shock(T0 + 1), tilt(T0 + 2)))), "Free.csv").toPath());
        // The split limit of -1 keeps trailing empty cells, so index 7 is the violation cell even
        // on lines that end in commas.
        assertEquals(Arrays.asList("no", "no", "no"), Arrays.asList(free.get(1).split(",", -1)[7], free.get(2).split(",", -1)[7], free.get(3).split(",", -1)[7]));
    }

    @Test
    public void summaryConfigAndEmailCarryTheThresholdsAndTheirViolations() throws Exception {
        Uri hotRow = export(logger("Hot", 150, 1), records(regular(T0, true)));
        File hot = logFolder(hotRow);
        // Measurements come in a fixed order, and tilt and shock carry only a max. toDate is T0 +
        // 7200 even though the only record is at T0.
        assertEquals("{\"eventsCount\":1,\"measurements\":["
                + "{\"max\":35.0,\"min\":20.0,\"name\":\"temperature\",\"violation\":{\"max\":true,\"min\":false}},"
                + "{\"max\":60.0,\"min\":40.0,\"name\":\"humidity\",\"violation\":{\"max\":false,\"min\":false}},"
                + "{\"max\":45.0,\"name\":\"tilt\",\"violation\":{\"max\":true}},"
                + "{\"max\":0.0,\"name\":\"shock\",\"violation\":{\"max\":false}}],"
                + "\"sinceDate\":" + T0 + ",\"toDate\":" + (T0 + 7200) + "}", script(hot, "summary.js", "var tdlSummary = "));
        JSONObject config = new JSONObject(script(hot, "config.js", "var tdlConfig = "));
        // The record's temperature of 35 lies above the upper threshold of 28, which is what makes
        // the temperature violation in summary and email true.
        assertEquals("{\"minimumValue\":-25,\"maximumValue\":80,\"lowerValue\":0,\"upperValue\":28,\"isSet\":1}",
                config.getJSONObject("temperature").toString());
        assertEquals("{\"minimumValue\":0,\"maximumValue\":180,\"currentValue\":30,\"isSet\":1}", config.getJSONObject("tilt").toString());
        JSONObject email = new JSONObject(FileUtils.readFile(new File(hot, "email.json")));
        assertTrue(email.getBoolean("temperatureViolation") && email.getBoolean("tiltViolation"));
        assertFalse(email.getBoolean("humidityViolation") || email.getBoolean("shockViolation"));
        // The email's sinceDate is in milliseconds while the summary's is in seconds. The cast to
        // long comes before the multiply so that an int T0 cannot overflow.
        assertEquals((long) T0 * 1000, email.getLong("sinceDate"));

        Uri cool = export(logger("Cool", 130, 0), records(regular(T0, false)));
        // has_violation is read back as the text "1" or "0".
        assertEquals("1", column(hotRow, "has_violation"));
        assertEquals("0", column(cool, "has_violation"));

        // Unset thresholds are written as the ends of their ranges with isSet 0.
        BleDeviceInfo unset = logger("Free", 150, 0);
        unset.setAdvertisementBytes(new byte[]{10, 0, -1, -1, -1, -1, 0, 0, 0, 0, -1, 0, -1});
        Uri free = export(unset, records(regular(T0, true)));
        config = new JSONObject(script(logFolder(free), "config.js", "var tdlConfig = "));
        // Unset thresholds take the ends of the range, -25 and 80, as lower and upper values, so
        // nothing can fall outside them.
        assertEquals("{\"minimumValue\":-25,\"maximumValue\":80,\"lowerValue\":-25,\"upperValue\":80,\"isSet\":0}",
                config.getJSONObject("temperature").toString());
        assertEquals("{\"minimumValue\":0,\"maximumValue\":100,\"lowerValue\":0,\"upperValue\":100,\"isSet\":0}",
                config.getJSONObject("humidity").toString());
        assertEquals(14, config.getJSONObject("shock").getInt("currentValue"));
        assertEquals(180, config.getJSONObject("tilt").getInt("currentValue"));
        // Without thresholds, even the record that violated for "Hot" leaves the row without a
        // violation.
        assertEquals("0", column(free, "has_violation"));
        assertFalse(new JSONObject(FileUtils.readFile(new File(logFolder(free), "email.json"))).getBoolean("temperatureIsSet"));
    }

    @Test
    public void noRecordsGiveAHeaderOnlyLogAndAMissingDownloadGivesNone() throws Exception {
        // No records after the logger, so the varargs array is empty.
        Uri empty = export(logger("Empty", 130, 0));
        File folder = logFolder(empty);
        // Only the header line is written.
        assertEquals(1, Files.readAllLines(new File(folder, "Empty.csv").toPath()).size());
        assertEquals("[]", script(folder, "data.js", "var tdlData = "));
        assertTrue(script(folder, "summary.js", "var tdlSummary = ").startsWith("{\"eventsCount\":0,"));

        // export folders only: the app's start copies its report page (index.html) there at the same time
        File[] before = new File(app.getExternalFilesDir(null), "log_files").listFiles(File::isDirectory);
        Events events = new Events();
        ((BoschApp) app).getBus().register(events);
        // The cast passes a null array through the varargs, not an array holding one null record.
        assertNull(export(logger("None", 130, 0), (EventRecord[]) null));
        // The failed export is reported on the bus as an event of type 3 and returns no row.
        assertEquals(3, events.seen.get(0).type);
        // No new export folder was made.
        assertEquals(before.length, new File(app.getExternalFilesDir(null), "log_files").listFiles(File::isDirectory).length);
    }

    private String time(long seconds) {
        // The seconds are turned into milliseconds for SimpleDateFormat and formatted with the
        // app's own csv_time_format pattern in the default time zone.
        return new SimpleDateFormat(app.getString(R.string.csv_time_format)).format(seconds * 1000);
    }

    /** The JSON of a report data file: "var name = {json};". */
    private static String script(File folder, String file, String prefix) throws Exception {
        // Trimming first drops a trailing newline, so the ';' check sees the last real character.
        String text = FileUtils.readFile(new File(folder, file)).trim();
        // The whole text is passed as the assertion message, so a wrong prefix or ending shows
        // what was written.
        assertTrue(text, text.startsWith(prefix) && text.endsWith(";"));
        // Drops the prefix and the final ';': "var tdlData = [];" gives "[]".
        return text.substring(prefix.length(), text.length() - 1);
    }
}
