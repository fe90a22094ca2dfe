/*
 * Stores port properties as a loose key-to-value map, filled from JSON objects or put calls, and
 * reads them back through typed getters that convert values as they are read. Each getter falls
 * back to a default (false, 0 or null) when the map is empty, the key is absent or the value has a
 * type it does not handle. Later puts and parses overwrite values for the same key, and nothing
 * here ever removes a key.
 */
package io.bravotia.philips.port;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PortPropertiesImpl extends PortProperties {

 

    /**
     * Values keep whatever type the JSON parser or caller gave them; the getters do all
     * conversion.
     */
    private HashMap<String, Object> map = new HashMap<>();

 

    public void putProperties(final String key, final Object val) {
        map.put(key, val);
    }

 
    public void putProperties(final Map<String, Object> newMap) {
        map.putAll(newMap);
    }

 
    /**
     * Boolean values are returned as stored, and strings go through Boolean.parseBoolean, so only
     * "true" in any letter case gives true; a number such as 1 gives false.
     */
    public boolean getBooleanProperty(final String key) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        final Object val = map.get(key);
        if (val == null) {
            return false;
        } else if (val instanceof Boolean) {
            return (boolean) val;
        } else if (val instanceof String) {
            return Boolean.parseBoolean(val.toString());
        }
        return false;
    }

 
    /**
     * Other Number types are truncated through intValue, so 3.9 gives 3; a string that is not a
     * valid int, such as "12a", logs the exception and gives 0.
     */
    public int getIntProperty(final String key) {
        if (map == null || map.isEmpty()) {
            return 0;
        }
        final Object val = map.get(key);
        if (val == null) {
            return 0;
        } else if (val instanceof Integer) {
            return (int) val;
        } else if (val instanceof Number) {
            return ((Number) val).intValue();
        } else if (val instanceof String) {
            try {
                return Integer.parseInt(val.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

 
    public String getStringProperty(final String key) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        final Object val = map.get(key);
        if (val == null) {
            return null;
        } else {
            // Any non-null value, including a nested JSON object or array, is returned as its
            // toString text.
            return String.valueOf(val);
        }
    }

 
    public boolean hasCommand(final String key) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        return map.containsKey(key);
    }

 
    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

 
    @Override
    public void parseProperties(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        Iterator<String> iterator = jsonObject.keys();// 此处的iterator存储的类型为String
        while (iterator.hasNext()) {
            String key = iterator.next();
            // JSON nulls are stored as the JSONObject.NULL sentinel rather than Java null, so
            // hasCommand reports such keys as present.
            map.put(key, jsonObject.get(key));
        }
    }
}
