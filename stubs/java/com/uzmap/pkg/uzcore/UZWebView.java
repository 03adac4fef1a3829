/*
 * Stand-in for the APICloud engine's web view (com.uzmap.pkg.uzcore.UZWebView). The engine is a
 * host program that no registry serves; this holds only the Android Context the engine runs in.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {
    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
