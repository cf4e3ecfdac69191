package com.dorravex.bosch.tdl.scratchdevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.events.DownloadEvent;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.stubs.StandInLogger;
import com.dorravex.bosch.tdl.util.FileUtils;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.views.LoggerList;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchProtocolTest {
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Subscribe public void on(BluetoothEvent e) { events.add("B" + e.type + ":" + e.data + ":" + (e.args == null ? "" : Arrays.toString(e.args))); }
    @Subscribe public void on(DownloadEvent e) { events.add("D" + e.type + ":" + e.count + ":" + e.data); }

    boolean has(String s) { synchronized (events) { for (String e : events) if (e.startsWith(s)) return true; } return false; }

    @Test
    public void protocol() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInLogger logger = StandInLogger.install();
        logger.configured = true;
        logger.records.add(StandInLogger.record(1700000000L, 0x01, 0x10, 0x20, 0x30, 0x40));
        logger.records.add(StandInLogger.record(1700000600L, 0x05, 0x10, 0x20, 0x30, 0x40, 0x50));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((BoschApp) app).getBus().register(this);
        View button = main.get().findViewById(R.id.search_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        StandInLogger.skip(1000);
        LoggerList list = main.get().findViewById(R.id.scan_results);
        StandInLogger.idleUntil(() -> list.getDeviceList().size() == 1);
        list.findViewById(R.id.item_view_container).performClick();
        StandInLogger.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        StandInLogger.idleUntil(() -> logger.notifying(com.dorravex.bosch.tdl.uuid.GattUuids.STATUS));
        FirmwareBleManager m = FirmwareBleManager.getInstance();

        DeviceSettings s = new DeviceSettings();
        s.setCode("1111");
        m.login(s, 17);
        StandInLogger.idleUntil(() -> has("B14:17:[22]"));
        s.setCode("0000");
        m.login(s, 17);
        StandInLogger.idleUntil(() -> has("B14:17:[25]"));
        System.out.println("X login ok " + logger.statuses);

        m.sendCommand(new byte[]{0}, () -> events.add("stopped"));
        StandInLogger.idleUntil(() -> has("stopped"));
        assertFalse(logger.logging);

        m.setDownloadEnabled(false);
        StandInLogger.idleUntil(() -> has("B14:7000:[37]"));
        m.startDownload();
        StandInLogger.idleUntil(() -> has("D4") || has("D3") || has("D6") || has("D7"));
        Thread.sleep(500);
        StandInLogger.idleUntil(() -> true);
        System.out.println("X download " + events);
        assertFalse(has("D3"));

        m.setDownloadEnabled(true);
        StandInLogger.idleUntil(() -> has("B14:7000:[38]"));

        m.setControlValue(1007);
        StandInLogger.idleUntil(() -> has("B10:1007") || has("B11:1007"));
        System.out.println("X clear " + events + " records " + logger.records.size());
        assertTrue(logger.records.isEmpty());

        DeviceSettings pin = new DeviceSettings();
        pin.setCode("0000");
        pin.setLabel("4321");
        m.changePin(pin, 2);
        try { StandInLogger.idleUntil(() -> has("B14:2:[26]")); } catch (AssertionError e) { System.out.println("X pin " + logger.statuses + " " + logger.writes.subList(logger.writes.size() - 6, logger.writes.size()) + " " + events.subList(events.size() - 5, events.size())); throw e; }
        assertEquals("4321", logger.pin);

        DeviceSettings cfg = new DeviceSettings();
        cfg.setTitle("Truck 7");
        cfg.setText("Fragile glass");
        cfg.setLowTemperatureRaw(60);
        cfg.setHighTemperatureRaw(140);
        m.writeConfiguration(cfg);
        StandInLogger.idleUntil(() -> has("B43"));
        StandInLogger.idleUntil(() -> logger.pings == 1);
        assertEquals("Truck 7", logger.title);
        assertEquals("Fragile glass", logger.text);
        assertEquals(60, logger.adv2[0]);

        m.sendCommand(new byte[]{1}, () -> events.add("started"));
        StandInLogger.idleUntil(() -> has("started"));
        assertTrue(logger.logging);
        m.sendCommand(new byte[]{0}, null);

        m.setLoggingEnabled(true);
        StandInLogger.idleUntil(() -> has("B14:7001:[41]"));
        assertTrue(logger.comfort);
        m.setLoggingEnabled(false);
        StandInLogger.idleUntil(() -> has("B14:7001:[40]"));

        m.setFotaMode(true);
        m.startFirmwareUpdate(4);
        long t = System.currentTimeMillis();
        try { StandInLogger.idleUntil(() -> has("B53") || has("B52")); } catch (AssertionError e) { System.out.println("X fotafail " + logger.statuses + " blocks " + logger.writesTo(com.dorravex.bosch.tdl.uuid.GattUuids.FOTA_BLOCK).size() + " ident " + logger.writesTo(com.dorravex.bosch.tdl.uuid.GattUuids.FOTA_IDENTIFY).size() + " n " + logger.notifying(com.dorravex.bosch.tdl.uuid.GattUuids.FOTA_BLOCK) + logger.writes.subList(logger.writes.size() - 5, logger.writes.size())); throw e; }
        System.out.println("X fotatime " + (System.currentTimeMillis() - t));
        System.out.println("X fota " + logger.statuses + " " + (logger.receivedImage == null ? -1 : logger.receivedImage.length));
        assertTrue(Arrays.equals(FileUtils.readFirmwareImage(app), logger.receivedImage));
        StandInLogger.idleUntil(() -> has("B9"));
        System.out.println("X end " + logger.firmware + " " + logger.statuses);
    }
}
