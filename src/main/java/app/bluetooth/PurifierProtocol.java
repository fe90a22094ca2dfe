/*
 * Encodes purifier commands as nine-byte frames, tracks each built command until a reply with the
 * same code arrives or it times out, and decodes incoming frames into JSON results. buildCommand
 * maps a function name to a command code and parameter layout, records a pending entry with its
 * build time, starts the timer and returns the frame 0x58, code, five data bytes, XOR checksum,
 * 0x0D. handleResponse validates a frame, removes the newest pending entry with the same code and
 * decodes the frame by that entry's name, or treats it as an unsolicited update when no entry
 * matches. The timer thread periodically drops entries older than two seconds and reports them to
 * the stored listener, and pendingLock guards the pending list across both threads.
 */
package app.bluetooth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own pending list and timer, so a reply must be handled by the same
 * instance that built the matching command.
 */
public class PurifierProtocol {
    /**
     * Overwritten by every buildCommand call on this instance, so this instance's timeouts go to
     * whichever listener was passed to it last.
     */
    private  PurifierProtocol.TimeoutListener  listener;
    /**
     * Created by ensureTimer on the first accepted command and reused for all later ones; it runs
     * dispatchExpired on its own thread.
     */
    private  Timer timer;
    /**
     * Lists seven names; buildCommand also accepts setTime and setDate. Arrays.asList gives a
     * fixed-size list, so add or remove on it throws.
     */
    public List<String> supportedFunctions;
    /**
     * Each entry holds funcName, funcCode and funcTime (build time in ms). Removal replaces the
     * whole array, so readers must hold pendingLock to see a consistent reference.
     */
    private JSONArray pendingCommands;
    /**
     * Guards pendingCommands across the caller's thread and the timer thread; removePending and
     * removePendingByCode re-acquire it while it is already held, which Java monitors allow.
     */
    private Object pendingLock;



    public PurifierProtocol() {
        supportedFunctions = Arrays.asList(new String[]{
                "getSpeed"
                , "setSpeed"
                , "getAQI"
                , "getFilter"
                , "getSchedule"
                , "setSchedule"
                , "getVersion"
        });

        pendingCommands = new JSONArray();
        pendingLock = new Object();
    }

    /**
     * Reads the high and low nibbles as tens and units, e.g. 0x25 (37) gives 2*10+5 = 25; the
     * floor and string round trip leave the integer quotient unchanged. A nibble above 9 is not
     * rejected, so 0x3A gives 40.
     */
    private int fromBcd(int valInt) {
        return Integer.parseInt(String.valueOf((int) Math.floor(valInt / 16))) * 10 + valInt % 16;
    }
    /**
     * Reads the hex digits of the value as a decimal number, so 0x25 gives 25 as fromBcd does, but
     * a hex letter makes parsing fail and the result is 0, e.g. 0x3A gives 0.
     */
    private int decodeBcd(int valInt) {
        int result = 0;
        try {
            result = Integer.valueOf(Integer.toHexString(valInt));
        }catch (Exception e){}

        return result;
    }

    private void addPending(JSONObject pending) {
        synchronized (pendingLock) {
            pendingCommands.put(pending);
        }
    }



    /**
     * Prefixes eighteen zeros and keeps the last len characters, e.g. padLeft("1", 7) gives
     * "0000001"; a longer input is cut to its last len characters, and len above the input length
     * plus eighteen makes substring throw.
     */
    private String padLeft(String str, int len) {
        String res = "000000000000000000" + str;
        return res.substring(res.length() - len, res.length());
    }


    /**
     * Receives one result per expired command, carrying funcName and resultCode -1 but no data.
     */
    public interface TimeoutListener {
        void onTimeout(JSONObject res);
    }

    /**
     * Runs on the timer thread. Expired entries are collected and removed while the lock is held,
     * and the listener is called only after it is released, so other threads are not held up while
     * callbacks run.
     */
    private void dispatchExpired() {
        ArrayList<JSONObject> res = new ArrayList<JSONObject>();
        ArrayList<Integer> expired = new ArrayList<Integer>();
        synchronized (pendingLock) {
            if (pendingCommands.length() > 0) {
                for (int i = 0; i < pendingCommands.length(); i++) {//找到过期的指令编号
                    try {
                        // A malformed entry only logs its JSONException and stays in the list.
                        if (isExpired(Long.parseLong(pendingCommands.getJSONObject(i).get("funcTime").toString()))) {
                            JSONObject pending = new JSONObject();
                            pending.put("resultCode", -1);
                            pending.put("funcName", pendingCommands.getJSONObject(i).get("funcName").toString());
                            res.add(pending);
                            ((Integer) pendingCommands.getJSONObject(i).get("funcCode")).intValue();
                            // Indices are gathered rather than removed in place so positions stay
                            // valid during the loop; removePending drops them together afterwards.
                            expired.add(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                removePending(expired);
            }
        }

        // Results come out in the order the commands were built, since appends and rebuilds keep
        // list order.
        for (JSONObject pending : res) {
            listener.onTimeout(pending);
        }
    }

    private int parseDecimal(String str) {
        return Integer.parseInt(str, 10);
    }

    /**
     * Returns five data values when the type and parameter count match, otherwise an empty array,
     * and the frame then has only header, code, checksum and terminator. Values are copied into
     * tmp only to count them and, for onePara, to read the single value whatever its key.
     */
    private JSONArray buildParams(String funcName, String type, JSONObject params) throws JSONException {
        JSONArray data = new JSONArray();

        JSONArray tmp = new JSONArray();
        if (params!=null) {
            Iterator<String> iterator = params.keys();
            while (iterator.hasNext()) {
                tmp.put(params.getString(iterator.next()));
            }
        }

        if (type.equals("noPara")) {
            data.put(0);
            data.put(0);
            data.put(0);
            data.put(0);
            data.put(0);
        } else if (type.equals("onePara")&&tmp.length()==1) {
            data.put(tmp.getInt(0));
            data.put(0);
            data.put(0);
            data.put(0);
            data.put(0);
        } else if (type.equals("allParaBCD")&&tmp.length()==5) {
            data.put(parseHex(params.getString("mode")));
            data.put(weekDayToCode(params.getString("weekDay")));
            data.put(parseHex(params.getString("hour")));
            data.put(parseHex(params.getString("minute")));
            data.put(params.getString("duration"));

        } else if (type.equals("setTimePara")&&tmp.length()==3) {

            data.put(parseHex(params.getString("hour")));
            data.put(parseHex(params.getString("minute")));
            data.put(parseHex(params.getString("second")));
            data.put(0);
            data.put(0);

        }else if (type.equals("setDatePara")&&tmp.length()==4) {

            // The four-digit year becomes two BCD bytes from its first and last two digits, e.g.
            // "1234" gives 0x12 and 0x34.
            String yearStr = params.getString("year");
            data.put(parseHex(yearStr.substring(0, 2)));
            data.put(parseHex(yearStr.substring(2, 4)));
            data.put(parseHex(params.getString("month")));
            data.put(parseHex(params.getString("day")));
            // weekDay is sent here as a plain decimal number, neither BCD nor the binary mask used
            // by setSchedule.
            data.put(parseDecimal(params.getString("weekDay")));

        }

        return data;
    }
    /**
     * getSpeed and getAQI share code 6, so a code-6 reply is decoded as whichever of them is the
     * newest pending entry. Any other name gives -1, which makes buildCommand return an empty
     * array.
     */
    private int getCommandCode(String funcName){
        int funcCode;
        if (funcName.equals("getSpeed")) {
            funcCode = 6;
        } else if (funcName.equals("setSpeed")) {
            funcCode = 5;
        } else if (funcName.equals("getAQI")) {
            funcCode = 6;
        } else if (funcName.equals("getFilter")) {
            funcCode = 7;
        } else if (funcName.equals("getSchedule")) {
            funcCode = 18;
        } else if (funcName.equals("setSchedule")) {
            funcCode = 19;
        } else if (funcName.equals("getVersion")) {
            funcCode = 8;
        } else if (funcName.equals("setTime")) {
            funcCode = 16;
        }  else if (funcName.equals("setDate")) {
            funcCode = 17;
        } else {
            funcCode = -1;
        }
        return funcCode;
    }

    /**
     * Picks the data layout for buildParams; an unknown name gives an empty string, which matches
     * no branch there.
     */
    private String getParamType(String funcName){
        String type;
        if (funcName.equals("getSpeed")) {
            type = "noPara";
        } else if (funcName.equals("setSpeed")) {
            type = "onePara";
        } else if (funcName.equals("getAQI")) {
            type = "noPara";
        } else if (funcName.equals("getFilter")) {
            type = "noPara";
        } else if (funcName.equals("getSchedule")) {
            type = "noPara";
        } else if (funcName.equals("setSchedule")) {
            type = "allParaBCD";
        } else if (funcName.equals("getVersion")) {
            type = "noPara";
        } else if (funcName.equals("setTime")) {
            type = "setTimePara";
        } else if (funcName.equals("setDate")) {
            type = "setDatePara";
        } else {
            type = "";
        }
        return type;
    }
    /**
     * Used for frames whose code has no pending entry: code 6 is read as a speed report and code 7
     * as a filter report, at the same byte positions as getSpeed and getFilter; any other code
     * yields an empty object with no resultCode.
     */
    private JSONObject buildUnsolicitedUpdate(int funcCode, JSONArray data) throws JSONException {
        // Could not find function for command code
        JSONObject res = new JSONObject();
        JSONObject resData = new JSONObject();
        if (funcCode == 6) {    // speed update
            resData.put("speed", data.getInt(2));
            res.put("funcName", "speedUpdate");
            res.put("data", resData);
            res.put("resultCode", 0);
        } else if (funcCode == 7) {     // filter update
            resData.put("filterUsageHour", (data.getInt(2) << 8) + data.getInt(3));
            resData.put("batteryLevel", data.getInt(5));
            res.put("funcName", "filterUpdate");
            res.put("data", resData);
            res.put("resultCode", 0);
        }
        return res;
    }




    /**
     * XORs every value from index 1 to the end, so it must run before the checksum and terminator
     * are appended; e.g. getSpeed's [88, 6, 0, 0, 0, 0, 0] gives 6.
     */
    private int computeChecksum(JSONArray packet) throws JSONException {
        int res = packet.getInt(1);
        for (int i = 2; i < packet.length(); i++) {
            res = res ^ packet.getInt(i);
        }
        return res;
    }

    /**
     * Reading decimal digits as hex yields their BCD byte; fromBcd and decodeBcd turn it back.
     */
    private int parseHex(String hexStr) {
        return Integer.parseInt(hexStr, 16);
    }

    /**
     * Parses a binary day mask and doubles it, e.g. "0000011" gives 3*2 = 6 with bit 0 clear;
     * encodeSpecifiedDate reverses this.
     */
    private int weekDayToCode(String weekDay) {
        return Integer.parseInt(weekDay, 2) * 2;
    }

    /**
     * Halves the value to drop bit 0 and renders the rest as a seven-digit binary mask, e.g. 6
     * gives "0000011".
     */
    private String encodeSpecifiedDate(String dateStr) {
        dateStr = Integer.toBinaryString(Integer.parseInt(dateStr, 10) / 2);
        dateStr = padLeft(dateStr, 7);
        return dateStr;
    }

    /**
     * Strictly more than 2000 ms. Since the timer checks every 4000 ms, an unanswered command is
     * reported between about 2 and 6 seconds after it was built.
     */
    private boolean isExpired(long callTime) {
        return Long.valueOf(System.currentTimeMillis() - callTime) > 2000;
    }
    /**
     * Accepts only nine-value frames that start with 0x58 and end with 0x0D, the layout
     * buildCommand produces, then checks the XOR.
     */
    private boolean isValidFrame(JSONArray packet) throws JSONException {
        if (packet.length() != 9 || packet.getInt(0) != 0x58 || packet.getInt(packet.length() - 1) != 0x0D) {
            return false;
        }

        return verifyChecksum(packet);
    }

    /**
     * XORs indices 1 to 6 (code and five data bytes) and compares with index 7, matching what
     * computeChecksum gives on an outgoing frame before the checksum is appended.
     */
    private boolean verifyChecksum(JSONArray packet) throws JSONException {
        int checkInt = packet.getInt(packet.length() - 2);
        int code = 1;
        int res = packet.getInt(code);
        for (int i = 2; i < packet.length() - 2; i++) {
            res = res ^ packet.getInt(i);
        }
        if (res != checkInt) {
            return false;
        }
        return true;
    }
    /**
     * Rebuilds the array without the listed indices; they refer to the current array because
     * dispatchExpired calls this under the same lock it scanned with.
     */
    private void removePending(ArrayList<Integer> expired) {
        synchronized (pendingLock) {
            if (expired.size() == 0) {
                return;
            }
            JSONArray res = new JSONArray();
            for (int i = 0; i < pendingCommands.length(); i++) {
                try {
                    if (expired.contains(i)) {
                        continue;
                    }
                    res.put(pendingCommands.get(i));
                } catch (Exception e) {
                }

            }
            pendingCommands = res;
        }
    }

    /**
     * Removes only the last entry with a matching code and returns its index, or -1 if none; with
     * getSpeed and getAQI both pending, only the newer one goes.
     */
    private int removePendingByCode(int funcCode) throws JSONException {
        synchronized (pendingLock) {
            int remove = -1;
            for (int i = 0; i < pendingCommands.length(); i++) {
                if (Integer.parseInt(pendingCommands.getJSONObject(i).get("funcCode").toString()) == funcCode) {
                    remove = i;
                }
            }
            if (remove != -1) {
                JSONArray res = new JSONArray();
                for (int i = 0; i < pendingCommands.length(); i++) {
                    if (i == remove) {
                        continue;
                    }
                    res.put(pendingCommands.get(i));
                }
                pendingCommands = res;
            }
            return remove;
        }
    }
    /**
     * Reads from the whole frame, so the first data byte is index 2 and the last is index 6.
     */
    private JSONObject parseResponse(String funcName, JSONArray data) throws JSONException {
        JSONObject res = new JSONObject();
        JSONObject resData = new JSONObject();
        if (funcName.equals("getSpeed")) {
            resData.put("speed", data.getInt(2));
            res.put("funcName", "getSpeed");
            res.put("data", resData);
            res.put("resultCode", 0);
        } else if (funcName.equals("setSpeed")) {
            resData.put("speed", data.getInt(2));
            res.put("funcName", "setSpeed");
            res.put("data", resData);
            res.put("resultCode", 0);
        } else if (funcName.equals("getAQI")) {
            // The low nibble of byte 3 is the color and its high nibble gives bits 8 to 11 of the
            // AQI, whose low byte is byte 6; e.g. 0x21 and 16 give color 1 and AQI 2*256+16 = 528.
            resData.put("color", data.getInt(3) % 16);
            resData.put("aqi", (data.getInt(3) >> 4 << 8) + data.getInt(6));
            res.put("funcName", "getAQI");
            res.put("data", resData);
            res.put("resultCode", 0);
        } else if (funcName.equals("getFilter")) {
            // Usage hours are big-endian across bytes 2 and 3, e.g. 1 and 44 give 300.
            resData.put("filterUsageHour", (data.getInt(2) << 8) + data.getInt(3));
            resData.put("batteryLevel", data.getInt(5));
            res.put("funcName", "getFilter");
            res.put("data", resData);
            res.put("resultCode", 0);
        } else if (funcName.equals("getSchedule")) {
            resData.put("mode", fromBcd(data.getInt(2)));
            // Byte 3 is turned back into the seven-digit day mask that setSchedule sent.
            resData.put("specifiedDate", encodeSpecifiedDate(data.getString(3)));
            resData.put("startHour", fromBcd(data.getInt(4)));
            resData.put("startMinute", fromBcd(data.getInt(5)));
            resData.put("ScheduledTime", data.getInt(6));
            res.put("funcName", "getSchedule");
            res.put("data", resData);
            res.put("resultCode", 0);
        } else if (funcName.equals("setSchedule")) {
            resData.put("mode", fromBcd(data.getInt(2)));
            resData.put("specifiedDate", encodeSpecifiedDate(data.getString(3)));
            resData.put("startHour", fromBcd(data.getInt(4)));
            resData.put("startMinute", fromBcd(data.getInt(5)));
            resData.put("ScheduledTime", data.getInt(6));
            res.put("funcName", "setSchedule");
            res.put("data", resData);
            res.put("resultCode", 0);
        } else if (funcName.equals("getVersion")) {
            resData.put("deviceModel", data.getString(2));
            resData.put("HWVersion", (data.getInt(3) << 8) + data.getInt(4));
            resData.put("SWVersion", (data.getInt(5) << 8) + data.getInt(6));
            res.put("funcName", "getVersion");
            res.put("data", resData);
            res.put("resultCode", 0);
        }
        else if (funcName.equals("setTime")) {
            resData.put("hour", decodeBcd(data.getInt(2)));
            resData.put("minute", decodeBcd(data.getInt(3)));
            resData.put("second", decodeBcd(data.getInt(4)));
            res.put("funcName", "setTime");
            res.put("data", resData);
            res.put("resultCode", 0);
        }
        else if (funcName.equals("setDate")) {
            // The year is rebuilt from two BCD bytes, e.g. 0x12 and 0x34 give 1234, and returned
            // as text.
            resData.put("year", String.valueOf(decodeBcd(data.getInt(2))*100 + decodeBcd(data.getInt(3))));
            resData.put("month", decodeBcd(data.getInt(4)));
            resData.put("day", decodeBcd(data.getInt(5)));
            resData.put("weekDay", String.valueOf(data.getInt(6)));
            res.put("funcName", "setDate");
            res.put("data", resData);
            res.put("resultCode", 0);
        }
        else {
            res.put("resultCode", -1);
        }

        return res;
    }
    /**
     * Synchronized on the instance so concurrent first commands create one timer. The daemon
     * thread first runs after 100 ms, then every 4000 ms, and does not by itself keep the JVM
     * running.
     */
    private synchronized Timer ensureTimer() {
        if (timer == null) {
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                public void run() {
                    dispatchExpired();
                }
            }, 100, 4000);
        }
        return timer;
    }
    /**
     * Returns null for a frame that fails validation. When several entries share the frame's code,
     * the last one supplies the name and removePendingByCode removes that same last entry, so name
     * and removed entry agree.
     */
    public JSONObject handleResponse(JSONArray data) throws JSONException {
        if (isValidFrame(data)) {
            String funcName = null;
            int tmp = -1;

            synchronized (pendingLock) {
                for (int i = 0; i < pendingCommands.length(); i++) {
                    if (Integer.parseInt(pendingCommands.getJSONObject(i).get("funcCode").toString()) == data.getInt(1)) {
                        funcName = pendingCommands.getJSONObject(i).get("funcName").toString();
                        tmp = i;
                    }
                }
                if (tmp != -1) {
                    removePendingByCode((Integer) pendingCommands.getJSONObject(tmp).get("funcCode"));
                }
            }

            if (tmp != -1) {
                return parseResponse(funcName, data);
            } else {
                // No pending entry had this code, so the frame is taken as a report the device
                // sent on its own.
                return buildUnsolicitedUpdate(data.getInt(1), data);
            }

        } else {
            return null;
        }
    }

    /**
     * The pending entry is recorded before the frame is assembled, so the timeout clock starts at
     * build time. E.g. setSpeed with {speed: "3"} gives [88, 5, 3, 0, 0, 0, 0, 6, 13], where 6 is
     * 5 XOR 3.
     */
    public JSONArray buildCommand(String funcName, JSONObject params, TimeoutListener tmpListener) throws JSONException {
        listener = tmpListener;
        int funcCode = getCommandCode(funcName);
        String paramType = getParamType(funcName);
        JSONArray command = new JSONArray();
        // An unknown name records nothing and returns an empty array.
        if (funcCode != -1) {

            JSONObject pendingFunc = new JSONObject();
            long currentTime = System.currentTimeMillis();
            pendingFunc.put("funcName", funcName);
            pendingFunc.put("funcCode", funcCode);
            pendingFunc.put("funcTime", currentTime);
            addPending(pendingFunc);
            ensureTimer();
            command.put(88);
            command.put(funcCode);
            JSONObject commandPara = new JSONObject();
            commandPara.put("data", buildParams(funcName, paramType, params));
            for (int i = 0; i < commandPara.getJSONArray("data").length(); i++) {
                command.put(commandPara.getJSONArray("data").getInt(i));
            }
            int checkInt = computeChecksum(command);
            command.put(checkInt);
            command.put(13);
        }
        return command;
    }
}
