/*
 * Picks dashboard places from a nearby reply. The first nearby place of type locality is kept
 * separately and the other nearby places are listed. When nearby is absent or empty, the first
 * saved place becomes the locality place instead. getPreferredPlace then searches the list for an
 * allergy reading and getFallbackPlace searches it for a pollutant reading.
 */
package app.api;

import com.galrilor.airindex.bean.DashboardBean;

import app.util2.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyResponse extends BaseResponse {

	public DashboardBean localityPlace;

	private ArrayList<DashboardBean> nearbyPlaces;
	
	@Override
	public void parse(String jsonData) throws JSONException {
		// "nearby": [ {}, ....]
		// or
		// "saved_places": [ {}, ....]
		final JSONObject json = new JSONObject(jsonData);
		final JSONArray nearbyArray = json.optJSONArray("nearby");
		if (nearbyArray != null) {
			final int nearbyCnt = nearbyArray.length();
			if (nearbyCnt > 0) {
				nearbyPlaces = new ArrayList<DashboardBean>();
				for(int i=0; i<nearbyCnt; i++) {
					final JSONObject placeJson = nearbyArray.getJSONObject(i);
					final DashboardBean nearbyPlace = new DashboardBean(placeJson, true);
					// Locality places after the first are dropped, and no locality place is added
					// to nearbyPlaces.
					if ("locality".equals(nearbyPlace.place.type)) {
						if (localityPlace==null) {
							localityPlace = nearbyPlace;
						}
					} else {
						nearbyPlaces.add(nearbyPlace);
					}
				}
				
				// A non-empty nearby array settles the result, so saved_places is never read.
				status = SUCCESS;
				return;
			}
		}
		
		// No nearby places, use the first saved place
		final JSONArray savedPlacesArray = json.optJSONArray("saved_places");
		// If neither array has entries, status keeps its earlier value and localityPlace stays
		// null.
		if (savedPlacesArray != null){
			final int size = savedPlacesArray.length();
			if (size > 0) {
				final JSONObject saved_place = savedPlacesArray.getJSONObject(0);
				localityPlace = new DashboardBean(saved_place, true);

				status = SUCCESS;
			}
		} 
	}

	public DashboardBean getPreferredPlace(){
		if (ViewUtils.isEmpty(nearbyPlaces)) {
			return localityPlace;
		}
		
		// The first nearby place with an allergy reading wins, in list order, and localityPlace is
		// not tested. If none has one, localityPlace is returned when set, otherwise the first
		// nearby place.
		for (DashboardBean dashboardBean : nearbyPlaces) {
			if (dashboardBean.latest.hasAllergyReading()) {
				return dashboardBean;
			}
		}

		DashboardBean preferred = null;
		if (localityPlace!=null) 
			preferred = localityPlace;
		else 
			preferred = nearbyPlaces.get(0);

		return preferred;
	}
	
	public DashboardBean getFallbackPlace(){
		if (ViewUtils.isEmpty(nearbyPlaces)) {
			return localityPlace;
		}
		
		// Same order of choices as getPreferredPlace, but the test is for a pollutant reading.
		for (DashboardBean dashboardBean : nearbyPlaces) {
			if (dashboardBean.latest.hasPollutantReading()) {
				return dashboardBean;
			}
		}

		DashboardBean fallback = null;
		if (localityPlace!=null) 
			fallback = localityPlace;
		else 
			fallback = nearbyPlaces.get(0);

		return fallback;
	}
}
