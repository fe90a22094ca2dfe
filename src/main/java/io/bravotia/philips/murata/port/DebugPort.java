/*
 * Base for the appliance ports. In debug mode it adds a record of traffic to DICommPort: each put
 * is sent through the superclass and then appended to a running log with a timestamp, and
 * processResponse keeps the latest raw response. getDebugCommand formats both into one block with
 * HTML line breaks. A subclass's pulled data shows up only if its processResponse calls
 * super.processResponse. Whether recording is on is read from DebugLog.isDebug() at construction
 * and again on every call.
 */
package io.bravotia.philips.murata.port;

import com.philips.cdp.dicommclient.port.DICommPort;

import common.DebugLog;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import communication.PortContext;

public abstract class DebugPort<T extends PortProperties> extends DICommPort<T> {

    private final String SIGN_LINE_SEPARATOR = "\r\n";

    /**
     * Created only when debug mode is on at construction; it grows by one line per put and is
     * never cleared.
     */
    private StringBuilder pushCommandRecord;
    /**
     * Only the latest response is kept; each new one replaces it.
     */
    private String pullCommandRecord;

    public DebugPort(PortContext portContext) {
        super(portContext);
        if(DebugLog.isDebug()) pushCommandRecord = new StringBuilder();
    }

    private void recordPullCommand(String data) {
        if(!DebugLog.isDebug()) return;
        pullCommandRecord = data;
    }

    private void recordPushCommand(String key, boolean value) {
        if(!DebugLog.isDebug()) return;

        // Timestamp and entry are joined with no separator, giving lines such as the local date
        // followed by "mode"=true.
        pushCommandRecord.append(new Date().toLocaleString());
        pushCommandRecord.append(String.format("\"%s\"=%s", key, value));
        pushCommandRecord.append(SIGN_LINE_SEPARATOR);
    }

    private void recordPushCommand(String key, int value) {
        if(!DebugLog.isDebug()) return;

        pushCommandRecord.append(new Date().toLocaleString());
        pushCommandRecord.append(String.format("\"%s\"=%s", key, value));
        pushCommandRecord.append(SIGN_LINE_SEPARATOR);
    }

    private void recordPushCommand(String key, String value) {
        if(!DebugLog.isDebug()) return;

        pushCommandRecord.append(new Date().toLocaleString());
        // String values are quoted, for example "name"="value".
        pushCommandRecord.append(String.format("\"%s\"=\"%s\"", key, value));
        pushCommandRecord.append(SIGN_LINE_SEPARATOR);
    }

    private void recordPushCommand(Map<String, Object> map) {
        if(!DebugLog.isDebug()) return;

        pushCommandRecord.append(new Date().toLocaleString());
        pushCommandRecord.append(map.toString());
        pushCommandRecord.append(SIGN_LINE_SEPARATOR);
    }

    /**
     * Wraps the single pair in a map and sends it through the superclass map overload, so it is
     * recorded once, as a string. Example: {"a","b"} is logged as "key"="[a, b]".
     */
    public void putProperties(String propertyName, String[] propertyValue)
    {
        HashMap<String, Object> propertyMap = new HashMap<String, Object>();
        propertyMap.put(propertyName, propertyValue);
        super.putProperties(propertyMap);
        recordPushCommand(propertyName, Arrays.toString(propertyValue));
    }

    @Override
    public void putProperties(String propertyName, boolean propertyValue)
    {
        // Sends first and records afterwards, so an exception from the send leaves no log entry.
        super.putProperties(propertyName, propertyValue);
        recordPushCommand(propertyName, propertyValue);
    }

    @Override
    public void putProperties(String propertyName, int propertyValue)
    {
        super.putProperties(propertyName, propertyValue);
        recordPushCommand(propertyName, propertyValue);
    }

    @Override
    public void putProperties(String propertyName, String propertyValue)
    {
        super.putProperties(propertyName, propertyValue);
        recordPushCommand(propertyName, propertyValue);
    }

    @Override
    public void putProperties(Map<String, Object> propertyMap)
    {
        super.putProperties(propertyMap);
        recordPushCommand(propertyMap);
    }

    @Override
    public Class<T> getPortPropertiesClass() {
        return null;
    }

    @Override
    public void processResponse(String data) {
        // Only records the text; parsing it is left to the subclasses.
        recordPullCommand(data);
    }

    public String getDebugCommand() {
        // Returns null outside debug mode, so callers must check for it.
        if(!DebugLog.isDebug()) return null;
        // Example: port "air" gives "air:" followed by the last response, then "put command:" with
        // the push log, each separated by <br>.
        return String.format("%s:<br>%s<br><br>put command:<br>%s<br>#####################################################<br><br><br>",
                getDICommPortName(), pullCommandRecord, pushCommandRecord);
    }
}
