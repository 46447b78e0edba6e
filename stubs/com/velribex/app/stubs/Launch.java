package com.velribex.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velribex.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app in its host, here Robolectric, as Android would, plays the web engine for the
 * first page (page started, progress 100, page finished, the injected script answered and a frame
 * drawn) and prints what the screen holds before and after. Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup frame = (ViewGroup) root.getChildAt(2);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) frame.getChildAt(0);
        WebView web = (WebView) swipe.getChildAt(swipe.getChildCount() - 1);
        WebEngine engine = Shadow.extract(web);
        String url = engine.getLastLoadedUrl();
        System.out.println("URL loaded: " + url);
        show("At launch", root, frame, web, swipe);
        engine.load(url);
        engine.answer("null");
        engine.drawFrame();
        shadowOf(Looper.getMainLooper()).idle();
        show("After the first page", root, frame, web, swipe);
    }

    private static void show(String when, ViewGroup root, ViewGroup frame, WebView web,
            SwipeRefreshLayout swipe) {
        System.out.println(when + ": progress bar " + state(root.getChildAt(0)) + ", status line "
            + state(root.getChildAt(1)) + ", loading label " + state(frame.getChildAt(1))
            + ", WebView " + state(web) + ", pull-to-refresh "
            + (swipe.isEnabled() ? "enabled" : "disabled"));
    }

    private static String state(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
