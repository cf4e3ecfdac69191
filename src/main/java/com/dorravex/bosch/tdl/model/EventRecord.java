/*
 * Splits a raw log payload into timestamped events. parse turns the bytes into unsigned values and
 * can drop a four-value header. It then reads a timestamp and a type from the front of the list
 * and hands the list to the matching reader, so each event holds at most one reading.
 */
package com.dorravex.bosch.tdl.model;

import com.dorravex.bosch.tdl.util.ByteUtils;
import com.dorravex.bosch.tdl.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class EventRecord {

    private static final String TAG = "o";

    public Date timestamp;

    public SensorReading measurement;
    public ScaledReading shockEvent;
    public TiltReading tiltEvent;
    public EventType type;
    public FirmwareVersion statusEvent;

    private EventRecord(Date timestamp) {
        this.timestamp = timestamp;
    }

    public static List<EventRecord> parse(byte[] payload, boolean removeHeader) throws ParseException {
        // Returns null, not an empty list, for missing or empty input.
        if (payload == null || payload.length == 0) return null;

        List<EventRecord> result = new ArrayList<>();

        List<Integer> data = new LinkedList<>();

        for (byte byt : payload) {
            // Masking makes each byte unsigned, e.g. byte -1 becomes 255.
            data.add(byt & 0xff);
        }
        if (removeHeader) {
            for (int i = 0; i < 4; i++) {
                data.remove(0);
            }
        }

        // Nothing in this loop removes entries itself, so it advances only as the readers below
        // consume the head of data; fewer than five values left ends parsing.
        while (data.size() >= 5) {
            long timestamp = ByteUtils.readTimestamp(data);
            EventRecord event = new EventRecord(new Date(timestamp));

            // The type is the top six bits of the next value, e.g. 13 >> 2 = 3.
            event.type = EventType.fromValue(data.get(0) >> 2);

            if (event.type == null) throw new ParseException();
            // A zero timestamp stops parsing for any type but status, and the events already read
            // are still returned.
            if (timestamp == 0 && event.type != EventType.StatusEvent) {
                LogUtils.logDebug(TAG, "Time stamp zero for non-status event. Terminating parsing.");
                break;
            }

            switch (event.type) {
                case RegularMeasurement:
                    event.measurement = SensorReading.parse(data); break;
                case ShockEvent:
                    event.shockEvent = ScaledReading.parse(data); break;
                case TiltEvent:
                    event.tiltEvent = TiltReading.parse(data); break;
                case LightEvent:
                    RecordHeader.parse(data); break;
                case StatusEvent:
                    event.statusEvent = FirmwareVersion.parse(data); break;
            }
            result.add(event);
        }
        return result;
    }

    static class ParseException extends Exception {}
}
