/*
 * Builds a NetworkCheckSet for each entry of pair_checklist. Status becomes SUCCESS only when that
 * array exists and is non-empty; otherwise status is left unchanged, so an empty list is not a
 * success.
 */
package app.api;

import com.galrilor.airindex.bean.NetworkCheckSet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PairChecklistResponse extends BaseResponse {
    public ArrayList<NetworkCheckSet> checklist = new ArrayList<>();

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject j = new JSONObject(jsonString);
        JSONArray list = j.optJSONArray("pair_checklist");

        if(list != null) {
            int len;
            if(list != null && (len = list.length()) != 0) {
                for (int i = 0; i < len; i++) {
                    // getJSONObject throws on a non-object entry, which handleResponse turns into
                    // PARSE_ERROR, with the earlier entries already added to checklist.
                    JSONObject item = list.getJSONObject(i);
                    NetworkCheckSet check = new NetworkCheckSet(item);
                    checklist.add(check);
                }
                status = SUCCESS;
            }
        }
    }
}
