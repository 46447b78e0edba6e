package com.velribex.app.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the WebView engine's feature list: the message listener of MessageBridge is there. */
@Implements(WebViewFeature.class)
public class MessageFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        // Every other feature reads as unsupported, whatever the engine supports.
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
