/*
 * Keeps the user ids read from a JSON object's "userids" array and answers whether a given
 * non-empty id is among them.
 */
package io.bravotia.philips.port;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoProperties extends PortProperties {
    public ArrayList<String> userIds;

 

    public boolean isBoundUserId(final String userId) {
        if (TextUtils.isEmpty(userId) || userIds == null || userIds.isEmpty()) {
            return false;
        }
        return userIds.contains(userId);
    }

 
    @Override
    public boolean isEmpty() {
        // The list is null only until the first non-null parse, so after that even an empty
        // "userids" array counts as data.
        return userIds == null;
    }

 
    @Override
    public void parseProperties(final JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        // Each parse replaces the previous ids; a missing or non-array "userids" leaves the list
        // empty but non-null.
        if (userIds == null) {
            userIds = new ArrayList<>();
        } else {
            userIds.clear();
        }
        JSONArray jsonArray = jsonObject.optJSONArray("userids");
        if (jsonArray != null) {
            int len = jsonArray.length();
            if (len > 0) {
                // Walks from the last index down to 0, so the list holds the ids in reverse order,
                // e.g. [a, b, c] is stored as [c, b, a].
                len--;
                while (len >= 0) {
                    userIds.add(jsonArray.getString(len));
                    len--;
                }
            }
        }
    }
}
