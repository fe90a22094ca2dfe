package app.api;

import com.galrilor.airindex.bean.TrendBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * History of one place or device: the first entry of "history", as the detail call answers it.
 */
public class HistoryResponse2 extends BaseResponse {
    public TrendBean trend;

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject j = new JSONObject(jsonString);
        // history: [{name, type, kind, interval, data: []}]; trend stays null without one.
        JSONArray history = j.optJSONArray("history");
        if (history != null && history.length() > 0) {
            trend = new TrendBean(history.getJSONObject(0));
        }
        status = SUCCESS;
    }

    @Override
    public void reset() {
        trend = null;
    }
}
