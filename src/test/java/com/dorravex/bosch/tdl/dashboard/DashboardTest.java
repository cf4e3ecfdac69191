package com.dorravex.bosch.tdl.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ImageView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.views.activities.ConnectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Date;

/** The dashboard of a connected, configured logger, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class DashboardTest {

    private StandInLogger logger;

    @Before
    public void setUp() {
        logger = StandInLogger.install();
        logger.configured = true;
    }

    private static int state(ConnectedActivity activity, int sensor) {
        return ((ImageView) activity.findViewById(sensor).findViewById(R.id.sensor_state)).getDrawable().getLevel();
    }

    @Test
    public void dashboardShowsLoggerAndBackDisconnects() {
        logger.logging = true;
        logger.battery = 4;
        logger.serial = "2300000042";
        logger.text = "Cold chain";
        logger.loggingStart = 1700000000L;
        logger.adv2 = new byte[]{84, 96, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}; // 2..8 °C
        logger.adv3 = new byte[]{0, 1, 20, 2, (byte) 0xFF};                                   // shock 2 g
        logger.summary[0] = 0x0F;
        logger.summary[3] = 80;                                                                // 0 °C measured
        logger.summary[4] = 90;
        long t0 = System.currentTimeMillis();
        ActivityController<ConnectedActivity> dash = Dash.dashboard();
        System.out.println("T dash " + (System.currentTimeMillis() - t0));
        ConnectedActivity activity = dash.get();

        AlertDialog battery = Dash.dialog();
        assertEquals(activity.getString(R.string.battery_alert_title), ShadowDialog.getLatestDialog() == battery
                ? org.robolectric.Shadows.shadowOf(battery).getTitle().toString() : "");
        battery.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("TDL 0001", activity.getTitle().toString());
        assertEquals("Logging", activity.getSupportActionBar().getSubtitle().toString());
        assertEquals("Model: Cold chain", Dash.text(activity, R.id.device_model));
        assertEquals("Firmware: 1.4.0", Dash.text(activity, R.id.device_firmware));
        assertEquals("Battery: 50%", Dash.text(activity, R.id.device_battery));
        assertEquals("Produced: 2023", Dash.text(activity, R.id.device_manufactured));
        assertEquals(2, state(activity, R.id.sensor_temperature));
        assertEquals(0, state(activity, R.id.sensor_humidity));
        assertEquals(0, state(activity, R.id.sensor_tilt));
        assertEquals(1, state(activity, R.id.sensor_shock));
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(1700000000000L)),
                Dash.text(activity, R.id.from_date));

        System.out.println("T checked " + (System.currentTimeMillis() - t0));
        activity.onBackPressed();
        Dash.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(FirmwareBleManager.getInstance().getDevice());
        assertFalse(logger.isLinked());
        System.out.println("T end " + (System.currentTimeMillis() - t0));
    }
}
