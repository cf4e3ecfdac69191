package com.dorravex.bosch.tdl.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.views.activities.ConnectedActivity;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.views.LoggerList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoggerLinkTest {

    private StandInLogger logger;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        logger = StandInLogger.install();
    }

    private MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return main.get();
    }

    private void tapSearch(MainActivity activity) {
        View button = activity.findViewById(R.id.search_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void scanListsLogger() {
        logger.icon = 2;
        logger.battery = 3;
        logger.logging = true;
        MainActivity activity = start();
        tapSearch(activity);
        LoggerList list = activity.findViewById(R.id.scan_results);
        StandInLogger.idleUntil(() -> list.getDeviceList().size() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("TDL 0001", ((TextView) list.findViewById(R.id.logger_item_name)).getText().toString());
        assertEquals(3, ((ImageView) list.findViewById(R.id.logger_item_battery)).getDrawable().getLevel());
        assertEquals(2, ((ImageView) list.findViewById(R.id.logger_item_icon)).getDrawable().getLevel());
        assertEquals(1, list.getDeviceList().get(0).getConnectionState());
    }

    @Test
    public void connectOpensDashboard() {
        logger.configured = true;
        long t0 = System.currentTimeMillis();
        MainActivity activity = start();
        System.out.println("T start " + (System.currentTimeMillis() - t0) + " abs " + System.currentTimeMillis());
        ((com.dorravex.bosch.tdl.BoschApp) RuntimeEnvironment.getApplication()).getBus().register(new Object() {
            @com.squareup.otto.Subscribe public void on(com.dorravex.bosch.tdl.events.BluetoothEvent e) { System.out.println("T event " + e.type + " " + System.currentTimeMillis()); }
        });
        tapSearch(activity);
        System.out.println("T tapped " + System.currentTimeMillis() + " scanning " + com.dorravex.bosch.tdl.ble.FirmwareBleManager.getInstance().isScanning());
        LoggerList list = activity.findViewById(R.id.scan_results);
        StandInLogger.idleUntil(() -> list.getDeviceList().size() == 1);
        System.out.println("T now " + System.currentTimeMillis());
        System.out.println("T scanned " + (System.currentTimeMillis() - t0));
        list.findViewById(R.id.item_view_container).performClick();
        StandInLogger.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        System.out.println("T opened " + (System.currentTimeMillis() - t0));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConnectedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logger.bonded);
    }
}
