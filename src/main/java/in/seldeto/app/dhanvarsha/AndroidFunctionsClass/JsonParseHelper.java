/*
 * Returns the array under key in a JSON object text; malformed text or a missing or non-array key
 * throws JSONException.
 */
package in.seldeto.app.dhanvarsha.AndroidFunctionsClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParseHelper {

    public JSONArray getParseJsonArray(String json, String key) throws JSONException {
        return new JSONObject(json).getJSONArray(key);
    }
}
