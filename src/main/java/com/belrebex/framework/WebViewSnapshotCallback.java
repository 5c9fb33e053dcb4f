/*
 * Once the web view reports its visual state is ready, draws it into a new bitmap and passes that
 * bitmap, tagged with the request id, to captureDraw.
 */
package com.belrebex.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

public final class WebViewSnapshotCallback extends WebView.VisualStateCallback {
    public final FeralOffscreenWebView view;
    public final int requestId;

    public WebViewSnapshotCallback(FeralOffscreenWebView inView, int inRequestId) {
        super();
        this.view = inView;
        this.requestId = inRequestId;
    }

    @Override
    public final void onComplete(long requestToken) {
        // Adding 0.5 before the int cast rounds the size to the nearest pixel, e.g. 99.6 becomes
        // 100.
        Bitmap bitmap = Bitmap.createBitmap((int) (this.view.width + 0.5), (int) (this.view.height + 0.5), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        this.view.draw(canvas);
        FeralOffscreenWebView.captureDraw(bitmap, this.requestId);
    }
}
