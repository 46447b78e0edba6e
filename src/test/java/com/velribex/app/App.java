/*
 * Wraps one started MainActivity under Robolectric and picks out the views the tests check by
 * their position in the layout. It also takes the WebView's Robolectric shadow, which lets a test
 * drive page loads, script answers and frames. Tests call start, then open to bring a site page to
 * its shown state, then post to send page messages through the named bridge and read the replies.
 * post, idle and await each drain the main looper, so posted work has run before the test asserts.
 */
package com.velribex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velribex.app.stubs.MessageBridge;
import com.velribex.app.stubs.WebEngine;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/** The app as its host starts it, with the views that a person sees. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ViewGroup root;
    final TextView status;
    final TextView label;
    final SwipeRefreshLayout swipe;
    final WebView web;
    final WebEngine engine;

    App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        // The layout fixes these positions: the content root's first child holds the status line
        // at index 1 and a frame at index 2, whose children are the swipe layout and the loading
        // label. Reordering that layout breaks every lookup here.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        status = (TextView) root.getChildAt(1);
        ViewGroup frame = (ViewGroup) root.getChildAt(2);
        swipe = (SwipeRefreshLayout) frame.getChildAt(0);
        label = (TextView) frame.getChildAt(1);
        // The WebView is taken as the swipe layout's last child, so a child added before it does
        // not shift the lookup.
        web = (WebView) swipe.getChildAt(swipe.getChildCount() - 1);
        engine = Shadow.extract(web);
    }

    static App start() {
        return new App(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Opens a trusted page and lets the injected UI reveal it. */
    App open(String path) {
        engine.load(SitePolicy.ORIGIN + path);
        // The injected script's call is answered with null before a frame is drawn; LaunchTest
        // shows the WebView stays invisible until both have happened.
        engine.answer("null");
        engine.drawFrame();
        idle();
        return this;
    }

    /** Posts a page message from the main frame of the site to the main view. */
    List<String> post(String json) {
        return post(web, json);
    }

    static List<String> post(WebView view, String json) {
        // The last argument marks the message as coming from the main frame; BridgeTest passes
        // false to show that such messages get no reply.
        List<String> replies = MessageBridge.post(view, "AmarNative", json, SitePolicy.ORIGIN, true);
        idle();
        return replies;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for work that the app hands to its io thread. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, and returns without failing, so
        // the caller's own assertion reports a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
