/*
 * Turns each entry of the pieces array into an ImageBounds and then marks the response successful.
 */
package app.api;

import com.galrilor.airindex.bean.ImageBounds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PiecesResponse extends BaseResponse {
    public ArrayList<ImageBounds> pieces;

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject j = new JSONObject(jsonString);
        // optJSONArray gives null when pieces is absent, so length() then throws and
        // handleResponse records PARSE_ERROR.
        JSONArray jsonArray = j.optJSONArray("pieces");
        pieces = new ArrayList<>();
        int size = jsonArray.length();
        for(int i = 0; i < size; i++){
            ImageBounds ib = new ImageBounds(jsonArray.optJSONObject(i));
            pieces.add(ib);
        }
        status = BaseResponse.SUCCESS;
    }
}
