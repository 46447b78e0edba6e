package com.velribex.app.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView engine's message bridge (androidx.webkit's addWebMessageListener needs
 * a real WebView engine). It keeps each view's listener with its object name and origin rules,
 * and lets a run post a page message as the engine delivers one: only from an origin that the
 * rules allow, with the frame flag and a reply proxy that collects the app's replies.
 */
@Implements(WebViewCompat.class)
public class MessageBridge {
    private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();

    private static final class Listener {
        final Set<String> origins;
        final WebViewCompat.WebMessageListener listener;

        Listener(Set<String> origins, WebViewCompat.WebMessageListener listener) {
            this.origins = origins;
            this.listener = listener;
        }
    }

    @Implementation
    protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
            WebViewCompat.WebMessageListener listener) {
        LISTENERS.computeIfAbsent(view, v -> new HashMap<>())
            .put(name, new Listener(origins, listener));
    }

    /**
     * Posts data through the page object name of view from a frame of origin. Returns the replies,
     * or null when the page has no such object there (no listener, or the origin is not allowed).
     */
    public static List<String> post(WebView view, String name, String data, String origin,
            boolean mainFrame) {
        Listener entry = LISTENERS.getOrDefault(view, Map.of()).get(name);
        if (entry == null || !(entry.origins.contains(origin) || entry.origins.contains("*"))) {
            return null;
        }
        List<String> replies = new ArrayList<>();
        entry.listener.onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin),
            mainFrame, new JavaScriptReplyProxy() {
                @Override
                public void postMessage(String message) {
                    replies.add(message);
                }
            });
        return replies;
    }
}
