package app.api;

import com.galrilor.airindex.bean.NewsItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of feeds: {"feeds": [news item, ...]}.
 */
public class FeedsResponse extends BaseResponse {
    private ArrayList<NewsItem> newsList = new ArrayList<>();

    @Override
    public void parse(String jsonString) throws JSONException {
        JSONObject j = new JSONObject(jsonString);
        JSONArray feeds = j.optJSONArray("feeds");
        if (feeds != null) {
            for (int i = 0; i < feeds.length(); i++) {
                newsList.add(new NewsItem(feeds.getJSONObject(i)));
            }
        }
        status = SUCCESS;
    }

    public ArrayList<NewsItem> getNewsList() {
        return newsList;
    }
}
