/*
 * Parses the AQI endpoint's JSON body into public fields: the place, the latest reading with its
 * icon-style bulletins, pollen and index forecast charts, the first history trend, health advice
 * cards, source names and subordinate places. parse builds the root object, hands each optional
 * section to a helper, and sets status to SUCCESS only after every helper returns. A JSONException
 * from a helper propagates out of parse. Absent or empty sections leave their field null rather
 * than an empty list.
 */
package com.galrilor.airindex.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.BaseResponse;
import app.util2.ViewUtils;

/** AQI接口的响应 */
public class AirReport extends BaseResponse {
	
	public PlaceBean place;
	
	public LatestBean latest;
	// 花粉的数据
	public ChartData pollen;
	public ChartData index;
	// 公告板
	public ArrayList<BulletinBean> bulletins;
	// 实况
	public TrendBean history;
	// 健康建议
	public ArrayList<InfoCard> healthAdvices;
	// 数据提供来源
	public ArrayList<String> sources;
	// 下属地点
    public ArrayList<PlaceBean> subordinatePlaces;

	@Override
	public void parse(String json)throws JSONException{
		JSONObject root = new JSONObject(json);
		
		JSONObject _place = root.optJSONObject("place");
		JSONArray _healthAdvices = root.optJSONArray("health_advice");
        JSONObject _latest = root.optJSONObject("latest");
		JSONArray _history = root.optJSONArray("history");
		JSONArray _indices = root.optJSONArray("forecast");
		JSONArray _sources = root.optJSONArray("sources");
		// 下属地点
        JSONArray _subordinate_places = root.optJSONArray("subordinate_places");

		// Each entry is read with optJSONObject, so an entry that is not an object is passed to
		// PlaceBean as null instead of raising an exception.
		parseSubordinatePlaces(_subordinate_places);
		// 获取地点
		if(_place != null){
			this.place = new PlaceBean(_place);
		}
		
        if(_latest != null){
            latest = new LatestBean(_latest);
            // 获取提醒
            JSONArray _bulletins = _latest.optJSONArray("bulletins");
            parseBulletins(_bulletins);
        }
		// 获取健康建议
        parseHealthAdvices(_healthAdvices);
		// 获取实况
		parseHistory(_history);
		// 获取实时预报
		parseIndices(_indices);
		// 获取数据来源.
		parseSources(_sources);
		
		// Reached only if no helper threw; on a JSONException this assignment is skipped.
		status = SUCCESS;
	}
	
	/**通知栏信息-过滤非图标形式的*/
    private void parseBulletins(JSONArray _bulletins)throws JSONException{
	    if(_bulletins == null)return;
        final int total = _bulletins.length();
        if(total == 0)return;
        bulletins = new ArrayList<>();
        // Entries whose style is missing or not icon are dropped, so bulletins can end up an empty
        // list rather than null when none qualify.
        for(int ii=0; ii<total; ++ii){
            JSONObject one = _bulletins.getJSONObject(ii);
            String style = one.optString("style");
            if("icon".equals(style)){
                BulletinBean bean = new BulletinBean(one);
                bulletins.add(bean);
            }
        }
    }
	
	// 数据来源
	private void parseSources(JSONArray _sources) throws JSONException  {
		if(_sources == null)return;
		final int total = _sources.length();
		if(total == 0)return;
		sources = new ArrayList<>();
		for(int ii=0; ii<total; ++ii){
			String one = _sources.getString(ii);
			sources.add(one);
		}
	}
	
	// 指数预报
	private void parseIndices(JSONArray _indices)throws JSONException{
		if(_indices == null)return;
		final int total = _indices.length();
		if(total == 0)return;
		// An entry whose kind is pollen fills pollen; otherwise one whose type is index fills
		// index. A later match overwrites an earlier one, entries matching neither are discarded,
		// and with no match both fields stay null.
		for(int ii=0; ii<total; ++ii){
			JSONObject one = _indices.getJSONObject(ii);
			ChartData bean = new ChartData(one);
			
			if("pollen".equals(bean.kind)){
				pollen = bean;
			}else if("index".equals(bean.type)){
				index = bean;
			}
		}
	}
	
	// 健康建议
	private void parseHealthAdvices(JSONArray _advices)throws JSONException {
		if(_advices == null)return;
		final int total = _advices.length();
		if(total==0)return;
		healthAdvices = new ArrayList<>();
		for(int ii=0; ii<total; ++ii){
			JSONObject one = _advices.getJSONObject(ii);
			InfoCard advice = new InfoCard(one);
			healthAdvices.add(advice);
		}
	}

	private void parseHistory(JSONArray _history) throws JSONException {
		if(_history == null)return;
		if(_history.length() == 0)return;
		// Only the first entry is kept; any later history entries are ignored.
		JSONObject one = _history.getJSONObject(0);
		history = new TrendBean(one);
	}

	private void parseSubordinatePlaces(JSONArray placeArray) {
        if (placeArray == null) return;
        final int total = placeArray.length();
        if (total == 0) return;
        subordinatePlaces = new ArrayList<>();
        for (int ii=0; ii < total; ++ii) {
            JSONObject placeObj = placeArray.optJSONObject(ii);
            subordinatePlaces.add(new PlaceBean(placeObj));
        }
    }

	/**查找对应ID的健康建议*/
	public InfoCard findHealthAdvice(final String kind){
		// Returns the first card whose kind equals the argument. It returns null when the list is
		// reported empty, when kind is null, or when nothing matches.
		if(ViewUtils.isEmptyList(healthAdvices) || kind == null)return null;
		InfoCard result = null;
		for(InfoCard one:healthAdvices){
			if(kind.equals(one.kind)){
				result = one;
				break;
			}
		}
		return result;
	}
}
