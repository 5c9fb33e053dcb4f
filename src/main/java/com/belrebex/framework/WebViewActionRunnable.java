/*
 * Performs one action on the activity's offscreen web view, chosen by mode. Mode 0 loads payload
 * as a URL, and any other mode posts payload as a web message. Nothing happens when the view is
 * null.
 */
package com.belrebex.framework;

import android.net.Uri;
import android.webkit.WebMessage;

public final class WebViewActionRunnable implements Runnable
{
    public final int               mode;
    public final FeralGameActivity activity;
    public final String            payload;
    
    public WebViewActionRunnable(final FeralGameActivity activity, final String payload, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }
    
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final FeralOffscreenWebView offscreenWebView = this.activity.offscreenWebView;
                if (offscreenWebView != null) {
                    offscreenWebView.loadUrl(this.payload);
                }
                break;
            }
            default: {
                final FeralOffscreenWebView offscreenWebView = this.activity.offscreenWebView;
                if (offscreenWebView != null) {
                    // WebView methods must be called on the thread that created the view, so this
                    // runnable has to run on that thread.
                    offscreenWebView.postWebMessage(new WebMessage(this.payload), Uri.EMPTY);
                }
                break;
            }
        }
    }
}
