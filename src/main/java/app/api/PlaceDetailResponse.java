/*
 * Parses a place detail payload into the place name, the available chart fields and the rankings,
 * then marks success. Each section is optional: a missing place leaves placeName null, and an
 * absent or empty array leaves its list null rather than empty.
 */
package app.api;

import com.galrilor.airindex.bean.ChartRequestBean;
import com.galrilor.airindex.bean.RankingBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailResponse extends BaseResponse {
    public String placeName;
    public ArrayList<ChartRequestBean> availableFields;
    public ArrayList<RankingBean> rankings;

    private void parsePlace(JSONObject place) {
        if (place == null) return;
        placeName = place.optString("name");
    }

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        parsePlace(json.optJSONObject("place"));

        JSONArray temp = json.optJSONArray("available_fields");
        int count;
        // Short-circuit evaluation assigns count only when temp is non-null, and the same variable
        // is reused for the rank array.
        if (temp != null && (count = temp.length()) > 0) {
            availableFields = new ArrayList<>();
            for(int i = 0; i < count; i++) {
                // getJSONObject throws for a non-object entry, so one bad item fails the whole
                // parse through handleResponse.
                JSONObject t = temp.getJSONObject(i);
                ChartRequestBean item = new ChartRequestBean(t);
                availableFields.add(item);
            }
        }

        temp = json.optJSONArray("rank");
        if (temp != null && (count = temp.length()) > 0) {
            rankings = new ArrayList<RankingBean>();
            for(int i = 0; i < count; i++) {
                JSONObject t = temp.getJSONObject(i);
                RankingBean item = new RankingBean(t);
                rankings.add(item);
            }
        }
        status = BaseResponse.SUCCESS;
    }
}
