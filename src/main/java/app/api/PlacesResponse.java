/*
 * Parses a places reply. It first hands conf and standards to the AppConfig and StandardConfig
 * singletons. It then builds DashboardBeans for nearby and saved places and gathers every place
 * into allPlaces, nearby ones first.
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

public class PlacesResponse extends BaseResponse {

	// All loaded places
	public ArrayList<PlaceBean> allPlaces = new ArrayList<PlaceBean>();
	// Nearby places
	public ArrayList<DashboardBean> nearbyPlaces;
	// Saved places
	public ArrayList<DashboardBean> savedPlaces;
	
	@Override
	public void parse(String jsonData) throws JSONException {
		// nearby: [], saved_places: [], conf: {}, standards: {}, ...
		final JSONObject json = new JSONObject(jsonData);
		final JSONObject conf = json.optJSONObject("conf");
		final JSONObject standards = json.optJSONObject("standards");
		final JSONArray nearbyArray = json.optJSONArray("nearby");
		final JSONArray savedPlacesArray = json.optJSONArray("saved_places");
		
		// Config parsing comes first, as a side effect on shared singletons, before any place is
		// built.
		if (conf!=null) {
			final AppConfig appConfig = AppConfig.getInstance();
			appConfig.parseConfig(conf);
		}
		
		if (standards!=null) {
			final StandardConfig standardConfig = StandardConfig.getInstance();
			standardConfig.parseStandards(standards);
		}
		
		if (nearbyArray != null) {
			final int nearbyCnt = nearbyArray.length();
			if (nearbyCnt > 0) {
				nearbyPlaces = new ArrayList<DashboardBean>();
				for (int i=0; i<nearbyCnt; i++) {
					final JSONObject nearbyJson = nearbyArray.getJSONObject(i);
					// The flag is true for nearby entries and false for saved ones; this is the
					// only difference in how the two arrays are built.
					final DashboardBean dashboard = new DashboardBean(nearbyJson, true);
					nearbyPlaces.add(dashboard);
					allPlaces.add(dashboard.place);
				}
			}
		}
		
		if (savedPlacesArray != null) {
			final int savedCnt = savedPlacesArray.length();
			if (savedCnt > 0) {
				savedPlaces = new ArrayList<DashboardBean>();
				for (int i=0; i<savedCnt; i++) {
					final JSONObject savedJson = savedPlacesArray.getJSONObject(i);
					final DashboardBean dashboard = new DashboardBean(savedJson, false);
					savedPlaces.add(dashboard);
					allPlaces.add(dashboard.place);
				}
			}
		}
		
		// Status becomes SUCCESS even when every key is missing. In that case nearbyPlaces and
		// savedPlaces stay null and allPlaces gains nothing.
		status = SUCCESS;
	}

}
