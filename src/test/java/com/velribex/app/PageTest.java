/*
 * Covers how MainActivity's WebView clients treat the site: which links stay inside, load errors
 * and the status line, pull to refresh, and back handling. It also covers file upload, page
 * dialogs and permissions, popups, and what survives recreate or is released on destroy. Helpers
 * build a request for a chosen URL and frame, send a main-frame navigation to any view's client,
 * open a popup through onCreateWindow, and tap a button of the latest alert dialog. Script calls
 * are answered with answer, in the order the app made them.
 */
package com.velribex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velribex.app.stubs.WebEngine;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Only the URL and the main-frame flag vary; every request has a gesture, uses GET and has no
     * headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * True means the client took over and kept the URL out of the view.
     */
    private static boolean navigate(App app, WebView view, String url) {
        WebEngine engine = Shadow.extract(view);
        return engine.getWebViewClient().shouldOverrideUrlLoading(view, request(url, true));
    }

    private static WebView popup(App app, boolean gesture) {
        // onCreateWindow hands the new view back through the transport inside the message, so the
        // test reads it from there after the call.
        WebView.WebViewTransport transport = app.web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // The return value must equal the gesture flag: popups without a user gesture are refused.
        assertEquals(gesture, app.engine.getWebChromeClient().onCreateWindow(app.web, false, gesture, message));
        return transport.getWebView();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        App.idle();
    }

    @Test
    public void linkPolicyKeepsSitePagesAndSendsTheRestOut() {
        App app = App.start().open("/workspace");
        // Site pages load in place.
        assertFalse(navigate(app, app.web, SitePolicy.ORIGIN + "/sales"));
        // Subframe requests are never overridden, even when they go off-site.
        assertFalse(app.engine.getWebViewClient().shouldOverrideUrlLoading(app.web,
            request("https://example.com/ad", false)));
        // Admin paths of the site, other sites, and tel and mailto links open outside as browsable
        // VIEW intents.
        for (String url : new String[]{SitePolicy.ORIGIN + "/admin/users", "https://example.com/", "tel:123", "mailto:a@b.c"}) {
            assertTrue(navigate(app, app.web, url));
            Intent out = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // intent and about URLs are blocked outright: nothing starts, and a toast is shown.
        for (String url : new String[]{"intent://scan", "about:blank"}) {
            assertTrue(navigate(app, app.web, url));
            assertNull(shadowOf(app.activity).getNextStartedActivity());
            assertEquals("এই লিংকটি অ্যাপে খোলা যাবে না।", App.toast());
        }
        // Inside a popup view, about:blank may load.
        assertFalse(navigate(app, popup(app, true), "about:blank"));
    }

    @Test
    public void loadErrorsShowTheStatusLineAndATapReloads() {
        App app = App.start().open("/workspace");
        WebViewClient client = app.engine.getWebViewClient();
        WebResourceError error = new WebResourceError() {
            // -2 is the value WebViewClient names ERROR_HOST_LOOKUP.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "offline"; }
        };
        // A failed subresource leaves the status line alone; only the main frame changes it.
        client.onReceivedError(app.web, request(SitePolicy.ORIGIN + "/a.css", false), error);
        assertEquals(View.GONE, app.status.getVisibility());
        client.onReceivedError(app.web, request(SitePolicy.ORIGIN + "/workspace", true), error);
        assertEquals("সাইটে সংযোগ হয়নি। ইন্টারনেট পরীক্ষা করে এখানে চাপুন।", app.status.getText().toString());
        client.onReceivedHttpError(app.web, request(SitePolicy.ORIGIN + "/workspace", true),
            new WebResourceResponse("text/html", "UTF-8", 503, "Busy", Map.of(), null));
        // An HTTP error on the main frame puts its status code in brackets in the text.
        assertTrue(app.status.getText().toString().contains("(503)"));
        boolean[] cancelled = {false};
        // The SSL error is cancelled rather than allowed to proceed, and its own text replaces the
        // HTTP one.
        client.onReceivedSslError(app.web, new SslErrorHandler() {
            @Override
            public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, SitePolicy.ORIGIN));
        assertTrue(cancelled[0]);
        assertEquals("নিরাপদ সংযোগ পাওয়া যায়নি। পরে আবার চেষ্টা করুন।", app.status.getText().toString());
        // Tapping the status line reloads the view.
        app.status.performClick();
        assertEquals(1, app.engine.getReloadInvocations());
    }

    @Test
    public void pullToRefreshAsksOnUnsavedWorkAndHoldsTheWorkspaceFrame() {
        App app = App.start().open("/workspace");
        // The listener is read from SwipeRefreshLayout's private field, since the layout offers no
        // getter for it.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(app.swipe, "mListener");
        assertFalse(app.swipe.canChildScrollUp());
        // A blocked refresh state makes the layout report that the child can scroll up, so no pull
        // starts.
        app.post("{type:'refreshState',blocked:true}");
        assertTrue(app.swipe.canChildScrollUp());
        String injected = app.engine.getLastEvaluatedJavascript();
        // While refresh is blocked, onRefresh evaluates no script and stops the spinner.
        refresh.onRefresh();
        assertEquals(injected, app.engine.getLastEvaluatedJavascript());
        assertFalse(app.swipe.isRefreshing());
        app.post("{type:'refreshState',blocked:false}");
        refresh.onRefresh();
        // The answer true makes the app ask first; the negative button keeps the page without a
        // reload.
        app.engine.answer("true");
        App.idle();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, app.engine.getReloadInvocations());
        refresh.onRefresh();
        // The answer false reloads at once, with no dialog.
        app.engine.answer("false");
        // The frame is the third child of the label's parent; it shows during this reload and
        // hides once the page is opened again.
        View frame = ((ViewGroup) app.label.getParent()).getChildAt(2);
        assertEquals(1, app.engine.getReloadInvocations());
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.GONE, app.label.getVisibility());
        app.open("/workspace");
        assertEquals(View.GONE, frame.getVisibility());

        app.open("/login");
        // On the login page the answer null is followed by a dialog; confirming shows the loading
        // label and leaves the frame hidden.
        refresh.onRefresh();
        app.engine.answer("null");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, app.label.getVisibility());
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    public void backClosesPageDialogsThenGoesBackThenAsksToClose() {
        App app = App.start().open("/workspace").open("/sales");
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        // Each back press asks the page by script; the answer true takes the press without calling
        // goBack.
        app.engine.answer("true");
        assertEquals(0, app.engine.getGoBackInvocations());
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        app.engine.answer("false");
        // Two false answers lead to one goBack, from /sales to /workspace.
        app.engine.answer("false");
        assertEquals(1, app.engine.getGoBackInvocations());
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        app.engine.answer("false");
        // This time two false answers lead to a dialog instead, and the activity finishes only
        // after its positive button.
        app.engine.answer("false");
        App.idle();
        assertFalse(app.activity.isFinishing());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.activity.isFinishing());
    }

    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    @Test
    public void fileUploadHandsThePickedFileToTheTrustedPage() {
        App app = App.start().open("/workspace");
        Object[] answers = new Object[3];
        ValueCallback<Uri[]> first = v -> answers[0] = v == null ? "null" : v;
        ValueCallback<Uri[]> second = v -> answers[1] = v;
        app.engine.getWebChromeClient().onShowFileChooser(app.web, first, chooser());
        // Opening a second chooser while one is pending answers the first with null, so the page
        // is not left waiting.
        app.engine.getWebChromeClient().onShowFileChooser(app.web, second, chooser());
        assertEquals("null", answers[0]);
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri photo = Uri.parse("content://media/photo/1");
        // The picked URI reaches the second callback as a one-item array.
        shadowOf(app.activity).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, (Uri[]) answers[1]);

        app.engine.load("https://example.com/upload");
        // Off the trusted origin, the chooser is answered at once with null.
        app.engine.getWebChromeClient().onShowFileChooser(app.web, v -> answers[2] = v == null ? "null" : v, chooser());
        assertEquals("null", answers[2]);
    }

    @Test
    public void pageDialogsAnswerThePageAndPermissionsAreDenied() {
        App app = App.start().open("/workspace");
        String[] result = new String[1];
        // Records the result flag and, for prompts, the typed text, giving strings such as
        // true:12.
        JsResult.ResultReceiver receiver = r -> result[0] = r.getResult() + ":"
            + (r instanceof JsPromptResult ? ((JsPromptResult) r).getStringResult() : "");
        WebChromeClient chrome = app.engine.getWebChromeClient();
        chrome.onJsAlert(app.web, SitePolicy.ORIGIN, "Saved", new JsResult(receiver));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("true:", result[0]);
        JsResult confirm = new JsResult(receiver);
        chrome.onJsConfirm(app.web, SitePolicy.ORIGIN, "Delete?", confirm);
        click(AlertDialog.BUTTON_NEGATIVE);
        // The negative button cancels the confirm.
        assertTrue(shadowOf(confirm).wasCancelled());
        chrome.onJsPrompt(app.web, SitePolicy.ORIGIN, "Qty?", "1", new JsPromptResult(receiver));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("12");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("true:12", result[0]);

        boolean[] denied = {false};
        // Camera capture is denied, even when the trusted origin asks for it.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(SitePolicy.ORIGIN); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void userPopupsOfTrustedPagesOpenInADialogAndOthersAreRefused() {
        App app = App.start().open("/workspace");
        WebView child = popup(app, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The popup view sits in the dialog where the receipt view does, so find locates it.
        assertEquals(child, BridgeTest.find(dialog));
        ((ViewGroup) ((ViewGroup) BridgeTest.find(dialog).getParent()).getChildAt(0)).getChildAt(1).performClick();
        App.idle();
        assertTrue(((WebEngine) Shadow.extract(child)).wasDestroyCalled());
        // Without a user gesture, no view is made.
        assertNull(popup(app, false));
        app.engine.load("https://example.com/");
        WebView.WebViewTransport transport = app.web.new WebViewTransport();
        // Once the main view is off-site, even a popup with a gesture is refused.
        assertFalse(app.engine.getWebChromeClient().onCreateWindow(app.web, false, true,
            Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
    }

    @Test
    public void stateIsRestoredAndDestroyCleansUp() {
        App app = App.start().open("/login");
        // recreate builds a new activity, so a new App wrapper must read the new views.
        app.controller.recreate();
        App again = new App(app.controller);
        // The saved state brings back the login URL.
        assertEquals(SitePolicy.ORIGIN + "/login", again.web.getUrl());

        Object[] chooser = {"open"};
        again.engine.getWebChromeClient().onShowFileChooser(again.web, v -> chooser[0] = v, chooser());
        WebView child = popup(again, true);
        again.post("{type:'printHtml',html:'<p>1</p>'}");
        WebView receipt = BridgeTest.find(ShadowDialog.getLatestDialog());
        // Destroy answers the pending chooser with null and destroys both the popup view and the
        // receipt view.
        again.controller.pause().stop().destroy();
        assertNull(chooser[0]);
        assertTrue(((WebEngine) Shadow.extract(child)).wasDestroyCalled());
        assertTrue(((WebEngine) Shadow.extract(receipt)).wasDestroyCalled());
    }
}
