/*
 * Stores the key-value pairs of a JSON "reported" object and reads them back as int, string or
 * boolean, with fallback defaults.
 */
package app.cloud;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportedState {

    private HashMap<String, Object> values = new HashMap<>();

    /**
     * Numbers are truncated with intValue and strings are parsed; for example, "12" gives 12, 3.9
     * gives 3, and "abc" or a missing key gives 0.
     */
    public int getInt(String property) {
        if (values == null || values.isEmpty())
            return 0;
        Object val = values.get(property);
        if (val == null)
            return 0;
        if (val instanceof Integer)
            return (int) val;
        if (val instanceof Number)
            return ((Number) val).intValue();
        if (val instanceof String)
            try {
                return Integer.parseInt(val.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        return 0;
    }

    /**
     * Returns null only when the map is empty; a missing key otherwise yields the text "null".
     */
    public String getString(String property) {
        if (values == null || values.isEmpty())
            return null;
        return String.valueOf(values.get(property));
    }

    public String getValuesString() {
        return values.toString();
    }

    /**
     * Only true Booleans, or strings equal to "true" ignoring case, give true.
     */
    public boolean getBoolean(String property) {
        if (values == null || values.isEmpty())
            return false;
        Object val = values.get(property);
        if (val == null)
            return false;
        if (val instanceof Boolean)
            return (boolean) val;
        if (val instanceof String)
            return Boolean.parseBoolean(val.toString());
        return false;
    }

    /**
     * Returns false only when there is no "reported" object. Keys merge into the existing values
     * and overwrite same names, and a read error still returns true.
     */
    public boolean loadReported(JSONObject o) {
        try {
            JSONObject reported = o.optJSONObject("reported");
            if (reported == null)
                return false;
            Iterator<String> keys = reported.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, reported.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
