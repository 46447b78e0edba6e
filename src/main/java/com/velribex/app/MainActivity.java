/*
 * Hosts a web workspace from SitePolicy.ORIGIN in a full-screen WebView and connects it to native
 * printing, barcode scanning, file upload, file saving and stored login credentials. The page
 * talks to native code through the "AmarNative" web message listener, whose JSON messages
 * createWeb dispatches by type; native code answers by evaluating JavaScript or by posting a
 * reply. Each main-frame load is numbered by pageGeneration: onPageStarted hides the WebView
 * behind a held snapshot or a text label, and onPageFinished injects asset scripts and styles,
 * revealing the page only after they have been drawn. Downloads and document writes run on one
 * background executor and hand results back with runOnUiThread, while pendingBytes and the busy
 * flags allow only one save, download or scan at a time.
 */
package com.velribex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
  /**
   * UPLOAD and SAVE are request codes matched in onActivityResult; LIMIT is 16 MiB (16,777,216
   * bytes), the cap on any file saved or downloaded in the app.
   */
  private static final int UPLOAD = 82, SAVE = 81, LIMIT = 16 * 1024 * 1024;
  private WebView web;
  private SwipeRefreshLayout swipe;
  private ProgressBar progress;
  private TextView status;
  private TextView loadingLabel;
  private ImageView loadingFrame;
  /**
   * Snapshot of the workspace shown in loadingFrame while a load runs; releaseHeldFrame recycles
   * it, so at most one exists at a time.
   */
  private Bitmap heldFrame;
  /**
   * Starts true so pull-to-refresh stays off until a trusted page finishes loading; after that the
   * page can set it through refreshState messages.
   */
  private boolean refreshGestureBlocked = true;
  /**
   * Incremented on every main-frame page start; async callbacks capture the value and drop their
   * work if another load has started since.
   */
  private long pageGeneration = 0L;
  /**
   * pageReady and readyPageUrl record whether the last main-frame load was revealed and at which
   * URL, which holdCurrentFrame uses to decide whether the current pixels are worth snapshotting.
   */
  private boolean pageReady = false;
  private String readyPageUrl = "";
  /**
   * The WebView's pending file-chooser callback; it must receive exactly one value, so every path
   * that drops it passes null first.
   */
  private ValueCallback<Uri[]> upload;
  /**
   * Bytes waiting for the user to pick a save location; while non-null, a new save or download is
   * refused, acting as a one-slot lock cleared in onActivityResult.
   */
  private byte[] pendingBytes;
  private String pendingName, pendingMime;
  private CredentialStore credentialStore;
  /**
   * Guard flags so only one background download and one barcode scan run at a time.
   */
  private boolean downloadBusy, scanBusy;
  private String bridgeScript, emeraldScript, emeraldStyle, loginScript, loginStyle,
      shellScript, shellStyle;
  /**
   * A single thread, so downloads and document writes run one after another in submission order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Popup and receipt WebViews still open, kept so onDestroy can destroy any whose dialog was
   * never dismissed.
   */
  private final Set<WebView> children = new HashSet<>();
  private final int green = Color.rgb(30, 93, 67);

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Back presses go through goBack, which lets the page close its own dialogs or views before
    // any navigation or exit.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        goBack();
      }
    });
    WebView.setWebContentsDebuggingEnabled(false);
    credentialStore = new CredentialStore(this);
    // Assets are read once; a missing asset becomes an empty string, so the later concatenations
    // still run and inject nothing for it.
    bridgeScript = readAsset("native-bridge.js");
    emeraldScript = readAsset("emerald-ui.js");
    emeraldStyle = readAsset("emerald-ui.css");
    loginScript = readAsset("login-classic.js");
    loginStyle = readAsset("login-classic.css");
    shellScript = readAsset("app-shell.js");
    shellStyle = readAsset("app-shell.css");
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(green);
    // Pads the root by system bar and keyboard insets so content stays clear of them; the green
    // root background shows in that padding.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        WindowInsetsController c = view.getWindowInsetsController();
        if (c != null) {
          // Passing 0 with both light-appearance bits as the mask clears them, giving light bar
          // icons over the dark green background.
          c.setSystemBarsAppearance(0,
              WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                  | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
        Insets i = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        view.setPadding(i.left, i.top, i.right, i.bottom);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

    status = new TextView(this);
    status.setBackgroundColor(Color.WHITE);
    status.setTextColor(green);
    status.setPadding(dp(16), dp(10), dp(16), dp(10));
    status.setVisibility(View.GONE);
    // Tapping an error message retries the load.
    status.setOnClickListener(v -> web.reload());
    root.addView(status);

    web = createWeb(false);
    swipe = new SwipeRefreshLayout(this);
    swipe.setColorSchemeColors(green);
    swipe.setProgressBackgroundColorSchemeColor(Color.WHITE);
    // Pull-to-refresh starts disabled and is turned on only once a trusted page has been revealed.
    swipe.setEnabled(false);
    swipe.addView(web, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // Returning true tells SwipeRefreshLayout the child can still scroll up, which suppresses the
    // refresh gesture; refresh is allowed only when the page permits it, the WebView is at its top
    // and loading has reached 100.
    swipe.setOnChildScrollUpCallback((parent, child) -> refreshGestureBlocked
        || web.canScrollVertically(-1) || web.getProgress() < 100);
    swipe.setOnRefreshListener(this::requestRefresh);
    FrameLayout container = new FrameLayout(this);
    container.setBackgroundColor(Color.rgb(239, 246, 239));
    container.addView(swipe, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    loadingLabel = new TextView(this);
    loadingLabel.setText("আমার দোকান হিসাব\nলোড হচ্ছে…");
    loadingLabel.setTextColor(green);
    loadingLabel.setTextSize(22);
    loadingLabel.setGravity(Gravity.CENTER);
    loadingLabel.setBackgroundColor(Color.rgb(239, 246, 239));
    // Clickable so the label swallows touches instead of letting them reach the hidden WebView
    // beneath it.
    loadingLabel.setClickable(true);
    container.addView(loadingLabel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    loadingFrame = new ImageView(this);
    loadingFrame.setScaleType(ImageView.ScaleType.FIT_XY);
    loadingFrame.setVisibility(View.GONE);
    loadingFrame.setClickable(true);
    loadingFrame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    container.addView(loadingFrame, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    root.addView(container, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    setContentView(root);
    root.requestApplyInsets();
    // restoreState returns null when the bundle holds no usable WebView history, in which case the
    // workspace start page is loaded fresh.
    if (saved == null || web.restoreState(saved) == null) {
      web.loadUrl(SitePolicy.ORIGIN + "/workspace");
    }
  }

  /**
   * Reads a whole asset as UTF-8 in 8 KB chunks; any failure, including a missing file, yields an
   * empty string rather than an exception.
   */
  private String readAsset(String name) {
    try (InputStream in = getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1;) {
        out.write(buffer, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Builds a JavaScript snippet that adds a style element with the given id unless one already
   * exists, so injecting it again on the same document does not stack duplicate styles.
   * JSONObject.quote turns the id and CSS into valid JavaScript string literals, escaping quotes,
   * backslashes and line breaks.
   */
  private String styleScript(String id, String css) {
    return "(function(){if(!document.getElementById(" + JSONObject.quote(id)
        + ")){var s=document.createElement('style');s.id="
        + JSONObject.quote(id) + ";s.textContent=" + JSONObject.quote(css)
        + ";document.head.append(s);}})();";
  }

  /**
   * Converts density-independent pixels to physical pixels with rounding; at a density of 2.75,
   * dp(16) gives 44 and dp(3) gives 8.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Builds a WebView with JavaScript and DOM storage on, local file and content access off, mixed
   * content blocked, no HTTP cache, no third-party cookies and new windows allowed only from user
   * gestures. The same method serves the main view (child false) and popups (child true); handlers
   * compare against the web field to apply main-page-only behavior.
   */
  private WebView createWeb(boolean child) {
    WebView view = new WebView(this);
    WebSettings s = view.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSafeBrowsingEnabled(true);
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setSupportMultipleWindows(true);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // The listener is registered only for SitePolicy.ORIGIN, and each message is checked again:
      // it must come from the main frame, and both its source and the WebView's current URL must
      // pass SitePolicy.trusted.
      WebViewCompat.addWebMessageListener(view, "AmarNative",
          Collections.singleton(SitePolicy.ORIGIN), (wv, m, source, main,
          reply) -> {
        if (!main || !SitePolicy.trusted(source.toString()) || !SitePolicy.trusted(wv.getUrl())) {
          return;
        }
        try {
          JSONObject msg = new JSONObject(m.getData());
          String type = msg.optString("type");
          // Credential messages are consumed here whether or not they are honored, so they never
          // reach the branches below.
          if (handleCredentials(wv, type, msg, reply)) {
            return;
          }
          // Page-control messages are honored only from the main WebView; popups may still print
          // themselves, print receipts, scan and download.
          if (type.equals("refreshState") && wv == web) {
            refreshGestureBlocked = msg.optBoolean("blocked", true);
          } else if (type.equals("appAction") && wv == web) {
            String action = msg.optString("action");
            if (action.equals("refresh")) {
              guardAction(this::reloadWithFrame);
            } else if (action.equals("back")) {
              goBack();
            } else if (action.equals("print")) {
              print(web);
            }
          } else if (type.equals("print")) {
            print(wv);
          } else if (type.equals("printHtml")) {
            printReceipt(msg.optString("html"));
          } else if (type.equals("scan")) {
            scan(wv, msg.optString("target"));
          } else if (type.equals("download")) {
            String b64 = msg.optString("base64");
            // Reject payloads whose decoded size would exceed the byte limit
            if (b64.length() > 22369629L) {
              throw new IOException();
            }
            // save still compares the decoded length with LIMIT and checks the MIME type with
            // SitePolicy.allowedMime; a missing name falls back to "download".
            save(Base64.decode(b64, Base64.DEFAULT),
                msg.optString("name", "download"), msg.optString("mime"));
          }
        } catch (Exception e) {
          // Any failure in any branch, including malformed JSON, an oversized payload or a bad
          // Base64 string, ends here with the same file-save notice.
          notice("ফাইল সেভ করা যায়নি। ব্রাউজার থেকে চেষ্টা করুন।");
        }
      });
    }
    view.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView wv,
          WebResourceRequest request) {
        // Subframe navigations always load in place; only top-level navigations are filtered.
        if (!request.isForMainFrame()) {
          return false;
        }
        String url = request.getUrl().toString();
        // Trusted non-admin URLs stay in the app; admin URLs, other sites and other schemes go to
        // external, which opens only https, tel and mailto links.
        if (SitePolicy.trusted(url) && !SitePolicy.admin(url)) {
          return false;
        }
        // A popup starts on about:blank before its content is written, so that one URL is allowed
        // in child windows.
        if (child && url.equals("about:blank")) {
          return false;
        }
        external(url);
        return true;
      }

      @Override
      public void onPageStarted(WebView wv, String url, Bitmap icon) {
        // Only the main WebView drives the loading cover and refresh state; popups skip this.
        if (wv != web) {
          return;
        }
        pageGeneration++;
        // Called before pageReady is cleared, because holdCurrentFrame snapshots only a page that
        // was ready at the previous reveal.
        holdCurrentFrame(url);
        pageReady = false;
        // INVISIBLE rather than GONE keeps the WebView laid out and loading while the snapshot or
        // label covers it.
        wv.setVisibility(View.INVISIBLE);
        refreshGestureBlocked = true;
        if (swipe != null) {
          swipe.setEnabled(false);
        }
        progress.setVisibility(View.VISIBLE);
        status.setVisibility(View.GONE);
      }

      @Override
      public void onPageFinished(WebView wv, String url) {
        // Writes cookies to persistent storage after every page finish, including popup and
        // untrusted pages.
        CookieManager.getInstance().flush();
        // Untrusted pages get none of the injected scripts.
        if (!SitePolicy.trusted(url)) {
          if (child && url.equals("about:blank")) {
            // Route window.print() of blank popups through the prompt hook
            wv.evaluateJavascript(
                "window.print=function(){window.prompt('__AMAR_PRINT_V1__','');};",
                null);
          }
          return;
        }
        // Every trusted page, main or popup, receives the bridge script; only the main WebView
        // also gets the three UI layers, each style inserted just before its script.
        String script = bridgeScript;
        if (wv == web) {
          script += styleScript("emeraldStyle", emeraldStyle) + emeraldScript;
          script += styleScript("classicLoginStyle", loginStyle) + loginScript;
          script += styleScript("appShellStyle", shellStyle) + shellScript;
          // Refresh is allowed by default once a trusted page finishes; the page can block it
          // again with a refreshState message.
          refreshGestureBlocked = false;
          // Captured so the callbacks below can tell whether a newer load started while the script
          // ran; for example, if generation 5 starts before generation 4's script returns, the
          // reveal for 4 is dropped.
          long generation = pageGeneration;
          wv.evaluateJavascript(script, ignored -> {
            if (generation != pageGeneration || !SitePolicy.trusted(wv.getUrl())) {
              return;
            }
            // Reveal the page only once the injected UI has been drawn
            wv.postVisualStateCallback(generation,
                new WebView.VisualStateCallback() {
                  @Override
                  public void onComplete(long id) {
                    // Checked again because the visual state callback can arrive after another
                    // page start or while the activity is closing.
                    if (generation != pageGeneration || isFinishing()
                        || isDestroyed()) {
                      return;
                    }
                    wv.setVisibility(View.VISIBLE);
                    pageReady = true;
                    // Recorded for holdCurrentFrame, which only takes a snapshot when the last
                    // revealed page was the workspace.
                    readyPageUrl = wv.getUrl();
                    releaseHeldFrame();
                    loadingLabel.setVisibility(View.GONE);
                    swipe.setRefreshing(false);
                    swipe.setEnabled(true);
                  }
                });
          });
        } else {
          // Popups get only the bridge script and no reveal step, since they are never hidden.
          wv.evaluateJavascript(script, null);
        }
      }

      @Override
      public void onReceivedError(WebView wv, WebResourceRequest request,
          WebResourceError error) {
        // Only main-frame failures of the main WebView show the tappable status line; subresource
        // and popup errors are ignored.
        if (request.isForMainFrame() && wv == web) {
          showStatus("সাইটে সংযোগ হয়নি। ইন্টারনেট পরীক্ষা করে এখানে চাপুন।");
        }
      }

      @Override
      public void onReceivedHttpError(WebView wv, WebResourceRequest request,
          WebResourceResponse response) {
        if (request.isForMainFrame() && wv == web
            && response.getStatusCode() >= 400) {
          showStatus("পৃষ্ঠা খুলতে সমস্যা হয়েছে (" + response.getStatusCode()
              + ")। আবার চেষ্টা করতে এখানে চাপুন।");
        }
      }

      @Override
      public void onReceivedSslError(WebView wv, SslErrorHandler handler,
          SslError error) {
        // Certificate errors are always cancelled, so the load fails instead of continuing on an
        // unverified connection.
        handler.cancel();
        if (wv == web) {
          showStatus("নিরাপদ সংযোগ পাওয়া যায়নি। পরে আবার চেষ্টা করুন।");
        }
      }
    });
    view.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView wv, int value) {
        if (wv == web) {
          progress.setProgress(value);
          // The bar hides at 100 and is shown again by the next onPageStarted.
          if (value == 100) {
            progress.setVisibility(View.GONE);
          }
        }
      }

      @Override
      public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // Untrusted pages get an immediate null result, which the WebView treats as a cancelled
        // pick.
        if (!SitePolicy.trusted(wv.getUrl())) {
          callback.onReceiveValue(null);
          return true;
        }
        // Only one chooser can be pending; the older callback is answered with null so its page is
        // not left waiting.
        if (upload != null) {
          upload.onReceiveValue(null);
        }
        upload = callback;
        try {
          Intent i = params.createIntent();
          // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
          i.addCategory(Intent.CATEGORY_OPENABLE);
          startActivityForResult(i, UPLOAD);
        } catch (Exception e) {
          upload.onReceiveValue(null);
          upload = null;
          notice("ফাইল বাছাই করা যায়নি।");
        }
        return true;
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Every camera, microphone or other media permission request from page content is denied.
        request.deny();
      }

      @Override
      public boolean onJsAlert(WebView wv, String url, String message,
          JsResult result) {
        // Alerts appear as native dialogs; dismissing without the button cancels the result so the
        // page's script resumes.
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
            .setPositiveButton("ঠিক আছে", (d, w) -> result.confirm())
            .setOnCancelListener(d -> result.cancel()).show();
        return true;
      }

      @Override
      public boolean onJsConfirm(WebView wv, String url, String message,
          JsResult result) {
        new AlertDialog.Builder(MainActivity.this).setMessage(message)
            .setPositiveButton("হ্যাঁ", (d, w) -> result.confirm())
            .setNegativeButton("বাতিল", (d, w) -> result.cancel())
            .setOnCancelListener(d -> result.cancel()).show();
        return true;
      }

      @Override
      public boolean onJsPrompt(WebView wv, String url, String message,
          String value, JsPromptResult result) {
        // A prompt with this marker from a trusted page or a blank popup is taken as a print
        // request instead of showing a dialog; it is confirmed with an empty string so the page
        // continues.
        if (message.equals("__AMAR_PRINT_V1__") && (SitePolicy.trusted(url)
            || (child && url.equals("about:blank")))) {
          print(wv);
          result.confirm("");
          return true;
        }
        // Any other prompt becomes a dialog with a text field prefilled with the default value,
        // confirmed with the typed text or cancelled.
        EditText input = new EditText(MainActivity.this);
        input.setText(value);
        new AlertDialog.Builder(MainActivity.this).setMessage(message).setView(input)
            .setPositiveButton("ঠিক আছে",
                (d, w) -> result.confirm(input.getText().toString()))
            .setNegativeButton("বাতিল", (d, w) -> result.cancel())
            .setOnCancelListener(d -> result.cancel()).show();
        return true;
      }

      @Override
      public boolean onCreateWindow(WebView parent, boolean dialog,
          boolean user, Message message) {
        // Windows open only on a user gesture from a trusted page; returning false tells the
        // WebView no window was created.
        if (!user || !SitePolicy.trusted(parent.getUrl())) {
          return false;
        }
        Dialog d = new Dialog(MainActivity.this);
        LinearLayout box = new LinearLayout(MainActivity.this);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(MainActivity.this);
        WebView popupWeb = createWeb(true);
        // Tracked so onDestroy can destroy it if the dialog is still open; dismissing the dialog
        // removes and destroys it.
        children.add(popupWeb);
        Button print = new Button(MainActivity.this);
        print.setText("প্রিন্ট / PDF");
        print.setOnClickListener(v -> print(popupWeb));
        bar.addView(print);
        Button close = new Button(MainActivity.this);
        close.setText("বন্ধ করুন ×");
        close.setTextColor(Color.RED);
        close.setOnClickListener(v -> d.dismiss());
        bar.addView(close);
        box.addView(bar);
        box.addView(popupWeb, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        d.setContentView(box);
        d.setOnDismissListener(x -> {
          children.remove(popupWeb);
          popupWeb.destroy();
        });
        d.show();
        d.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        ((WebView.WebViewTransport) message.obj).setWebView(popupWeb);
        // The new WebView is handed over through the transport in the message, and sending the
        // message lets the opener's window load into it.
        message.sendToTarget();
        return true;
      }

      @Override
      public void onCloseWindow(WebView window) {
      }
    });
    // Downloads started by the page go through download, which fetches trusted URLs in the app and
    // opens others externally.
    view.setDownloadListener((url, ua, disposition, mime, len) -> download(url,
        disposition, mime));
    return view;
  }

  /**
   * Shows an error line above the WebView and stops the refresh spinner and progress bar, leaving
   * the loading cover as it is.
   */
  private void showStatus(String message) {
    if (swipe != null) {
      swipe.setRefreshing(false);
    }
    status.setText(message);
    status.setVisibility(View.VISIBLE);
    progress.setVisibility(View.GONE);
  }

  private void notice(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Opens a link in another app only when its scheme is https, tel or mailto; other schemes, and
   * cases where no app handles the intent, produce a notice instead.
   */
  private void external(String url) {
    try {
      Uri uri = Uri.parse(url);
      // getScheme returns null for scheme-less input; contains(null) is false, so such links get
      // the refusal notice.
      if (!Arrays.asList("https", "tel", "mailto").contains(uri.getScheme())) {
        notice("এই লিংকটি অ্যাপে খোলা যাবে না।");
        return;
      }
      startActivity(new Intent(Intent.ACTION_VIEW, uri)
          .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (Exception e) {
      notice("লিংক খোলার অ্যাপ পাওয়া যায়নি।");
    }
  }

  /**
   * Starts the Google code scanner for a "product" or "sale" target and passes the raw value to
   * the page's window.__amarApplyScan hook; other targets and calls during a running scan are
   * ignored.
   */
  private void scan(WebView view, String target) {
    if ((!target.equals("product") && !target.equals("sale")) || scanBusy) {
      return;
    }
    scanBusy = true;
    GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
        .enableAutoZoom().build();
    // The complete listener runs after success, failure or cancel, so scanBusy is reset in every
    // case.
    GmsBarcodeScanning.getClient(this, options).startScan()
        .addOnSuccessListener(code -> {
          String value = code.getRawValue();
          // The URL is checked again because the page may have navigated while the scanner was
          // open.
          if (value != null && SitePolicy.trusted(view.getUrl())) {
            view.evaluateJavascript("window.__amarApplyScan&&window.__amarApplyScan("
                + JSONObject.quote(target) + "," + JSONObject.quote(value) + ")",
                null);
          }
        })
        .addOnFailureListener(e -> notice(
            "স্ক্যানার চালু হয়নি। Google Play services আপডেট করুন অথবা কোড লিখুন।"))
        .addOnCompleteListener(t -> scanBusy = false);
  }

  /**
   * Shows page-supplied receipt HTML in a full-screen dialog and starts printing it once rendered;
   * empty HTML or more than 1,048,576 characters is refused.
   */
  private void printReceipt(String html) {
    if (html.isEmpty() || html.length() > 1_048_576) {
      notice("বিলটি প্রিন্ট করা যাচ্ছে না। PDF ব্যবহার করুন।");
      return;
    }
    if (isFinishing() || isDestroyed()) {
      return;
    }
    Dialog d = new Dialog(this);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    LinearLayout bar = new LinearLayout(this);
    WebView receipt = new WebView(this);
    WebSettings s = receipt.getSettings();
    // The receipt WebView runs no scripts, loads nothing from the network and cannot reach files,
    // so only the markup and inline content render.
    s.setJavaScriptEnabled(false);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setBlockNetworkLoads(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    Button print = new Button(this);
    print.setText("প্রিন্ট / PDF");
    print.setOnClickListener(v -> print(receipt));
    bar.addView(print);
    Button close = new Button(this);
    close.setText("বন্ধ করুন ×");
    close.setTextColor(Color.RED);
    close.setOnClickListener(v -> d.dismiss());
    bar.addView(close);
    box.addView(bar);
    box.addView(receipt, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    d.setContentView(box);
    children.add(receipt);
    d.setOnDismissListener(x -> {
      children.remove(receipt);
      receipt.destroy();
    });
    receipt.setWebViewClient(new WebViewClient() {
      // onPageFinished can fire more than once; this flag opens the print dialog only for the
      // first finish.
      private boolean launched;

      @Override
      public boolean shouldOverrideUrlLoading(WebView view,
          WebResourceRequest request) {
        // All navigation from the receipt is blocked, so links in it do nothing.
        return true;
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler,
          SslError error) {
        handler.cancel();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (launched) {
          return;
        }
        launched = true;
        // Start printing once the receipt has actually been rendered
        view.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
          @Override
          public void onComplete(long id) {
            // The user may have closed the dialog, or the activity may be ending, before rendering
            // completed.
            if (d.isShowing() && !isFinishing() && !isDestroyed()) {
              print(receipt);
            }
          }
        });
      }
    });
    d.show();
    d.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
    // A null base URL loads the markup as about:blank, so relative links have nothing to resolve
    // against.
    receipt.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
  }

  /**
   * Hands a WebView's current content to the system print service under a fixed job name;
   * failures, such as no print service, show a notice.
   */
  private void print(WebView view) {
    try {
      PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
      PrintDocumentAdapter adapter = view.createPrintDocumentAdapter("Amar Dokan");
      pm.print("Amar Dokan", adapter, new PrintAttributes.Builder().build());
    } catch (Exception e) {
      notice("প্রিন্ট চালু হয়নি। ফোনে প্রিন্ট সার্ভিস পরীক্ষা করুন।");
    }
  }

  /**
   * Holds the bytes and asks the user where to save them with the system document creator; the
   * write happens in onActivityResult. A pending save blocks new ones, and a size over LIMIT or a
   * MIME type that SitePolicy.allowedMime maps to null stops here.
   */
  private void save(byte[] bytes, String name, String mime) {
    if (pendingBytes != null) {
      notice("আগের ফাইল সেভ করা শেষ করুন।");
      return;
    }
    mime = SitePolicy.allowedMime(mime);
    if (bytes.length > LIMIT || mime == null) {
      notice("এই ফাইল অ্যাপে সেভ করা যাচ্ছে না। ব্রাউজার ব্যবহার করুন।");
      return;
    }
    pendingBytes = bytes;
    pendingName = SitePolicy.safeName(name);
    pendingMime = mime;
    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
        .putExtra(Intent.EXTRA_TITLE, pendingName);
    try {
      startActivityForResult(i, SAVE);
    } catch (Exception e) {
      // Clearing pendingBytes releases the one-slot lock so a later save can start.
      pendingBytes = null;
      notice("ফাইল সেভের অপশন পাওয়া যায়নি।");
    }
  }

  /**
   * Fetches a trusted URL in the background with the WebView's cookies, then passes the bytes to
   * save; untrusted URLs go to external. downloadBusy and pendingBytes refuse a new download until
   * the previous one has been saved or declined.
   */
  private void download(String url, String disposition, String mime) {
    if (!SitePolicy.trusted(url)) {
      external(url);
      return;
    }
    if (downloadBusy || pendingBytes != null) {
      notice("আগের ডাউনলোড শেষ করুন।");
      return;
    }
    downloadBusy = true;
    notice("ফাইল প্রস্তুত হচ্ছে…");
    // Cookies are read on the UI thread before the background task and sent with each hop, so the
    // server sees the logged-in session.
    String cookie = CookieManager.getInstance().getCookie(url);
    io.execute(() -> {
      try {
        byte[] result = null;
        String contentType = mime;
        String hopUrl = url;
        // Follow redirects manually so every hop stays on a trusted origin
        for (int hop = 0; hop < 6; hop++) {
          // Each hop URL is checked before connecting; at most six requests are made, and if all
          // six are redirects result stays null and the download fails below.
          if (!SitePolicy.trusted(hopUrl)) {
            throw new IOException("origin");
          }
          HttpURLConnection c = (HttpURLConnection)
              new URL(hopUrl).openConnection();
          c.setInstanceFollowRedirects(false);
          c.setConnectTimeout(15000);
          c.setReadTimeout(30000);
          if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
          }
          try {
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
              String location = c.getHeaderField("Location");
              if (location == null) {
                throw new IOException();
              }
              hopUrl = new URL(new URL(hopUrl), location).toString();
              continue;
            }
            // getContentLengthLong returns -1 when the length is unknown, which passes here; the
            // read loop still enforces LIMIT as bytes arrive.
            if (code != 200 || c.getContentLengthLong() > LIMIT) {
              throw new IOException();
            }
            contentType = c.getContentType();
            try (InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
              byte[] buffer = new byte[16384];
              for (int n; (n = in.read(buffer)) != -1;) {
                if (out.size() + n > LIMIT) {
                  throw new IOException();
                }
                out.write(buffer, 0, n);
              }
              result = out.toByteArray();
            }
            break;
          } finally {
            c.disconnect();
          }
        }
        if (result == null) {
          throw new IOException();
        }
        // The file name is guessed from the original URL, not the last hop, together with the
        // Content-Disposition header and the final content type.
        String name = URLUtil.guessFileName(url, disposition, contentType);
        byte[] finalBytes = result;
        String finalMime = contentType;
        // downloadBusy and save are touched only on the UI thread, so the flag is cleared there
        // before save takes the pendingBytes lock.
        runOnUiThread(() -> {
          downloadBusy = false;
          save(finalBytes, name, finalMime);
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          downloadBusy = false;
          notice("ডাউনলোড হয়নি। ব্রাউজার থেকে চেষ্টা করুন (অ্যাপে সর্বোচ্চ ১৬ MB)।");
        });
      }
    });
  }

  /**
   * Completes the two flows started with startActivityForResult. For UPLOAD the picked URIs, or
   * null on cancel, go to the WebView's callback; for SAVE the held bytes are taken and written on
   * the io thread if the user chose a location.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == UPLOAD && upload != null) {
      upload.onReceiveValue(
          WebChromeClient.FileChooserParams.parseResult(resultCode, data));
      upload = null;
    } else if (requestCode == SAVE) {
      byte[] bytes = pendingBytes;
      // Cleared before the result is checked, so a cancelled save picker also releases the lock
      // for the next save.
      pendingBytes = null;
      if (resultCode == RESULT_OK && data != null && data.getData() != null && bytes != null) {
        Uri uri = data.getData();
        io.execute(() -> {
          try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) {
              throw new IOException();
            }
            out.write(bytes);
          } catch (Exception e) {
            runOnUiThread(() -> notice("ফাইল সেভ হয়নি। আবার চেষ্টা করুন।"));
            return;
          }
          // Success is told only once the stream has closed, as a provider may commit on close.
          runOnUiThread(() -> notice("ফাইল সেভ হয়েছে।"));
        });
      }
    }
  }

  /**
   * Serves credentialsGet, credentialsSave and credentialsClear requests from the page. Returns
   * false only for other message types; credential types are always consumed but answered only
   * when they come from the main WebView on a trusted URL whose path is /login.
   */
  private boolean handleCredentials(WebView view, String type, JSONObject msg,
      JavaScriptReplyProxy reply) {
    if (!type.equals("credentialsGet") && !type.equals("credentialsSave")
        && !type.equals("credentialsClear")) {
      return false;
    }
    if (view != web || !SitePolicy.trusted(view.getUrl())) {
      return true;
    }
    // Trailing slashes are stripped so "/login/" and "/login//" both match "/login".
    String path = Uri.parse(view.getUrl()).getPath().replaceAll("/+$", "");
    if (!"/login".equals(path)) {
      return true;
    }
    JSONObject response = new JSONObject();
    try {
      response.put("type", "credentialResult");
      // The request id is echoed so the page can match the reply to its request.
      response.put("id", msg.optString("id"));
      if (type.equals("credentialsGet")) {
        response.put("credentials", credentialStore.load());
      } else if (type.equals("credentialsSave")) {
        credentialStore.save(msg.optString("login"),
            msg.optString("password"));
      } else {
        credentialStore.clear();
      }
      // ok is true only when the store call returned without throwing; any exception replaces it
      // with ok false.
      response.put("ok", true);
    } catch (Exception e) {
      try {
        response.put("ok", false);
      } catch (Exception ignored) {
      }
    }
    try {
      // A failed reply is ignored, and the page gets no answer.
      reply.postMessage(response.toString());
    } catch (Exception ignored) {
    }
    return true;
  }

  /**
   * Called by the pull-to-refresh gesture; a refused refresh stops the spinner right away, and
   * declining the unsaved-work dialog does too.
   */
  private void requestRefresh() {
    if (refreshGestureBlocked || !SitePolicy.trusted(web.getUrl())) {
      swipe.setRefreshing(false);
      return;
    }
    guardAction(this::reloadWithFrame, () -> swipe.setRefreshing(false));
  }

  private void guardAction(Runnable proceed) {
    guardAction(proceed, () -> {});
  }

  /**
   * Asks the page whether leaving now could lose work: unsaved changes, an open dialog, a pending
   * or failed shop save, or a non-empty bill cart. Only the exact result "false" runs proceed at
   * once; "true", a script error or a null result shows a confirmation where leaving runs proceed
   * and staying or cancelling runs decline.
   */
  private void guardAction(Runnable proceed, Runnable decline) {
    web.evaluateJavascript(
        "(function(){try{return !!(window.__amarHasUnsavedChanges&&window.__amarHasUnsavedChanges()) || !!document.querySelector('dialog[open]') || !!(window.shopSavePending&&window.shopSavePending()) || !!(window.getShopSaveHealth&&window.getShopSaveHealth().failed) || (typeof billCart!=='undefined'&&billCart.length>0);}catch(e){return true;}})()",
        value -> {
      if (!"false".equals(value)) {
        new AlertDialog.Builder(this).setMessage(
            "অসম্পূর্ণ কাজ থাকতে পারে। এই পৃষ্ঠা ছাড়বেন?")
            .setPositiveButton("বের হই", (d, w) -> proceed.run())
            .setNegativeButton("থাকব", (d, w) -> decline.run())
            .setOnCancelListener(d -> decline.run()).show();
      } else {
        proceed.run();
      }
    });
  }

  /**
   * An open HTML dialog gets a cancelable cancel event and is closed unless the page prevents it;
   * otherwise the page's __amarEmeraldBack hook may handle the press. Only when neither consumed
   * it does native code go back in history or, with no history, ask before finishing, both behind
   * guardAction.
   */
  private void goBack() {
    web.evaluateJavascript(
        "(function(){var d=document.querySelector('dialog[open]');"
            + "if(!d)return !!(window.__amarEmeraldBack&&window.__amarEmeraldBack());"
            + "var e=new Event('cancel',{cancelable:true});"
            + "if(d.dispatchEvent(e))d.close();return true;})()",
        value -> {
      if ("true".equals(value)) {
        return;
      }
      guardAction(() -> {
        if (web.canGoBack()) {
          web.goBack();
          return;
        }
        new AlertDialog.Builder(this).setMessage("অ্যাপ বন্ধ করবেন?")
            .setPositiveButton("বন্ধ করুন", (d, w) -> finish())
            .setNegativeButton("থাকব", null).show();
      });
    });
  }

  /**
   * Snapshots the current page before reloading so the reload shows the old frame instead of the
   * label; onPageStarted then finds the frame already held.
   */
  private void reloadWithFrame() {
    holdCurrentFrame(web.getUrl());
    web.reload();
  }

  /**
   * Covers the WebView during a load with a downscaled snapshot when the loading URL and the last
   * revealed page are both the trusted /workspace path and the view has a size, otherwise with the
   * text label. An existing snapshot is kept, so the calls from reloadWithFrame and onPageStarted
   * produce one bitmap.
   */
  private void holdCurrentFrame(String url) {
    boolean sameWorkspace = SitePolicy.trusted(url)
        && "/workspace".equals(Uri.parse(url).getPath());
    if (!sameWorkspace) {
      releaseHeldFrame();
      loadingLabel.setVisibility(View.VISIBLE);
      return;
    }
    if (heldFrame != null) {
      return;
    }
    if (!pageReady || !SitePolicy.trusted(readyPageUrl)
        || !"/workspace".equals(Uri.parse(readyPageUrl).getPath())
        || web.getWidth() <= 0 || web.getHeight() <= 0) {
      loadingLabel.setVisibility(View.VISIBLE);
      return;
    }
    try {
      int fullWidth = web.getWidth();
      int fullHeight = web.getHeight();
      // Cap the snapshot at about three million pixels
      double maximumPixels = 3_000_000d;
      // The scale keeps width times height near the cap and keeps the aspect ratio; a 1440 by 3200
      // view has 4,608,000 pixels, giving a scale of about 0.807 and a 1161 by 2581 bitmap, while
      // a 1080 by 2400 view already fits and stays at scale 1.
      float frameScale = (float) Math.min(1d,
          Math.sqrt(maximumPixels / ((double) fullWidth * fullHeight)));
      int width = Math.max(1, (int) (fullWidth * frameScale));
      int height = Math.max(1, (int) (fullHeight * frameScale));
      heldFrame = Bitmap.createBitmap(width, height,
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(heldFrame);
      // Scaling the canvas draws the full-size view into the smaller bitmap, and FIT_XY stretches
      // it back over the cover.
      canvas.scale(frameScale, frameScale);
      web.draw(canvas);
      loadingFrame.setImageBitmap(heldFrame);
      loadingFrame.setVisibility(View.VISIBLE);
      loadingLabel.setVisibility(View.GONE);
    } catch (OutOfMemoryError | RuntimeException ignored) {
      releaseHeldFrame();
      loadingLabel.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Hides the snapshot view and recycles its bitmap; a second call finds nothing left to release.
   */
  private void releaseHeldFrame() {
    if (loadingFrame != null) {
      // The image is detached before recycling so the ImageView never draws a recycled bitmap.
      loadingFrame.setImageDrawable(null);
      loadingFrame.setVisibility(View.GONE);
    }
    if (heldFrame != null) {
      heldFrame.recycle();
      heldFrame = null;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    // Saves the main WebView's back-forward list so onCreate can restore it.
    web.saveState(out);
    super.onSaveInstanceState(out);
  }

  @Override
  protected void onPause() {
    // Writes cookies to storage when the activity leaves the foreground.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Answers a pending file chooser with null so the WebView is not left waiting.
    if (upload != null) {
      upload.onReceiveValue(null);
    }
    for (WebView child : children) {
      child.destroy();
    }
    children.clear();
    releaseHeldFrame();
    web.destroy();
    // shutdown lets already queued downloads or writes finish but accepts no new tasks.
    io.shutdown();
    super.onDestroy();
  }
}
