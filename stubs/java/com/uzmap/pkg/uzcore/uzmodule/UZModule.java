/*
 * Stand-in for the APICloud engine's module base class (com.uzmap.pkg.uzcore.uzmodule.UZModule).
 * The engine calls a module's jsmethod_* methods; this keeps only what the modules call.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context getContext() {
        return webView.getContext();
    }

    /** Hands the request to the activity that the engine runs in. */
    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) getContext()).startActivityForResult(intent, requestCode);
    }
}
