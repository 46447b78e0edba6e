/*
 * Drives the messages a site page sends through the AmarNative bridge and checks the replies and
 * side effects. It covers saving, reading and clearing a login, shell actions, printing, camera
 * scans and saving page data to a picked file. Each test starts a fresh app and opens a trusted
 * page so the bridge answers. It then posts JSON and inspects the replies, the WebView shadow,
 * print jobs, toasts or started activities. Messages use unquoted keys and single quotes, which
 * org.json accepts.
 */
package com.velribex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velribex.app.stubs.CameraScanner;
import com.velribex.app.stubs.DeviceKeyStore;
import com.velribex.app.stubs.PrintSpooler;
import com.velribex.app.stubs.WebEngine;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * This login and password pass CredentialStore.valid as RulesTest bounds it; the id comes back
     * in the reply, as the checks on "7" below show.
     */
    private static final String SAVE = "{type:'credentialsSave',id:'7',login:'shop.keeper',password:'long-password'}";
    private static final String GET = "{type:'credentialsGet',id:'8'}";

    /**
     * Every handled request must give exactly one reply, so a test with no reply fails here rather
     * than on a missing key.
     */
    private static JSONObject reply(List<String> replies) throws Exception {
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    @Test
    public void savedLoginIsSavedReadAndCleared() throws Exception {
        App app = App.start().open("/login/");
        JSONObject saved = reply(app.post(SAVE));
        assertEquals("credentialResult", saved.getString("type"));
        assertEquals("7", saved.getString("id"));
        assertTrue(saved.getBoolean("ok"));
        JSONObject read = reply(app.post(GET));
        assertEquals("shop.keeper", read.getJSONObject("credentials").getString("login"));
        assertEquals("long-password", read.getJSONObject("credentials").getString("password"));
        assertTrue(reply(app.post("{type:'credentialsClear',id:'9'}")).getBoolean("ok"));
        // After clear, the reply still arrives but carries no credentials key, which is how
        // "nothing saved" reads.
        assertFalse(reply(app.post(GET)).has("credentials"));
        // "a b" contains a space, which CredentialStore.valid rejects, so the save reply reports
        // ok as false.
        assertFalse(reply(app.post("{type:'credentialsSave',id:'1',login:'a b',password:'long-password'}")).getBoolean("ok"));
    }

    @Test
    public void savedLoginThatNoLongerOpensIsClearedAndReadsAsNone() throws Exception {
        App app = App.start().open("/login");
        app.post(SAVE);
        // Reads the app's private preferences named amar_secure_login, where the saved login is
        // kept under the keys iv and data.
        android.content.SharedPreferences prefs =
            app.activity.getSharedPreferences("amar_secure_login", Context.MODE_PRIVATE);
        byte[] data = Base64.decode(prefs.getString("data", ""), Base64.DEFAULT);
        // Flipping the lowest bit of the first stored byte makes the read fail to open it, as
        // RulesTest shows for CredentialCipher.
        data[0] ^= 1;
        prefs.edit().putString("data", Base64.encodeToString(data, Base64.NO_WRAP)).commit();
        // A read that cannot open the saved login still answers ok and removes both keys, so the
        // damaged entry does not linger.
        assertTrue(reply(app.post(GET)).getBoolean("ok"));
        assertFalse(prefs.contains("iv") || prefs.contains("data"));

        app.post(SAVE);
        // After DeviceKeyStore.install, the login saved just before no longer reads back, and its
        // data key is removed.
        DeviceKeyStore.install();
        assertFalse(reply(app.post(GET)).has("credentials"));
        assertFalse(prefs.contains("data"));
    }

    @Test
    public void savedLoginAnswersOnlyTheMainFrameOfTheLoginPage() throws Exception {
        App app = App.start().open("/workspace");
        // The workspace is not the login page, so a save posted there gets no reply at all.
        assertTrue(app.post(SAVE).isEmpty());
        app.open("/login");
        // This is the same bridge call with the main-frame flag false: even on the login page,
        // messages from subframes get no reply.
        assertTrue(com.velribex.app.stubs.MessageBridge.post(app.web, "AmarNative", SAVE,
            SitePolicy.ORIGIN, false).isEmpty());
        // Once the view has moved off the trusted origin, the bridge stops answering.
        app.engine.load("https://example.com/login");
        assertTrue(app.post(SAVE).isEmpty());
    }

    @Test
    public void shellActionsRefreshBackAndPrintTheMainView() {
        App app = App.start().open("/workspace");
        app.post("{type:'appAction',action:'refresh'}");
        // Refresh first asks the page by script. Answering false lets the reload run at once;
        // PageTest shows that true brings up a dialog instead.
        app.engine.answer("false");
        assertEquals(1, app.engine.getReloadInvocations());

        app.post("{type:'appAction',action:'back'}");
        // Back is handed to the page's own back hook by script rather than to WebView history.
        assertTrue(app.engine.getLastEvaluatedJavascript().contains("__amarEmeraldBack"));
        app.post("{type:'appAction',action:'print'}");
        assertSame(app.web, PrintSpooler.jobs().get(0).view);
    }

    @Test
    public void printMessageAndPrintMarkerPrintTheirView() throws Exception {
        App app = App.start().open("/workspace");
        app.post("{type:'print'}");
        assertSame(app.web, PrintSpooler.jobs().get(0).view);

        // The receiver does nothing; only the print job count and the dialogs are checked.
        android.webkit.JsPromptResult result = new android.webkit.JsPromptResult(r -> { });
        // The print marker arrives as a JS prompt; from the trusted origin it starts a second
        // print job.
        app.engine.getWebChromeClient().onJsPrompt(app.web, SitePolicy.ORIGIN + "/workspace",
            "__AMAR_PRINT_V1__", "", result);
        assertEquals(2, PrintSpooler.jobs().size());
        // From another origin the marker is not obeyed: no job is added, and an alert dialog is
        // shown instead.
        app.engine.getWebChromeClient().onJsPrompt(app.web, "https://example.com/",
            "__AMAR_PRINT_V1__", "", result);
        assertEquals(2, PrintSpooler.jobs().size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void receiptPrintsOnceRenderedWithoutScriptsOrNetwork() {
        App app = App.start().open("/workspace");
        // printHtml renders the html in a separate WebView inside a dialog.
        app.post("{type:'printHtml',html:'<p>Total 120</p>'}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView receipt = find(dialog);
        // The receipt view runs no scripts and loads nothing from the network, so only the given
        // html renders.
        assertFalse(receipt.getSettings().getJavaScriptEnabled());
        assertTrue(receipt.getSettings().getBlockNetworkLoads());
        WebEngine engine = Shadow.extract(receipt);
        assertEquals("<p>Total 120</p>", engine.getLastLoadDataWithBaseURL().data);
        // Page finished alone does not print; the job starts only after the next drawn frame.
        engine.getWebViewClient().onPageFinished(receipt, "about:blank");
        assertTrue(PrintSpooler.jobs().isEmpty());
        engine.drawFrame();
        assertSame(receipt, PrintSpooler.jobs().get(0).view);

        // Empty html is refused with a toast.
        app.post("{type:'printHtml',html:''}");
        assertEquals("বিলটি প্রিন্ট করা যাচ্ছে না। PDF ব্যবহার করুন।", App.toast());
        // 1,048,577 characters is one past 1,048,576. It is refused: the job count stays at 1, and
        // the latest dialog is still the first one.
        app.post(new JSONObject(java.util.Map.of("type", "printHtml", "html",
            "x".repeat(1_048_577))).toString());
        assertEquals(1, PrintSpooler.jobs().size());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    static WebView find(Dialog dialog) {
        // The dialog's content box has the WebView as its second child; PageTest reuses this to
        // find popup views too.
        ViewGroup box = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) box.getChildAt(1);
    }

    @Test
    public void scanHandsTheCodeToTheAskingPageOneScanAtATime() {
        App app = App.start().open("/workspace");
        // shelf starts no scanner, as the count of 0 shows.
        app.post("{type:'scan',target:'shelf'}");
        assertEquals(0, CameraScanner.started());
        app.post("{type:'scan',target:'product'}");
        // A request made while a scan is running starts no second scanner; the code goes to the
        // first target, product.
        app.post("{type:'scan',target:'sale'}");
        assertEquals(1, CameraScanner.started());
        CameraScanner.show("4901234567894");
        App.idle();
        // The code is handed back as a guarded call to the page's scan hook, with the target and
        // the code as JSON strings.
        assertEquals("window.__amarApplyScan&&window.__amarApplyScan(\"product\",\"4901234567894\")",
            app.engine.getLastEvaluatedJavascript());

        app.post("{type:'scan',target:'sale'}");
        // A scanner failure shows a toast and frees the slot, as the next request below starts a
        // new scan.
        CameraScanner.fail();
        App.idle();
        assertEquals("স্ক্যানার চালু হয়নি। Google Play services আপডেট করুন অথবা কোড লিখুন।", App.toast());
        app.post("{type:'scan',target:'sale'}");
        // The code arrives after the view has left the trusted origin, so it is not passed to the
        // page.
        app.engine.load("https://example.com/");
        CameraScanner.show("777");
        App.idle();
        assertEquals(3, CameraScanner.started());
        assertFalse(app.engine.getLastEvaluatedJavascript().contains("777"));
    }

    @Test
    public void savePageDataWritesTheDecodedBytesToThePickedFile() throws Exception {
        App app = App.start().open("/workspace");
        byte[] csv = "item,qty\nrice,2\n".getBytes("UTF-8");
        // The slash in the name becomes an underscore, and the mime loses its charset parameter,
        // as the picker intent shows below.
        app.post("{type:'download',base64:'" + Base64.encodeToString(csv, Base64.NO_WRAP)
            + "',name:'sales/june.csv',mime:'text/csv; charset=utf-8'}");
        ShadowActivity shadow = shadowOf(app.activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("text/csv", pick.getType());
        assertEquals("sales_june.csv", pick.getStringExtra(Intent.EXTRA_TITLE));
        // While a save waits on the picker, another download is refused with a toast.
        app.post("{type:'download',base64:'AA==',name:'b.csv',mime:'text/csv'}");
        assertEquals("আগের ফাইল সেভ করা শেষ করুন।", App.toast());

        Uri file = Uri.parse("content://documents/sales_june.csv");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.activity.getContentResolver()).registerOutputStream(file, written);
        shadow.receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(file));
        // The bytes are written away from the main thread, so the test waits for the success toast
        // before checking them.
        App.await(() -> "ফাইল সেভ হয়েছে।".equals(App.toast()));
        assertArrayEquals(csv, written.toByteArray());

        // text/html is not an allowed mime, so it is refused before any picker starts.
        app.post("{type:'download',base64:'AA==',name:'page.html',mime:'text/html'}");
        assertEquals("এই ফাইল অ্যাপে সেভ করা যাচ্ছে না। ব্রাউজার ব্যবহার করুন।", App.toast());
        app.post("{type:'download',base64:'AA==',name:'a.pdf',mime:'application/pdf'}");
        // A cancelled pick clears the pending save, so the next download opens a new picker
        // instead of being refused.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
            MainActivity.RESULT_CANCELED, null);
        app.post("{type:'download',base64:'AA==',name:'b.pdf',mime:'application/pdf'}");
        assertEquals("b.pdf", shadow.getNextStartedActivityForResult().intent
            .getStringExtra(Intent.EXTRA_TITLE));
    }
}
