/*
 * Parses the places array into PlaceBean objects, and an optional PlaceFilter can drop entries by
 * their type text. Status becomes SUCCESS even when the array is missing or empty, in which case
 * places stays null. reset clears the list and drops it so the object can be parsed again.
 */
package app.api;

import com.galrilor.airindex.bean.PlaceBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesResponse2 extends BaseResponse {
    public ArrayList<PlaceBean> places;
    private PlaceFilter filter;

    public interface PlaceFilter {
        /**
         * Receives the type text of each place; returning true leaves that place out of places.
         */
        boolean shouldSkip(String type);
    }

    @Override
    public void reset() {
        if (places != null) {
            places.clear();
        }
        places = null;
    }

    public PlacesResponse2(){
        super();
    }

    public PlacesResponse2(PlaceFilter filter) {
        this.filter = filter;
    }

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        JSONArray jPlaces = json.optJSONArray("places");
        if(jPlaces != null&& jPlaces.length() > 0){
            // A fresh list replaces any previous one, so parsing twice does not accumulate places.
            places = new ArrayList<>();
            int size = jPlaces.length();
            String type;
            for(int i = 0; i < size; i++){
                JSONObject placeJson = jPlaces.getJSONObject(i);
                type = placeJson.optString("type");
                if (filter == null || !filter.shouldSkip(type)) {
                    PlaceBean bean = new PlaceBean(placeJson);
                    places.add(bean);
                }
            }
        }
        status = BaseResponse.SUCCESS;
    }




}
