/*
 * Stand-in for the APICloud engine's ModuleResult (com.uzmap.pkg.uzcore.uzmodule.ModuleResult):
 * the value that a *_sync method returns to JavaScript.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {
    private final Object value;

    public ModuleResult(boolean value) {
        this.value = value;
    }

    public ModuleResult(int value) {
        this.value = value;
    }

    public ModuleResult(String value) {
        this.value = value;
    }

    public ModuleResult(JSONObject value) {
        this.value = value;
    }

    /** What JavaScript receives. */
    public Object getValue() {
        return value;
    }
}
