/*
 * Parses an ads JSON reply into two lists of FocusAd, splitting each ad by its space id into
 * interstitial ads and all the rest. Each list is created only when its first ad arrives. reset
 * empties and drops both lists so the same object can be parsed again.
 */
package app.api;

import com.galrilor.airindex.bean.FocusAd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsResponse extends BaseResponse {

	private ArrayList<FocusAd> matterAds;
	private ArrayList<FocusAd> interstitialAds;
	
	@Override
	public void reset() {
		super.reset();
		if (matterAds!=null) {
			matterAds.clear();
			matterAds = null;
		}
		if (interstitialAds!=null) {
			interstitialAds.clear();
			interstitialAds = null;
		}
	}
	
	@Override
	public void parse(String jsonData) throws JSONException {
		// "bid": "", "ads": [], "err_code": <int>
		final JSONObject json = new JSONObject(jsonData);

		final int error = json.optInt("err_code");
		// An err_code of 204 returns before status is set, so status keeps its earlier value; a
		// missing err_code reads as 0 and parsing goes on.
		if (error==204) return;
		
		final String bid = json.optString("bid");
		final JSONArray arr = json.optJSONArray("ads");
		if (arr != null){
			final int size = arr.length();
			if (size > 0) {
				for(int i=0; i<size; i++){
					final JSONObject adJson = arr.getJSONObject(i);
					final FocusAd ad = new FocusAd(adJson, bid);
					// Only an exact match on this string sends an ad to interstitialAds; any other
					// spaceId goes to matterAds.
					if ("BravoTia-Interstitial-Android".equals(ad.spaceId)) {
						if (interstitialAds==null) {
							interstitialAds = new ArrayList<FocusAd>();
						}
						interstitialAds.add(ad);
					} else {
						if (matterAds==null) {
							matterAds = new ArrayList<FocusAd>();
						}
						matterAds.add(ad);
					}
				}
			}
		}
		
		status = SUCCESS;
	}

	/**
	 * Returns null rather than an empty list when no ad of this kind was parsed, or after reset.
	 */
	public ArrayList<FocusAd> getMatterAds() {
		return matterAds;
	}

	public ArrayList<FocusAd> getInterstitialAds() {
		return interstitialAds;
	}
}
