/*
 * Builds the JSON objects that tasks return to the web side: code and msg, and with build also
 * data and done.
 */
package helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON objects that the web side reads from a task's callback.
 */
public class CallbackResult {

    public static JSONObject build(int code, String msg, JSONArray data, boolean done) {
        JSONObject result = create(code, msg);
        try {
            // A null data array leaves no data key, since JSONObject.put removes the name when the
            // value is null.
            result.put("data", data);
            result.put("done", done);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONObject create(int code, String msg) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
