/*
 * Parses a bid reply's seatbid array into PmpAd objects and sorts each by template id into
 * interstitial bids or regular bids. reset clears and nulls both lists before reuse.
 */
package app.api;

import com.galrilor.airindex.bean.PmpAd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidResponse extends BaseResponse {

	private ArrayList<PmpAd> bids;
	private ArrayList<PmpAd> interstitialBids;
	
	@Override
	public void reset() {
		super.reset();
		if (bids!=null) {
			bids.clear();
			bids = null;
		}
		if (interstitialBids!=null) {
			interstitialBids.clear();
			interstitialBids = null;
		}
	}

	@Override
	public void parse(String jsonData) throws JSONException {
		// seatbid: [ {}, {} ]
		final JSONObject json = new JSONObject(jsonData);

		final JSONArray bidJSonArray = json.optJSONArray("seatbid");

		if (bidJSonArray != null){
			final int size = bidJSonArray.length();
			if (size > 0) {
				for(int i=0; i<size; i++){
					final JSONObject bidJson = bidJSonArray.getJSONObject(i);
					final PmpAd pmpAd = new PmpAd(bidJson);
					// Template id 20001 marks an interstitial bid; every other id lands in bids.
					// Each list is created only on its first entry.
					if ("20001".equals(pmpAd.templateId)) {
						if (interstitialBids==null) {
							interstitialBids = new ArrayList<PmpAd>();
						}
						interstitialBids.add(pmpAd);
					} else {
						if (bids==null) {
							bids = new ArrayList<PmpAd>();
						}
						bids.add(pmpAd);
					}
				}
			}
		}

		// Status is set even when seatbid is missing or empty, which leaves both lists null.
		status = SUCCESS;
	}

	public ArrayList<PmpAd> getBids() {
		return bids;
	}

	public ArrayList<PmpAd> getInterstitialBids() {
		return interstitialBids;
	}

}
