package fennobex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Plain stand-in for a FennoBex car purifier (a device, not rebuilt). It answers the frames the
 * app's Bluetooth LE link writes to it ([0x58, code, five payload bytes, XOR checksum, 0x0D]) with
 * reply frames of the same layout, and keeps its state: power, fan speed, level code, PM2.5, PM1
 * and PM10, filter hours, model and firmware, clock, and the schedule the app sets. The data a run
 * hands it: {"name", "address", "model", "submodel", "firmware", "pm25", "pm1", "pm10", "level",
 * "speed", "filterHours"}. Commands it does not know get no answer, as on the device.
 */
public class StandInFennoBex {
    private final String name;
    private final String address;
    private final int model;
    private final int submodel;
    private final int firmware;

    private int power = 1;
    private int speed;
    private int level;
    private int pm25;
    private int pm1;
    private int pm10;
    private int filterHours;
    /** The clock as the app last set it: year, month, day, day of week, hour, minute, second. */
    private final int[] clock = new int[7];
    /** Schedule: status (2 on, 0 off), weekday bits (Monday bit 1 .. Sunday bit 7), hour, minute, run time. */
    private int scheduleStatus;
    private int scheduleDays;
    private int scheduleHour;
    private int scheduleMinute;
    private int scheduleMinutes;

    public StandInFennoBex(JSONObject data) {
        name = data.optString("name", "FennoBex");
        address = data.optString("address", "00:11:22:33:44:55");
        model = data.optInt("model", 6);
        submodel = data.optInt("submodel", 1);
        firmware = data.optInt("firmware", 0x108);
        pm25 = data.optInt("pm25");
        pm1 = data.optInt("pm1");
        pm10 = data.optInt("pm10");
        level = data.optInt("level");
        speed = data.optInt("speed", 5);
        filterHours = data.optInt("filterHours");
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public synchronized int getSpeed() {
        return speed;
    }

    public synchronized int getScheduleStatus() {
        return scheduleStatus;
    }

    /** The schedule's weekdays as the device keeps them: one bit a day, Monday bit 1 to Sunday bit 7. */
    public synchronized int getScheduleDays() {
        return scheduleDays;
    }

    public synchronized int getScheduleHour() {
        return scheduleHour;
    }

    public synchronized int getScheduleMinute() {
        return scheduleMinute;
    }

    public synchronized int getScheduleMinutes() {
        return scheduleMinutes;
    }

    /** The clock as the app last set it: year, month, day, day of week (Monday 1), hour, minute, second. */
    public synchronized int[] getClock() {
        return clock.clone();
    }

    /** The air in the car changes: what the sensors read from now on. */
    public synchronized void setReadings(int pm25, int pm1, int pm10, int level) {
        this.pm25 = pm25;
        this.pm1 = pm1;
        this.pm10 = pm10;
        this.level = level;
    }

    /**
     * Takes the bytes of one write and returns the frames the device sends back (none for a frame
     * that is malformed or a command it does not know).
     */
    public synchronized List<byte[]> receive(byte[] frame) {
        List<byte[]> replies = new ArrayList<>();
        if (frame.length < 9 || (frame[0] & 0xff) != 0x58 || (frame[frame.length - 1] & 0xff) != 0x0D) {
            return replies;
        }
        int[] p = new int[frame.length];
        for (int i = 0; i < frame.length; i++) p[i] = frame[i] & 0xff;
        int sum = p[1];
        for (int i = 2; i < p.length - 2; i++) sum ^= p[i];
        if (sum != p[p.length - 2]) return replies;

        int[] reply = answer(p[1], p);
        if (reply != null) replies.add(frame(p[1], reply));
        return replies;
    }

    private int[] answer(int code, int[] p) {
        switch (code) {
            case 5: // setSpeed
                speed = p[2];
                power = speed == 0 ? 0 : 1;
                return new int[]{speed, 0, 0, 0, 0};
            case 6: // getStatus
                return new int[]{power, speed, level, pm25 >> 8, pm25 & 0xff};
            case 7: // getDeviceInfo: filter hours, then the ionizer
                return new int[]{filterHours >> 8, filterHours & 0xff, 0, power, 0};
            case 8: // getVersionInfo
                return new int[]{model, submodel, 0, firmware >> 8, firmware & 0xff};
            case 38: // getPM
                return new int[]{pm1 >> 8, pm1 & 0xff, pm10 >> 8, pm10 & 0xff, level};
            case 16: // setTime
                clock[4] = fromBcd(p[2]);
                clock[5] = fromBcd(p[3]);
                clock[6] = fromBcd(p[4]);
                return new int[]{p[2], p[3], p[4], 0, 0};
            case 17: // setDate
                clock[0] = fromBcd(p[2]) * 100 + fromBcd(p[3]);
                clock[1] = fromBcd(p[4]);
                clock[2] = fromBcd(p[5]);
                clock[3] = fromBcd(p[6]);
                return new int[]{p[2], p[3], p[4], p[5], p[6]};
            case 19: // setScheduleInfo
                scheduleStatus = fromBcd(p[2]);
                scheduleDays = p[3];
                scheduleHour = fromBcd(p[4]);
                scheduleMinute = fromBcd(p[5]);
                scheduleMinutes = fromBcd(p[6]);
                // falls through: the reply is the schedule now kept
            case 18: // getScheduleInfo
                return new int[]{bcd(scheduleStatus), scheduleDays, bcd(scheduleHour), bcd(scheduleMinute), bcd(scheduleMinutes)};
            default:
                return null;
        }
    }

    private static byte[] frame(int code, int[] payload) {
        byte[] out = new byte[payload.length + 4];
        out[0] = 0x58;
        out[1] = (byte) code;
        int sum = code;
        for (int i = 0; i < payload.length; i++) {
            out[i + 2] = (byte) payload[i];
            sum ^= payload[i];
        }
        out[out.length - 2] = (byte) sum;
        out[out.length - 1] = 0x0D;
        return out;
    }

    private static int bcd(int value) {
        return (value / 10) * 16 + value % 10;
    }

    private static int fromBcd(int value) {
        return (value / 16) * 10 + value % 16;
    }
}
