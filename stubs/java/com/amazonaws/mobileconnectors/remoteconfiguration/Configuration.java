package com.amazonaws.mobileconnectors.remoteconfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the remote configuration library's configuration: a JSON document.
 */
public class Configuration {
    private final String mJson;

    Configuration(String json) {
        mJson = json;
    }

    public JSONObject getAsJsonObject() {
        try {
            return new JSONObject(mJson);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAsJsonString() {
        return mJson;
    }
}
