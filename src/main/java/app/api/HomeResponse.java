/*
 * Parses the home payload. The optional conf and standards objects are handed to app-wide
 * singletons, and each nearby entry becomes a DashboardBean whose place is also added to places.
 * parse turns the text into JSON and parseBody does the rest, catching its own errors, so only
 * malformed JSON text reaches handleResponse as an exception.
 */
package app.api;

import com.galrilor.airindex.bean.AppConfig;
import com.galrilor.airindex.bean.DashboardBean;
import com.galrilor.airindex.bean.PlaceBean;
import com.galrilor.airindex.bean.StandardConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeResponse extends BaseResponse {
    public ArrayList<PlaceBean> places = new ArrayList<>();
    public ArrayList<DashboardBean> nearbyItems;

    private boolean parseBody(JSONObject j) {
        try {
            JSONObject conf = j.optJSONObject("conf");
            JSONObject std = j.optJSONObject("standards");
            JSONArray nearby = j.optJSONArray("nearby");

            // A missing section is skipped rather than treated as an error.
            if (conf != null) {
                AppConfig.getInstance().parseConfig(conf);
            }

            if (std != null) {
                StandardConfig.getInstance().parseStandards(std);
            }

            if (nearby != null) {
                int count = nearby.length();
                // nearbyItems stays null unless at least one nearby entry exists, while places is
                // the list created at construction and may stay empty.
                if (count > 0) {
                    nearbyItems = new ArrayList<DashboardBean>();
                    // 有附近
                    for(int i = 0; i < count; i++) {
                        JSONObject temp = nearby.getJSONObject(i);
                        DashboardBean item = new DashboardBean(temp, true);
                        nearbyItems.add(item);
                        places.add(item.place);
                    }
                }
            }
            status = BaseResponse.SUCCESS;
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Configs already applied and items already added before the failure remain in place.
            status = PARSE_ERROR;
            return false;
        }
    }

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject j = new JSONObject(jsonString);
        parseBody(j);
    }
}
