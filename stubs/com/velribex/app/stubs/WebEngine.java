package com.velribex.app.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the WebView engine, which Robolectric does not run. It keeps each visual-state
 * callback until the run draws a frame, sizes the view as laid out, reports the progress of the
 * page it plays, gives a view a print adapter that remembers the view, and plays a page load
 * through the view's clients in the engine's order. Scripts are not run: the run answers the last
 * one as the page would.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    @RealObject
    private WebView view;
    private final List<Runnable> visualStates = new ArrayList<>();
    private int progress;

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        // The callback waits here until drawFrame is called, while a real WebView completes it on
        // its own once the page content is drawn.
        visualStates.add(() -> callback.onComplete(requestId));
    }

    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        reflector(PlainView.class, view).onMeasure(widthSpec, heightSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(PlainView.class, view).setFrame(left, top, right, bottom);
    }

    /** The engine measures and places the view as a plain View does. */
    @ForType(View.class)
    interface PlainView {
        @Direct
        void onMeasure(int widthSpec, int heightSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // This adapter's onLayout and onWrite never call their callbacks, so nothing is laid out
        // or written, unlike the engine's adapter, which renders the page as PDF.
        return new PageAdapter(view);
    }

    /** Loads url as the engine does: page started, progress up to 100, page finished. */
    public void load(String url) {
        view.loadUrl(url);
        pushEntryToHistory(url);
        progress = 0;
        // Nothing is fetched, and progress jumps from 0 to 100 in one call, where the engine
        // reports progress in steps as the page loads.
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

    /** The engine's reading of a file chooser's result: the picked Uri, or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                ? null : new Uri[]{data.getData()};
        }
    }
}
