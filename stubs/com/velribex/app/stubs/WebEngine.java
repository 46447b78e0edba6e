package com.velribex.app.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView engine, which Robolectric does not run. It keeps each visual-state
 * callback until the run draws a frame, reports the progress of the page it plays, gives a view a
 * print adapter that remembers the view, and plays a page load through the view's clients in the
 * engine's order. Scripts are not run: the run answers the last one as the page would.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    @RealObject
    private WebView view;
    private final List<Runnable> visualStates = new ArrayList<>();
    private int progress;

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        visualStates.add(() -> callback.onComplete(requestId));
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PageAdapter(view);
    }

    /** Loads url as the engine does: page started, progress up to 100, page finished. */
    public void load(String url) {
        view.loadUrl(url);
        pushEntryToHistory(url);
        progress = 0;
        getWebViewClient().onPageStarted(view, url, null);
        progress = 100;
        getWebChromeClient().onProgressChanged(view, 100);
        getWebViewClient().onPageFinished(view, url);
    }

    /** Answers the script that the app evaluated last with the value that the page returns. */
    public void answer(String value) {
        getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    /** Draws a frame: every visual-state callback waiting so far completes. */
    public void drawFrame() {
        List<Runnable> waiting = new ArrayList<>(visualStates);
        visualStates.clear();
        waiting.forEach(Runnable::run);
    }

    /** The engine's print adapter for a view; the spooler stand-in records it. */
    public static final class PageAdapter extends PrintDocumentAdapter {
        public final WebView view;

        PageAdapter(WebView view) {
            this.view = view;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                CancellationSignal cancel, WriteResultCallback callback) {
        }
    }
}
