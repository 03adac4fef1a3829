/*
 * Stand-in for the APICloud engine's call context (com.uzmap.pkg.uzcore.uzmodule.UZModuleContext):
 * the parameters of one JavaScript call as JSON, and success() to answer that call.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    /** Receives each result that a module hands back for the call. */
    public interface Callback {
        void onResult(JSONObject result, boolean deleteCallback);
    }

    private final JSONObject params;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public long optLong(String name) {
        return params.optLong(name);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public Object opt(String name) {
        return params.opt(name);
    }

    /** deleteCallback false keeps the call's callback for later results. */
    public void success(JSONObject result, boolean deleteCallback) {
        callback.onResult(result, deleteCallback);
    }
}
