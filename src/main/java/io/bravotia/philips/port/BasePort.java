/*
 * Provides the common base for the port classes. It wraps the inherited put calls so that, while
 * AppLog debug is on, each put is added to a timestamped text log, and processResponse keeps the
 * latest raw response. buildReport combines the port name, that response and the put log into one
 * HTML-style block. Nothing in this class clears the log, so it keeps growing with every put
 * logged while debug is on.
 */
package io.bravotia.philips.port;

import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import app.philips.devicedisplay.AppLog;
import port.Command;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class BasePort<T extends PortProperties> extends Command<T> {
    /**
     * Created at construction if debug is enabled, otherwise on the first put logged with debug on.
     */
    private StringBuilder log;
    /**
     * Holds the most recent response text, and is updated only while debug is on.
     */
    private String command;

    public BasePort(CommunicationChannel channel) {
        super(channel);

        if (AppLog.isDebugEnabled()) {
            log = new StringBuilder();
        }
    }

    private void setCommand(String command) {
        if (!AppLog.isDebugEnabled()) {
            return;
        }

        this.command = command;
    }

    /**
     * Each entry is the local date string, then "key"="value", then CRLF. For example,
     * resourcePath "mode" with command "A" appends the date followed by "mode"="A".
     */
    private void logPair(String key, String value) {
        if (!AppLog.isDebugEnabled()) {
            return;
        }

        // The log is null when debug was off at construction and has since been turned on.
        if (log == null) { log = new StringBuilder(); }
        log.append(new java.util.Date().toLocaleString());
        log.append(String.format("\"%s\"=\"%s\"", key, value));
        log.append("\r\n");
    }

    private void logMap(Map<String, Object> pairs) {
        if (!AppLog.isDebugEnabled()) {
            return;
        }

        if (log == null) { log = new StringBuilder(); }
        log.append(new java.util.Date().toLocaleString());
        log.append(pairs.toString());
        log.append("\r\n");
    }

    /**
     * Only records the response. Subclasses call super before parsing so their response reaches
     * the report.
     */
    @Override
    public void processResponse(String msgToPost) {
        setCommand(msgToPost);
    }

    @Override
    public void putProperty(String resourcePath, String command) {
        super.putProperty(resourcePath, command);
        logPair(resourcePath, command);
    }

    @Override
    public void putProperties(Map<String, Object> cpPairs) {
        super.putProperties(cpPairs);
        logMap(cpPairs);
    }

    /**
     * Returns null when debug is off. If nothing has been recorded yet, String.format writes the
     * text "null" in place of the missing response or log.
     */
    public String buildReport() {
        if (!AppLog.isDebugEnabled()) {
            return null;
        }

        return String.format("%s:<br>%s<br><br>put command:<br>%s<br>#####################################################<br><br><br>",
                getPortName(), command, log);
    }

    /**
     * Sends through super.putProperties directly, which skips this class's override, so the map is
     * not logged a second time. The array is logged as one pair instead: {"a","b"} becomes "[a,
     * b]".
     */
    public void putArray(String key, String[] values) {
        HashMap<String, Object> pairs = new HashMap<>();
        pairs.put(key, values);
        super.putProperties(pairs);
        logPair(key, Arrays.toString(values));
    }
}
