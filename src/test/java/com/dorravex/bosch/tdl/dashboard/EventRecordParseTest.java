/*
 * Checks EventRecord.parse on a hand-built downloaded log. The leading header bytes are skipped,
 * records of each type are cut to their own length and decoded into typed fields, and parsing ends
 * at the first regular measurement whose time is zero, even though more bytes follow it. A second
 * test checks two cases: an empty log yields null, and a type byte that names no record type must
 * raise an exception whose simple class name is ParseException.
 */
package com.dorravex.bosch.tdl.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dorravex.bosch.tdl.model.EventRecord;
import com.dorravex.bosch.tdl.model.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The downloaded log's records: header skipped, each type takes its own length, zero time ends. */
@RunWith(RobolectricTestRunner.class)
public class EventRecordParseTest {

    /**
     * Writes bytes as int literals so values above 0x7F can be given unsigned; the (byte) cast
     * keeps the low eight bits, so 0x80 becomes -128.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void recordsOfEveryTypeAreSplitAndDecoded() throws Exception {
        byte[] log = bytes(0xAA, 0xBB, 0xCC, 0xDD,                                    // header
                0x00, 0x10, 0x5E, 0x5F, 0x01, 0x80, 0x28, 0x78, 0x7C,                  // regular, 1600000000 s
                0x0A, 0x10, 0x5E, 0x5F, 0x04, 0x34, 0x12, 0x05, 0x00, 0x00,            // shock 0x1234
                0x14, 0x10, 0x5E, 0x5F, 0x08, 0x01, 0x02, 0x83, 0x04, 0x05, 0x06, 45, 90, // tilt
                0x1E, 0x10, 0x5E, 0x5F, 0x0E, 1, 2, 3, 4, 5, 6, 7, 8, 9,              // light
                0x00, 0x00, 0x00, 0x00, 0x10, 0x07, 0x23, 0x04, 0x01,                  // status, time 0 allowed
                0x00, 0x00, 0x00, 0x00, 0x00, 0x11, 0x22, 0x33, 0x44,                  // regular at time 0: end
                0x0A, 0x10, 0x5E, 0x5F, 0x04, 0x34, 0x12, 0x05, 0x00, 0x00);           // never reached
        List<EventRecord> records = EventRecord.parse(log, true);

        // Five records, not seven. The status record at time zero is kept, the regular record at
        // time zero ends the log, and the shock record after it is never read.
        assertEquals(5, records.size());
        EventRecord regular = records.get(0);
        assertEquals(EventType.RegularMeasurement, regular.type);
        // The three asserted times, 1600000000, 1600000010 and 1600000030, show that each record
        // carries its own time.
        assertEquals(1600000000L, regular.timestamp.getTime());
        assertEquals(1.5f, regular.measurement.batteryVoltage, 0f);
        assertEquals(10, regular.measurement.pressure);
        assertEquals(15, regular.measurement.humidity);
        assertEquals(-24.5f, regular.measurement.temperature, 0f);

        assertEquals(EventType.ShockEvent, records.get(1).type);
        assertEquals(1600000010L, records.get(1).timestamp.getTime());
        // The energy is expected as sixteen times the 0x1234 carried in the record: 4660 * 16 =
        // 74560.
        assertEquals(0x1234 * 16, records.get(1).shockEvent.energy);

        EventRecord tilt = records.get(2);
        assertEquals(EventType.TiltEvent, tilt.type);
        // A negative third value before the tilt shows that the axis values are read as signed.
        assertEquals(-3, tilt.tiltEvent.getBefore().third);
        assertEquals(6, tilt.tiltEvent.getAfter().third);
        assertEquals(45, tilt.tiltEvent.getTiltAngle());
        assertEquals(90, tilt.tiltEvent.getQuality());

        assertEquals(EventType.LightEvent, records.get(3).type);
        assertEquals(1600000030L, records.get(3).timestamp.getTime());

        EventRecord status = records.get(4);
        assertEquals(EventType.StatusEvent, status.type);
        assertEquals(1, status.statusEvent.major);
        assertEquals(4, status.statusEvent.minor);
        assertEquals(2, status.statusEvent.patch);
        assertEquals(0x307, status.statusEvent.build);
    }

    @Test
    public void emptyLogGivesNullAndUnknownTypeFails() {
        try {
            // An empty array gives null, not an empty list.
            assertNull(EventRecord.parse(new byte[0], true));
            EventRecord.parse(bytes(0, 0, 0, 0, 0x01, 0x00, 0x00, 0x00, 0x14, 0, 0, 0, 0), true);
            // fail() throws an AssertionError, which is an Error and not an Exception, so it
            // escapes the catch and fails the test whenever parse returns normally.
            fail("type 5 is no record type");
        } catch (Exception e) {
            // The exception is compared by simple name only, so a class named ParseException from
            // any package passes.
            assertEquals("ParseException", e.getClass().getSimpleName());
        }
    }
}
