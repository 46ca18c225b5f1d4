/*
 * Serialises a message id and a request's parameters into the JSON text that is stored as a
 * feedback body.
 */
package com.bravalio.platform.android.utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class XinydUtils {

    /**
     * The request that could not be delivered, as {"mid":mid,"payload":{params}}.
     */
    public static String getFeedbackBody(Map<String, String> params, int mid) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("mid", mid);
        // Each map entry becomes a member of payload; an empty map gives "payload":{}.
        body.put("payload", new JSONObject(params));
        return body.toString();
    }
}
