/*
 * Checks downloads that the WebView starts. A trusted URL is fetched by the app itself, with the
 * origin's cookie and through same-site redirects, then written to a file the user picks. Other
 * URLs fail with a toast or go to an outside app. A ShopSite set up with redirect and serve
 * answers each test's requests and is closed by try-with-resources.
 */
package com.velribex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.velribex.app.stubs.ShopSite;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String PREPARING = "ফাইল প্রস্তুত হচ্ছে…";
    private static final String FAILED = "ডাউনলোড হয়নি। ব্রাউজার থেকে চেষ্টা করুন (অ্যাপে সর্বোচ্চ ১৬ MB)।";
    private static final byte[] PDF = "%PDF-1.4 ledger".getBytes();

    /** Starts a download of path as the WebView does and waits until the app has answered. */
    private static String download(App app, String path) throws InterruptedException {
        // The path is resolved against the trusted origin; -1 is passed as the content length.
        app.engine.getDownloadListener().onDownloadStart(SitePolicy.ORIGIN + path, "WebView",
            "attachment; filename=\"june.pdf\"", "application/pdf", -1);
        // Stops waiting once the preparing toast has been replaced by an outcome or the save
        // picker has started, whichever comes first.
        App.await(() -> !PREPARING.equals(App.toast())
            || shadowOf(app.activity).peekNextStartedActivityForResult() != null);
        return App.toast();
    }

    @Test
    public void trustedDownloadFollowsRedirectsWithTheCookieAndIsSaved() throws Exception {
        try (ShopSite site = ShopSite.start()) {
            site.redirect("/go", "/reports/june.pdf").serve("/reports/june.pdf", PDF, "application/pdf", true);
            App app = App.start().open("/workspace");
            // The cookie set for the origin must reach the site even after the redirect from /go.
            CookieManager.getInstance().setCookie(SitePolicy.ORIGIN, "session=abc");
            App.idle();
            download(app, "/go");
            assertEquals("session=abc", site.cookie());
            ShadowActivity shadow = shadowOf(app.activity);
            Intent pick = shadow.getNextStartedActivityForResult().intent;
            assertEquals("june.pdf", pick.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals("application/pdf", pick.getType());
            Uri file = Uri.parse("content://documents/june.pdf");
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            shadowOf(app.activity.getContentResolver()).registerOutputStream(file, written);
            shadow.receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(file));
            // The body is written away from the main thread, so the test waits until bytes appear.
            App.await(() -> written.size() > 0);
            assertArrayEquals(PDF, written.toByteArray());
        }
    }

    @Test
    public void offSiteRedirectsEndlessHopsOversizeBodiesAndBadAnswersFail() throws Exception {
        // 16 * 1024 * 1024 + 1 is 16,777,217 bytes, one past 16 MiB; below it is served both with
        // and without the last flag set, and both fetches must fail.
        byte[] big = new byte[16 * 1024 * 1024 + 1];
        try (ShopSite site = ShopSite.start()) {
            site.redirect("/away", "https://example.com/june.pdf").redirect("/loop", "/loop")
                .serve("/big", big, "application/pdf", true).serve("/chunked", big, "application/pdf", false)
                .serve("/page", PDF, "text/html", true);
            App app = App.start().open("/workspace");
            // Each case fails with the same toast: a redirect off the origin, a redirect to
            // itself, the oversize body served both ways, and a path nothing serves.
            for (String path : new String[]{"/away", "/loop", "/big", "/chunked", "/missing"}) {
                assertEquals(path, FAILED, download(app, path));
            }
            // A body served as text/html gets a different toast, the one for a type that cannot be
            // saved.
            assertEquals("এই ফাইল অ্যাপে সেভ করা যাচ্ছে না। ব্রাউজার ব্যবহার করুন।", download(app, "/page"));
            // None of these cases reached the save picker.
            assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        }
    }

    @Test
    public void untrustedUrlsGoOutAndASecondDownloadWaits() throws Exception {
        try (ShopSite site = ShopSite.start()) {
            site.serve("/reports/june.pdf", PDF, "application/pdf", true);
            App app = App.start().open("/workspace");
            // A URL outside the trusted origin is not fetched; it goes to an outside app as
            // ACTION_VIEW.
            app.engine.getDownloadListener().onDownloadStart("https://example.com/a.pdf", "", "", "", 0);
            assertEquals(Intent.ACTION_VIEW, shadowOf(app.activity).getNextStartedActivity().getAction());
            app.engine.getDownloadListener().onDownloadStart(SitePolicy.ORIGIN + "/reports/june.pdf", "", "", "", 0);
            // The second start comes while the first is still in progress and is refused with a
            // toast.
            app.engine.getDownloadListener().onDownloadStart(SitePolicy.ORIGIN + "/reports/june.pdf", "", "", "", 0);
            assertEquals("আগের ডাউনলোড শেষ করুন।", App.toast());
            download(app, "/reports/june.pdf");
            // This start is refused as well, since the earlier download is still pending;
            // download's wait ends at once because the toast is not the preparing one.
            assertEquals("আগের ডাউনলোড শেষ করুন।", App.toast());
        }
    }
}
