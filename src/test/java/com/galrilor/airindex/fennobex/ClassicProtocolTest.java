package com.galrilor.airindex.fennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.bluetooth.PurifierProtocol;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The frames of the classic (RFCOMM) purifiers, as BluetoothPurifier and FennoBexManager use them. */
public class ClassicProtocolTest {

    private static JSONArray frame(int code, int... payload) throws Exception {
        JSONArray frame = new JSONArray().put(0x58).put(code);
        int sum = code;
        for (int b : payload) {
            frame.put(b);
            sum ^= b;
        }
        return frame.put(sum).put(0x0D);
    }

    @Test
    public void scheduleIsSentAsBcdWithTheWeekdayBits() throws Exception {
        JSONObject schedule = new JSONObject()
                .put("mode", "2").put("weekDay", "0000101").put("hour", "7").put("minute", "30").put("duration", "30");
        JSONArray sent = new PurifierProtocol().buildCommand("setSchedule", schedule, res -> { });
        assertEquals(frame(19, 0x02, 0b1010, 0x07, 0x30, 30).toString(), sent.toString());
    }

    @Test
    public void repliesAreMatchedToTheirCommandOrReadAsUpdates() throws Exception {
        PurifierProtocol protocol = new PurifierProtocol();
        protocol.buildCommand("getAQI", null, res -> { });
        // colour in the low nibble of byte 3, AQI bits 8..11 in its high nibble and the rest in byte 6
        JSONObject aqi = protocol.handleResponse(frame(6, 0, 0x12, 0, 0, 44));
        assertEquals("getAQI", aqi.getString("funcName"));
        assertEquals(300, aqi.getJSONObject("data").getInt("aqi"));
        assertEquals(2, aqi.getJSONObject("data").getInt("color"));

        // nothing pending for code 7: the device reports its filter on its own
        JSONObject filter = protocol.handleResponse(frame(7, 0x01, 0x2C, 0, 80, 0));
        assertEquals("filterUpdate", filter.getString("funcName"));
        assertEquals(300, filter.getJSONObject("data").getInt("filterUsageHour"));

        JSONArray corrupted = frame(6, 0, 0x12, 0, 0, 44);
        corrupted.put(7, 0);
        assertNull(protocol.handleResponse(corrupted));
    }
}
