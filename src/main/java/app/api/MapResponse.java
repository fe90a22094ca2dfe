/*
 * Parses a map reply into MapPoints grouped by reading kind, plus a sorted list of the distinct
 * kinds as AirReading entries. Each place adds one point per entry in latest.readings, and every
 * point is tagged with the place's map_point_mode. The first reading seen for a kind supplies that
 * kind's type and name in kinds.
 */
package app.api;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.galrilor.airindex.bean.AirReading;
import com.galrilor.airindex.bean.PlaceBean;

import mapdata.MapPoint;
import app.util2.BeanNameComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapResponse extends BaseResponse {

	// Items of Map readings
	public HashMap<String, ArrayList<MapPoint>> readingsByKind;
	/**
	 * One AirReading per distinct kind, sorted with BeanNameComparator after all places are read.
	 */
	public ArrayList<AirReading> kinds;
	
	@Override
	public void parse(String jsonData) throws JSONException {
		// "map": [ {"place": {}, "latest": { "readings": [] }  }, ...]
		final JSONObject json = new JSONObject(jsonData);
		// Parse map places
		final JSONArray mapArray = json.optJSONArray("map");
		// An absent or empty map returns before status is set, leaving readingsByKind and kinds
		// null.
		if (mapArray == null) return;
		
		final int size = mapArray.length();
		if (size <= 0) return;
		
		SimpleArrayMap<String, AirReading> cityMap = new ArrayMap<String, AirReading>();
		readingsByKind = new HashMap<String, ArrayList<MapPoint>>();
		ArrayList<AirReading> cityList = null;
		for (int i=0; i<size; i++){
			final JSONObject placeJson = mapArray.getJSONObject(i);
			// { place:{}, latest:{}  }
			final PlaceBean placeBean = new PlaceBean(placeJson.optJSONObject("place"));
			final JSONObject latest = placeJson.optJSONObject("latest");
			// A place with no latest object, or with no readings, adds nothing and is skipped
			// without notice.
			if (latest == null) continue;

			final String mode = placeJson.optString("map_point_mode");
			
			// Load readings
			final JSONArray reading = latest.optJSONArray("readings");
			if (reading == null) continue;
			final int readingSize = reading.length();
			if (readingSize < 1) continue;
			
			for(int y=0; y<readingSize;y++) {
                final JSONObject readingJson = reading.getJSONObject(y);
                final String kind = readingJson.optString("kind");
                // cityMap removes duplicates by kind. If two places both report kind X, only the
                // first place's type and name become the AirReading for X, but both places still
                // add a point.
                AirReading city = cityMap.get(kind);
                if (city == null) {
                    city = new AirReading(readingJson.optString("type"), kind, readingJson.optString("name"));
                    cityMap.put(kind, city);
                }

                // Categorize by kind
                ArrayList<MapPoint> list = readingsByKind.get(kind);
                if (list == null) {
                    list = new ArrayList<MapPoint>();
                    readingsByKind.put(kind, list);
                }
                // Get one MapPoint
                final MapPoint point = new MapPoint(placeBean.name, placeBean.placeId, placeBean.latitude, placeBean.longitude, readingJson);
                point.mode = mode;
                // Add a map-point
                list.add(point);
            }
		}
		
		// ArrayMap stores its entries in arrays, so valueAt with indexes 0 to size-1 copies every
		// kind into the list before sorting.
		final int cityCnt = cityMap.size();
		cityList = new ArrayList<AirReading>();
		for (int i=0; i<cityCnt; i++) {
			cityList.add(cityMap.valueAt(i));
		}
		Collections.sort(cityList, new BeanNameComparator());
		kinds = cityList;

		status = SUCCESS;
	}

}
