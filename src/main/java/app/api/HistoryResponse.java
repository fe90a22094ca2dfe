/*
 * Parses a history reply into a nested map keyed by reading kind, then by time string, holding the
 * MapPoints of every place with a reading at that time. parse walks the map array, builds a
 * PlaceBean for each item and passes its history array to parseHistory. parseHistory merges into
 * the shared historyByKindAndTime map and needs that map to exist, so it can only run after parse
 * has created it.
 */
package app.api;

import com.galrilor.airindex.bean.PlaceBean;

import mapdata.MapPoint;
import app.util2.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryResponse extends BaseResponse {

	/**
	 * The inner LinkedHashMap keeps times in first-seen order across places. For example, one
	 * place with times t1 and t2 followed by another with t2 and t3 gives the order t1, t2, t3.
	 */
	public HashMap<String, LinkedHashMap<String, ArrayList<MapPoint>>> historyByKindAndTime;

	private void parseHistory(final PlaceBean placeBean, final JSONArray historyArray) throws JSONException {
		if (historyArray == null) return;
		
		final int size = historyArray.length();
		if (size == 0) return;
		
		for (int i=0; i<size; i++) {
			final JSONObject json = historyArray.getJSONObject(i);
			// "kind":String, "data":[{"time":.., "value":.., "color":.. }, ..]
			final String kind = json.optString("kind");
			// Places that report the same kind share one time map, so readings from different
			// places at the same time go into the same list.
			LinkedHashMap<String, ArrayList<MapPoint>> timeStampHistory = historyByKindAndTime.get(kind);
			if (timeStampHistory == null) {
				timeStampHistory = new LinkedHashMap<String, ArrayList<MapPoint>>();
				// Store to hash-map
				historyByKindAndTime.put(kind, timeStampHistory);
			}
			// Parse history readings, data: [{}]
			final JSONArray dataArray = json.optJSONArray("data");
			final int dataSize = dataArray == null ? 0 : dataArray.length();
			for (int j=0; j<dataSize;j++) {
				final JSONObject data = dataArray.getJSONObject(j);
				// {"time": "", "value": "", "color": ""}
				final String time = data.optString("time");
				ArrayList<MapPoint> points = timeStampHistory.get(time);
				if (points == null) {
					points = new ArrayList<MapPoint>();
					// Add to map
					timeStampHistory.put(time, points);
				}
				
				// Each reading gets its own MapPoint that carries the place's name, id and
				// coordinates plus this reading's value and color.
				final MapPoint point = new MapPoint(placeBean.name, placeBean.placeId, placeBean.latitude, placeBean.longitude);
				point.value = data.optString("value");
				point.setColor(ViewUtils.getColor(data, "color"));
				
				points.add(point);
			}
		}
	}
	
	@Override
	public void parse(String jsonData) throws JSONException {
		final JSONObject json = new JSONObject(jsonData);
		// Parse map places, map: [{}]
		final JSONArray mapArray = json.optJSONArray("map");
		// A missing or empty map returns early, leaving historyByKindAndTime null and status
		// unchanged.
		if (mapArray == null) return;
		
		final int size = mapArray.length();
		if (size <= 0) return;
		
		historyByKindAndTime = new HashMap<String, LinkedHashMap<String, ArrayList<MapPoint>>>();

		for (int i=0; i<size; i++) {
			final JSONObject mapItem = mapArray.getJSONObject(i);
			// { place:{}, history:[]  }
			final PlaceBean placeBean = new PlaceBean(mapItem.optJSONObject("place"));
			// Load history
			parseHistory(placeBean, mapItem.optJSONArray("history"));
		}
		
		status = SUCCESS;
	}
	
}
