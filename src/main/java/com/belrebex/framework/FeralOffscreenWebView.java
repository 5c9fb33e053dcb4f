/*
 * WebView subclass whose static helpers pass a property store's get, set, register and reset calls
 * straight to native code. Its nested WebViewInterface exposes those calls to page JavaScript as
 * string results. captureDraw hands a bitmap and an id to native code.
 */
package com.belrebex.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import java.util.Objects;

public class FeralOffscreenWebView extends WebView {
    public int width;
    public int height;

    public FeralOffscreenWebView(Context context) {
        super(context);
    }

    public static String getProperty(String json, String name) {
        // Arguments go through in the same positions, while the native parameter names are listed
        // in a different order, so go by position.
        return nativeGetPropertyValue(json, name);
    }

    public static boolean setProperty(String json, String name, String value) {
        return nativeSetPropertyValue(json, name, value);
    }

    public static boolean resetProperties() {
        return nativeResetPropertyList();
    }

    public static boolean addProperty(String json, String name, String value) {
        return nativeRegisterProperty(json, name, value);
    }

    private static native boolean nativeRegisterProperty(String name, String json, String contents);

    private static native String nativeGetPropertyValue(String name, String json);

    private static native boolean nativeSetPropertyValue(String name, String json, String value);

    private static native boolean nativeResetPropertyList();

    private static native boolean onCaptureDraw(Object bitmap, int id);

    public static void captureDraw(Bitmap bitmap, int id) {
        // The native boolean result is dropped.
        onCaptureDraw(bitmap, id);
    }

    /**
     * Extends WebViewClient for the error callback while also carrying JavascriptInterface
     * methods; on current Android versions only annotated public methods can be reached from page
     * script.
     */
    public static class WebViewInterface extends WebViewClient {
        @SuppressWarnings("UnusedDeclaration")
        @JavascriptInterface
        @Keep
        public String log(String text) {
            // The text is ignored, and the call always answers "success".
            return "success";
        }

        @SuppressWarnings({"UnusedDeclaration", "RedundantSuppression"})
        @JavascriptInterface
        @Keep
        public String setPropertyValue(String json, String name, String value) {
            // Turns the native boolean into "success" or null, the same convention the reset and
            // register methods use.
            return setProperty(json, name, value) ? "success" : null;
        }

        @SuppressWarnings("UnusedDeclaration")
        @JavascriptInterface
        @Keep
        public String resetPropertyList() {
            return resetProperties() ? "success" : null;
        }

        @JavascriptInterface
        @Keep
        public String registerProperty(String id, String url, String stats) {
            // id, url and stats are forwarded by position as the json, name and value of
            // addProperty.
            return addProperty(id, url, stats) ? "success" : null;
        }

        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Objects.toString(request);
            Objects.toString(error);
        }

        @SuppressWarnings({"UnusedDeclaration", "RedundantSuppression"})
        @JavascriptInterface
        @Keep
        public String getPropertyValue(String json, String name) {
            // Returns the native string as given, with no success marker.
            return getProperty(json, name);
        }
    }
}
