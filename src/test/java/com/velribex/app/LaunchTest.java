/*
 * Checks what a fresh launch shows and how a page is revealed. The workspace URL loads behind a
 * loading label. The WebView is shown only after the app's script has been injected into a trusted
 * page, the page has answered and a frame has been drawn. An untrusted page gets no script and
 * stays hidden.
 */
package com.velribex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsTheWorkspaceUnderTheLoadingLabel() {
        App app = App.start();
        // setup runs onCreate, which loads the workspace page straight away.
        assertEquals(SitePolicy.ORIGIN + "/workspace", app.engine.getLastLoadedUrl());
        assertEquals(View.VISIBLE, app.label.getVisibility());
        assertEquals(View.GONE, app.status.getVisibility());
        // Pull to refresh stays off until a page is revealed.
        assertFalse(app.swipe.isEnabled());
    }

    @Test
    public void trustedPageIsRevealedAfterInjectionAndUntrustedStaysHidden() {
        App app = App.start();
        app.engine.load(SitePolicy.ORIGIN + "/workspace");
        // The trusted load injects one script carrying the styles and the bridge hooks that the
        // other tests rely on.
        String script = app.engine.getLastEvaluatedJavascript();
        assertTrue(script.contains("emeraldStyle") && script.contains("classicLoginStyle")
            && script.contains("appShellStyle"));
        assertTrue(script.contains("__amarApplyScan") && script.contains("amarShell")
            && script.contains("credentialsGet") && script.contains("__amarEmeraldBack"));
        assertEquals(View.INVISIBLE, app.web.getVisibility());
        app.engine.answer("null");
        app.engine.drawFrame();
        assertEquals(View.VISIBLE, app.web.getVisibility());
        assertEquals(View.GONE, app.label.getVisibility());
        assertTrue(app.swipe.isEnabled());

        App other = App.start();
        other.engine.load("https://example.com/workspace");
        // An off-origin load evaluates no script at all.
        assertNull(other.engine.getLastEvaluatedJavascript());
        assertEquals(View.INVISIBLE, other.web.getVisibility());
        assertEquals(View.VISIBLE, other.label.getVisibility());
    }
}
