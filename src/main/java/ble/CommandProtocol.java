/*
 * Translates named device commands into framed byte arrays and decodes the device's reply frames
 * back into typed result objects. buildCommand looks up a numeric code for the name and records a
 * pending entry with its send time. It then wraps the request payload in a 0x58 header, the code,
 * an XOR checksum and a 0x0D terminator. parseFrames feeds incoming bytes to a FrameAssembler and
 * matches each extracted frame to a pending entry by its byte-1 code, which picks the decoder in
 * parseResponse. A timer started by the first buildCommand runs every 700 ms and removes entries
 * older than two seconds, reporting each one to the listener as a failure. The pending list is
 * shared by caller threads and the timer thread, and its own monitor guards it.
 */
package ble;

import android.util.Log;

import fennobex.request.CommandRequest;
import fennobex.request.DateRequest;
import fennobex.request.OtaDataRequest;
import fennobex.request.ScheduleRequest;
import fennobex.request.SpeedRequest;
import fennobex.request.TimeRequest;

import fennobex.response.AirVolumeResponse;
import fennobex.response.AqiHistoryResponse;
import fennobex.response.AqiMonthlyResponse;
import fennobex.response.CleanVolumeResponse;
import fennobex.response.CommandResult;
import fennobex.response.DateResponse;
import fennobex.response.DateSetting;
import fennobex.response.DeviceInfoResponse;
import fennobex.response.GasInfoResponse;
import fennobex.response.OtaResult;
import fennobex.response.PmReading;
import fennobex.response.ReadingData;
import fennobex.response.ScheduleResponse;
import fennobex.response.ScheduleSetting;
import fennobex.response.SpeedSetting;
import fennobex.response.TimeResponse;
import fennobex.response.TimeSetting;
import fennobex.response.VersionResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class CommandProtocol {
    /**
     * One outstanding request: the caller's command name, the numeric code the reply must echo in
     * byte 1, and the send time in milliseconds that flushExpired compares against.
     */
    private class PendingCommand {
        private final String name;
        private final int code;
        private final long timestamp;

        PendingCommand(String name, int code, long timestamp) {
            this.name = name;
            this.code = code;
            this.timestamp = timestamp;
        }

        int getCode() {
            return code;
        }

        String getName() {
            return name;
        }

        long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Created lazily by the first buildCommand call and never reassigned afterwards, so stopTimer
     * only has something to cancel once a command has been built.
     */
    private Timer timer;
    private final BleConnection.ConnectionListener listener;
    /**
     * Kept in send order, so dispatchFrame answers two outstanding commands with the same code
     * oldest-first. Both dispatchFrame and flushExpired iterate it under its own lock.
     */
    private final List<PendingCommand> pending = Collections.synchronizedList(new ArrayList<>());
    /**
     * Created on the first parseFrames call and kept across calls, so whatever it holds after one
     * append is still there for the next.
     */
    private FrameAssembler frameBuffer = null;

    CommandProtocol(BleConnection.ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns one result per extracted frame that could be decoded. It can be empty when no
     * complete frame was extracted or when no frame's code matched a pending entry or a fallback
     * name.
     */
    public ArrayList<CommandResult> parseFrames(JSONArray data) throws JSONException {
        if (frameBuffer == null) {
            frameBuffer = new FrameAssembler();
        }

        frameBuffer.append(data);
        ArrayList<JSONArray> frames = frameBuffer.extractFrames();
        ArrayList<CommandResult> results = new ArrayList<>();

        for (JSONArray frame : frames) {
            CommandResult result = dispatchFrame(frame);
            if (result != null) {
                results.add(result);
            }
        }

        return results;
    }

    /**
     * The lookup records the list index, not the entry, so the same index can be used to read the
     * name and then remove it. Removing the entry means the timer can no longer report it as
     * expired. Decoding runs while the lock is held, so a concurrent flush waits until the frame
     * is handled.
     */
    private CommandResult dispatchFrame(JSONArray data) throws JSONException {
        int commandCode = -1;
        synchronized (pending) {
            for (int i = 0; i < pending.size(); i++) {
                PendingCommand cmd = pending.get(i);
                if (cmd.getCode() == data.getInt(1)) { // byte 1 of a frame carries the command code
                    commandCode = i;
                    break;
                }
            }

            if (commandCode != -1) {
                String cmdName = pending.get(commandCode).getName();
                pending.remove(commandCode);
                return parseResponse(cmdName, data);
            }

            // Replies that arrive with no matching pending entry are still decoded for the four
            // codes commandNameForCode knows. For example, a frame whose byte 1 is 6 decodes as
            // getStatus even when nothing was sent.
            String fallbackCommand = commandNameForCode(data.getInt(1));
            if (fallbackCommand != null) {
                return parseResponse(fallbackCommand, data);
            }
        }
        return null;
    }

    /**
     * Reverse lookup used only for unmatched frames. Any other code, such as 14 for getTime,
     * returns null, and dispatchFrame then drops the frame.
     */
    private String commandNameForCode(int code) {
        switch (code) {
            case 5:
                return "setSpeed";
            case 7:
                return "getDeviceInfo";
            case 9:
                return "getGasInfo";
            case 6:
                return "getStatus";
            default:
                return null;
        }
    }

    /**
     * Example for getStatus (code 6) with a five-zero payload: [0x58, 6, 0, 0, 0, 0, 0, 6, 0x0D],
     * where the checksum is 6 XOR 0 five times, which is 6. An unknown name gives code -1, so the
     * method returns an empty array and records nothing. The timer is still started in that case.
     */
    JSONArray buildCommand(String cmdName, CommandRequest request) throws JSONException {
        int commandCode = commandCode(cmdName);
        JSONArray command = new JSONArray();

        // First run after 700 ms, then every 700 ms, on the Timer's own background thread.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    flushExpired();
                }
            }, 700, 700);
        }

        if (commandCode != -1) {
            synchronized (pending) {
                // The entry is recorded before the payload is built. If the cast in buildPayload
                // fails for a request of the wrong type, the entry stays in the list and is
                // reported as a failure once it expires.
                pending.add(new PendingCommand(cmdName, commandCode, System.currentTimeMillis()));
            }

            command.put(0x58);
            command.put(commandCode);

            JSONArray data = buildPayload(cmdName, request);

            for (int x = 0; x < data.length(); x++) {
                command.put(data.get(x));
            }

            // Computed before the checksum and terminator are appended, so it covers only the code
            // and payload bytes.
            command.put(checksum(command));
            command.put(0x0D);
        }

        return command;
    }

    public void stopTimer() {
        try {
            this.timer.cancel();
        } catch (Exception e) {
            // ignoring cancellation failures
        }
    }

    /**
     * Expired entries are removed and turned into results with code -1 whose message is the
     * command name. The listener is called for each one while the pending lock is still held.
     */
    private void flushExpired() {
        ArrayList<CommandResult> failures = new ArrayList<>();
        synchronized (pending) {
            if (!pending.isEmpty()) {
                Iterator<PendingCommand> iterator = pending.iterator();

                while (iterator.hasNext()) {
                    PendingCommand cmd = iterator.next();
                    if (isExpired(cmd.getTimestamp())) {
                        CommandResult result = new CommandResult();
                        result.setCode(-1);
                        result.setMessage(cmd.getName());
                        failures.add(result);
                        iterator.remove();
                    }
                }
            }

            if (listener != null) {
                for (CommandResult res : failures) {
                    this.listener.onDataSent(res);
                }
            }

        }
    }

    // Decodes a BCD-encoded byte into its decimal value.
    private int fromBcd(int value) {
        // Example: 0x59 is 89. 89 / 16 is 5 by integer division, so the floor does nothing, and 5
        // * 10 + 89 % 16 = 50 + 9 = 59.
        int first = (int) Math.floor(value / 16);
        return Integer.parseInt(String.valueOf(first)) * 10 + value % 16;
    }

    /**
     * Reads the text as a decimal number, halves it and renders it as 7 binary digits. This undoes
     * parseBinary: 10 becomes 5, which becomes "0000101". Halving discards the lowest bit.
     */
    private String toBinaryHalfValue(String value) {
        int number = Integer.parseInt(value, 10);
        return padLeft(Integer.toBinaryString(number / 2), 7);
    }

    /**
     * Prepends 18 zeros and keeps the last n characters. Shorter strings are zero-padded, and
     * strings longer than n lose their leftmost characters.
     */
    private String padLeft(String s, int n) {
        return ("000000000000000000" + s).substring(("000000000000000000" + s).length() - n);
    }

    private int parseBinary(String s) {
        return Integer.parseInt(s, 2) * 2;
    }

    private int parseHex(String s) {
        return Integer.parseInt(s, 16);
    }

    // XOR of every byte after the header.
    private int checksum(JSONArray command) throws JSONException {
        // Starts from index 1, so the 0x58 header is excluded. Example: [0x58, 5, 3, 0, 0, 0, 0]
        // gives 5 XOR 3 = 6.
        int sum = command.getInt(1);

        for (int x = 2; x < command.length(); ++x) {
            sum ^= command.getInt(x);
        }

        return sum;
    }

    /**
     * The age limit is over 2000 ms. Because the flush runs every 700 ms, an unanswered command is
     * reported roughly 2.0 to 2.7 seconds after it was sent.
     */
    private boolean isExpired(long sentTime) {
        long now = System.currentTimeMillis() - sentTime;
        return now > 2000;
    }

    /**
     * Every name that commandCode knows has a case here. Each non-OTA case produces exactly five
     * bytes.
     */
    private JSONArray buildPayload(String cmdName, CommandRequest request) {
        JSONArray data = new JSONArray();

        switch (cmdName) {
            case "setSpeed": {
                data.put(((SpeedRequest) request).getSpeed());
                data.put(0x00);
                data.put(0x00);
                data.put(0x00);
                data.put(0x00);
                break;
            }

            case "getTime":
            case "getStatus":
            case "getAirVolumn":
            case "getDate":
            case "getAqiHistoryBy24Hours":
            case "getAqiAverageByMonth":
            case "getPrevoiousMonthAirCleanVolum":
            case "getDeviceInfo":
            case "getVersionInfo":
            case "getGasInfo":
            case "getScheduleInfo":
            case "getPM": {
                data.put(0x00);
                data.put(0x00);
                data.put(0x00);
                data.put(0x00);
                data.put(0x00);
                break;
            }

            case "setDate": {
                DateRequest dateRequest = (DateRequest) request;
                // Writes decimal digits as BCD by reading the decimal text as hex. For example,
                // year 2024 gives "20" as 0x20 (32) and "24" as 0x24 (36), and day 31 gives 0x31
                // (49). The year needs at least four digits or substring throws.
                data.put(parseHex(String.valueOf(dateRequest.getYear()).substring(0, 2)));
                data.put(parseHex(String.valueOf(dateRequest.getYear()).substring(2, 4)));
                data.put(parseHex(String.valueOf(dateRequest.getMonth())));
                data.put(parseHex(String.valueOf(dateRequest.getDay())));
                data.put(parseHex(String.valueOf(dateRequest.getDayOfWeek())));
                break;
            }

            case "setTime": {
                TimeRequest timeRequest = (TimeRequest) request;
                data.put(parseHex(String.valueOf(timeRequest.getHour())));
                data.put(parseHex(String.valueOf(timeRequest.getMinute())));
                data.put(parseHex(String.valueOf(timeRequest.getSecond())));
                data.put(0x00);
                data.put(0x00);
                break;
            }

            case "setScheduleInfo": {
                ScheduleRequest scheduleRequest = (ScheduleRequest) request;
                data.put(parseHex(String.valueOf(scheduleRequest.getStatus())));
                // The weekday string is read in base 2 and doubled, so "0000101" becomes 10 (0x0A)
                // and bit 0 is always clear.
                data.put(parseBinary(scheduleRequest.getWeekdays()));
                data.put(parseHex(String.valueOf(scheduleRequest.getHour())));
                data.put(parseHex(String.valueOf(scheduleRequest.getMinute())));
                data.put(parseHex(String.valueOf(scheduleRequest.getMode())));
                break;
            }

            case "setOTAMode": {
                data.put(0x83);
                data.put(0x59);
                data.put(0x83);
                data.put(0x00);
                data.put(0x00);
                break;
            }

            case "setOTAData": {
                OtaDataRequest otaRequest = (OtaDataRequest) request;
                // Layout is four header bytes (type, index, count, length) followed by the raw
                // data bytes. A Java byte of 0x80 or more is added as a negative int.
                data.put(otaRequest.getCommandType());
                data.put(otaRequest.getPacketIndex());
                data.put(otaRequest.getPacketCount());
                data.put(otaRequest.getDataLength());

                byte[] dataSet = otaRequest.getData();
                for (byte item : dataSet) {
                    data.put(item);
                }

                // OTA payloads are padded with zeros to 120 bytes
                if (data.length() < 120) {
                    // Short payloads are zero-filled up to 120 entries. Longer payloads are left
                    // as they are, not truncated.
                    for (int zero = data.length(); zero < 120; ++zero) {
                        data.put(0x00);
                    }
                }
                break;
            }
        }

        return data;
    }

    /**
     * Field bytes start at index 2, after the header and the code. Every frame handed in is logged
     * before decoding.
     */
    private CommandResult parseResponse(String cmdName, JSONArray data) throws JSONException {
        CommandResult result = new CommandResult();
        Log.i("FennoBexLeSDK", "Data: " + data.toString());

        switch (cmdName) {
            case "setSpeed": {
                SpeedSetting setting = new SpeedSetting();
                setting.setSpeed(data.getInt(2));
                result.setMessage("setSpeed");
                result.setData(setting);
                result.setCode(0);
                break;
            }

            case "getTime": {
                TimeResponse resp = new TimeResponse();
                resp.setHour(fromBcd(data.getInt(2)));
                resp.setMinute(fromBcd(data.getInt(3)));
                resp.setSecond(fromBcd(data.getInt(4)));
                result.setMessage("getTime");
                result.setData(resp);
                result.setCode(0);
                break;
            }

            case "setTime": {
                TimeSetting setting = new TimeSetting();
                setting.setHour(fromBcd(data.getInt(2)));
                setting.setMinute(fromBcd(data.getInt(3)));
                setting.setSecond(fromBcd(data.getInt(4)));
                result.setMessage("setTime");
                result.setData(setting);
                result.setCode(0);
                break;
            }

            case "getStatus": {
                ReadingData reading = new ReadingData();
                reading.setPowerState(data.getInt(2));
                reading.setSpeed(data.getInt(3));
                // Byte 4 is the device's level code. The AQI is big-endian in bytes 5 and 6.
                reading.setLevel(data.getInt(4));
                // Example: bytes 0x01, 0x2C give 1 * 256 + 44 = 300.
                reading.setPm25((data.getInt(5) << 8) + data.getInt(6));
                result.setMessage("getStatus");
                result.setData(reading);
                result.setCode(0);
                break;
            }

            case "getAirVolumn": {
                AirVolumeResponse response = new AirVolumeResponse();
                // Target is a 24-bit value from bytes 2 to 4, and current is a 16-bit value from
                // bytes 5 and 6. For example, 0x00, 0x01, 0x00 gives a target of 256.
                response.setTarget((data.getInt(2) << 16) | (data.getInt(3) << 8) | data.getInt(4));
                response.setCurrent((data.getInt(5) << 8) | data.getInt(6));
                result.setMessage("getAirVolumn");
                result.setData(response);
                result.setCode(0);
                break;
            }

            case "getDate": {
                DateResponse dateResponse = new DateResponse();
                // The century byte and the year byte are each BCD. For example, 0x20 and 0x24 give
                // 20 * 100 + 24 = 2024.
                dateResponse.setYear(fromBcd(data.getInt(2)) * 100 + fromBcd(data.getInt(3)));
                dateResponse.setMonth(fromBcd(data.getInt(4)));
                dateResponse.setDay(fromBcd(data.getInt(5)));
                dateResponse.setDayOfWeek(fromBcd(data.getInt(6)));
                result.setMessage("getDate");
                result.setData(dateResponse);
                result.setCode(0);
                break;
            }

            case "setDate": {
                DateSetting setting = new DateSetting();
                setting.setYear(fromBcd(data.getInt(2)) * 100 + fromBcd(data.getInt(3)));
                setting.setMonth(fromBcd(data.getInt(4)));
                setting.setDay(fromBcd(data.getInt(5)));
                setting.setDayOfWeek(fromBcd(data.getInt(6)));
                result.setMessage("setDate");
                result.setData(setting);
                result.setCode(0);
                break;
            }

            case "getAqiHistoryBy24Hours": {
                AqiHistoryResponse history = new AqiHistoryResponse();
                ArrayList<AqiHistoryResponse.AqiHistoryEntry> entries = new ArrayList<>();

                // Each entry takes four bytes starting at index 2, and the loop stops before the
                // last two bytes of the frame. In a 12-byte frame, entries start at 2 and 6, and
                // indexes 10 and 11 are skipped. A trailing group shorter than four bytes throws
                // on getInt, and the catch skips only that entry.
                for (int i = 2; i < data.length() - 2; i += 4) {
                    AqiHistoryResponse.AqiHistoryEntry entry = new AqiHistoryResponse.AqiHistoryEntry();
                    try {
                        entry.setDay(data.getInt(i));
                        entry.setHour(data.getInt(i + 1));
                        // The masks keep the value within 16 bits: the high byte moves into bits 8
                        // to 15 and the low byte stays in bits 0 to 7.
                        entry.setAqi((data.getInt(i + 2) << 8) & 0xFF00 | data.getInt(i + 3) & 0xFF);
                        entries.add(entry);
                    } catch (Exception e) {
                        Log.i("FennoBexLeSDK", "COMMAND_GET_AQI_24HOURS Exception: " + e);
                        e.printStackTrace();
                    }
                }

                history.setEntries(entries);
                result.setMessage("getAqiHistoryBy24Hours");
                result.setData(history);
                result.setCode(0);
                break;
            }

            case "getAqiAverageByMonth": {
                AqiMonthlyResponse monthly = new AqiMonthlyResponse();
                ArrayList<AqiMonthlyResponse.AqiMonthlyEntry> entries = new ArrayList<>();

                for (int i = 2; i < data.length() - 2; i += 4) {
                    AqiMonthlyResponse.AqiMonthlyEntry entry = new AqiMonthlyResponse.AqiMonthlyEntry();
                    try {
                        entry.setMonth(data.getInt(i));
                        entry.setDay(data.getInt(i + 1));
                        entry.setAqi((data.getInt(i + 2) << 8) & 0xFF00 | data.getInt(i + 3) & 0xFF);
                        entries.add(entry);
                    } catch (Exception e) {
                        Log.i("FennoBexLeSDK", "COMMAND_GET_AQI_AVERAGE Exception: " + e);
                        e.printStackTrace();
                    }
                }

                monthly.setEntries(entries);
                result.setMessage("getAqiAverageByMonth");
                result.setData(monthly);
                result.setCode(0);
                break;
            }

            case "getPrevoiousMonthAirCleanVolum": {
                CleanVolumeResponse response = new CleanVolumeResponse();
                ArrayList<CleanVolumeResponse.CleanVolumeEntry> entries = new ArrayList<>();

                for (int j = 2; j < data.length() - 2; j += 4) {
                    CleanVolumeResponse.CleanVolumeEntry entry = new CleanVolumeResponse.CleanVolumeEntry();
                    try {
                        entry.setMonth(data.getInt(j));
                        entry.setDay(data.getInt(j + 1));
                        entry.setVolume((data.getInt(j + 2) << 8) & 0xFF00 | data.getInt(j + 3) & 0xFF);
                        entries.add(entry);
                    } catch (Exception e) {
                        Log.i("FennoBexLeSDK", "COMMAND_GET_CLEAN_VOLUMN Exception: " + e);
                        e.printStackTrace();
                    }
                }

                response.setEntries(entries);
                result.setMessage("getPrevoiousMonthAirCleanVolum");
                result.setData(response);
                result.setCode(0);
                break;
            }

            case "getDeviceInfo": {
                DeviceInfoResponse info = new DeviceInfoResponse();
                // Major is big-endian from bytes 2 and 3. Byte 4 is never read, and minor comes
                // from byte 5.
                info.setMajor((data.getInt(2) << 8) + data.getInt(3));
                info.setMinor(data.getInt(5));
                result.setMessage("getDeviceInfo");
                result.setData(info);
                result.setCode(0);
                break;
            }

            case "getVersionInfo": {
                VersionResponse version = new VersionResponse();
                version.setMajor(data.getInt(2));
                version.setMinor(data.getInt(3));
                version.setPatch(data.getInt(4));
                // Build is big-endian from bytes 5 and 6. For example, 0x00, 0x2A gives 42.
                version.setBuild((data.getInt(5) << 8) + data.getInt(6));
                result.setMessage("getVersionInfo");
                result.setData(version);
                result.setCode(0);
                break;
            }

            case "getGasInfo": {
                int level = data.getInt(2);
                int type = data.getInt(3);
                int value = (data.getInt(4) << 8) | data.getInt(5);
                GasInfoResponse gasInfo = new GasInfoResponse(level, type, value);
                result.setCode(0);
                result.setMessage("getGasInfo");
                result.setData(gasInfo);
                break;
            }

            case "getScheduleInfo": {
                ScheduleResponse schedule = new ScheduleResponse();
                schedule.setStatus(fromBcd(data.getInt(2)));
                // Byte 3 is taken as text and halved by toBinaryHalfValue, which reverses the
                // doubling done when setScheduleInfo is sent. A value of 10 becomes "0000101".
                schedule.setWeekdays(toBinaryHalfValue(data.getString(3)));
                schedule.setHour(fromBcd(data.getInt(4)));
                schedule.setMinute(fromBcd(data.getInt(5)));
                schedule.setMode(fromBcd(data.getInt(6)));
                result.setMessage("getScheduleInfo");
                result.setData(schedule);
                result.setCode(0);
                break;
            }

            case "setScheduleInfo": {
                ScheduleSetting setting = new ScheduleSetting();
                setting.setStatus(fromBcd(data.getInt(2)));
                setting.setWeekdays(toBinaryHalfValue(data.getString(3)));
                setting.setHour(fromBcd(data.getInt(4)));
                setting.setMinute(fromBcd(data.getInt(5)));
                setting.setMode(fromBcd(data.getInt(6)));
                result.setMessage("setScheduleInfo");
                result.setData(setting);
                result.setCode(0);
                break;
            }

            case "setOTAMode": {
                result.setMessage("setOTAMode");
                result.setData(null);
                result.setCode(0);
                break;
            }

            case "setOTAData": {
                OtaResult otaResult = new OtaResult();
                // Success only when byte 6 is exactly 1. Every other value, including 0, is
                // reported as a failed packet.
                otaResult.setSuccess(1 == data.getInt(6));
                result.setMessage("setOTAData");
                result.setData(otaResult);
                result.setCode(0);
                break;
            }

            case "getPM": {
                PmReading pm = new PmReading();
                // PM1 comes from bytes 2 and 3 and PM10 from bytes 4 and 5, both big-endian. The
                // level comes from byte 6.
                pm.setPm1((data.getInt(2) << 8) | data.getInt(3));
                pm.setPm10((data.getInt(4) << 8) | data.getInt(5));
                pm.setLevel(data.getInt(6));
                result.setMessage("getPM");
                result.setData(pm);
                result.setCode(0);
                break;
            }

            default: {
                result.setCode(-1);
                break;
            }
        }

        return result;
    }

    /**
     * Names must match exactly as spelled here. Any other name returns -1, which makes
     * buildCommand emit an empty array and record no pending entry.
     */
    private int commandCode(String cmd) {
        switch (cmd) {
            case "setSpeed":
                return 5;
            case "getTime":
                return 14;
            case "setTime":
                return 16;
            case "getDate":
                return 15;
            case "setDate":
                return 17;
            case "getStatus":
                return 6;
            case "getAirVolumn":
                return 13;
            case "getDeviceInfo":
                return 7;
            case "getVersionInfo":
                return 8;
            case "getGasInfo":
                return 9;
            case "getScheduleInfo":
                return 18;
            case "setScheduleInfo":
                return 19;
            case "getAqiHistoryBy24Hours":
                return 20;
            case "getAqiAverageByMonth":
                return 21;
            case "getPrevoiousMonthAirCleanVolum":
                return 32;
            case "setOTAMode":
                return 254;
            case "setOTAData":
                return 255;
            case "getPM":
                return 38;
            default:
                return -1;
        }
    }
}
