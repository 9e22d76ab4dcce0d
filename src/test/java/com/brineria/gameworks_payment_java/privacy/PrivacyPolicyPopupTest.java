/*
 * Robolectric tests of PrivacyPolicyPopup driven through a real Activity. Each test builds a popup
 * whose listener counts confirm and deny calls, shows it, finds views inside the showing dialog by
 * type and text, and clicks buttons. Together they pin down the default content taken from the
 * privacy.txt asset, caller overrides, stored consent tied to the app's versionCode, forced
 * showing, a WebView path for full HTML pages with asset-serving request interception, and the
 * static screen helpers. The find helper needs a dialog to be showing, so every lookup follows a
 * show call.
 */
package com.brineria.gameworks_payment_java.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyPopupTest {
    private Activity activity;
    private PrivacyPolicyPopup popup;
    /**
     * Counts of onConfirm and onDeny calls; JUnit makes a new test instance per method, so each
     * test starts both at zero.
     */
    private int confirms;
    private int denies;

    @Before
    public void setUp() {
        // setupActivity drives the activity to resumed, so the popup has a live window to attach
        // its dialog to.
        activity = Robolectric.setupActivity(Activity.class);
        popup = newPopup(activity);
    }

    private PrivacyPolicyPopup newPopup(Activity host) {
        PrivacyPolicyPopup p = new PrivacyPolicyPopup(host);
        p.setEventListener(new IPrivacyDialogEventListener() {
            public void onConfirm() { confirms++; }
            public void onDeny() { denies++; }
        });
        return p;
    }

    /** The dialog on screen, or null when none is showing. */
    private static Dialog shown() {
        // getLatestDialog keeps returning a dialog after it is dismissed, so isShowing decides
        // whether anything is actually on screen.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Collects the view and all its descendants depth-first, each parent before its children.
     */
    private static List<View> views(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                all.addAll(views(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    /** The first view of the showing dialog of that type whose text contains the given text. */
    private static <T extends View> T find(Class<T> type, String text) {
        // shown() is null when no dialog shows, so this throws rather than returning null; with
        // text null the first view of the type matches, otherwise the view is read as a TextView,
        // which Button is.
        for (View v : views(shown().getWindow().getDecorView()))
            if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text)))
                return type.cast(v);
        return null;
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed URL and null for every other method, so the
        // client under test may consult only the URL; a boolean method such as isForMainFrame
        // would throw on unboxing.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void showsThePolicyAssetAsHtmlWithDefaultLabels() {
        popup.show();
        // With nothing set by the caller, the popup shows a built-in title, a body taken from the
        // policy asset, and built-in confirm and deny labels.
        assertNotNull(find(TextView.class, "隐私政策"));
        TextView content = find(TextView.class, "欢迎使用本游戏");
        assertTrue(content.getMovementMethod() instanceof LinkMovementMethod);
        // Exactly one link span and no literal <p> tag: the body is parsed as HTML rather than
        // shown as source, and LinkMovementMethod makes its link clickable.
        assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class).length);
        assertFalse(content.getText().toString().contains("<p>"));
        assertNotNull(find(Button.class, "同意"));
        assertNotNull(find(Button.class, "拒绝"));
    }

    @Test
    public void callerTextAndLabelsReplaceTheDefaults() {
        // The caller's text is parsed as HTML too, so the <b> tags vanish and the body reads
        // Caller text.
        popup.setContentText("Caller <b>text</b>");
        popup.setTitle("Terms");
        popup.setConfirmButtonText("Yes");
        popup.seDenyButtonText("No");
        popup.show();
        assertNotNull(find(TextView.class, "Caller text"));
        assertNull(find(TextView.class, "欢迎使用本游戏"));
        assertNotNull(find(TextView.class, "Terms"));
        assertNotNull(find(Button.class, "Yes"));
        assertNotNull(find(Button.class, "No"));
        // Asserting the defaults are absent shows that the caller's values replace them rather
        // than sit beside them.
        assertNull(find(TextView.class, "隐私政策"));
    }

    @Test
    public void confirmStoresConsentClosesAndAllowsShowingAgain() {
        popup.show();
        find(Button.class, "同意").performClick();
        // The confirm click alone must close the dialog, call onConfirm once and leave onDeny
        // untouched.
        assertNull(shown());
        assertEquals(1, confirms);
        assertEquals(0, denies);
        // Consent is now stored, so isConfirmed reads true; show(true) still opens the dialog
        // despite it.
        assertTrue(popup.isConfirmed(activity));
        popup.show(true);
        assertNotNull(shown());
    }

    @Test
    public void denyStoresRefusalAndTheNextShowShowsAgain() {
        popup.show();
        find(Button.class, "拒绝").performClick();
        assertNull(shown());
        assertEquals(1, denies);
        assertEquals(0, confirms);
        // A refusal stores no consent, so a plain show() opens the dialog again.
        assertFalse(popup.isConfirmed(activity));
        popup.show();
        assertNotNull(shown());
    }

    @Test
    public void consentHoldsOnlyForTheVersionCodeItWasGivenAt() {
        popup.show();
        find(Button.class, "同意").performClick();
        // After consent at the current versionCode, a plain show() shows nothing.
        popup.show();
        assertNull(shown());

        // Changing the installed versionCode through the PackageManager shadow makes the stored
        // consent stale: isConfirmed turns false and the dialog shows again.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
        assertFalse(popup.isConfirmed(activity));
        popup.show();
        assertNotNull(shown());
    }

    @Test
    public void forcedShowAppearsDespiteConsentOnAnInstanceThatShowedNothing() {
        popup.show();
        find(Button.class, "同意").performClick();
        // A second popup that never showed still sees the stored consent, so only the forced
        // show(true) opens its dialog.
        PrivacyPolicyPopup other = newPopup(activity);
        other.show();
        assertNull(shown());
        other.show(true);
        assertNotNull(find(Button.class, "同意"));
    }

    @Test
    public void fullHtmlPageGoesIntoAWebViewServedFromTheAssets() throws Exception {
        popup.setContentText("<html><head></head><body><a href=\"file:///android_asset/privacy.txt\">x</a></body></html>");
        popup.show();
        WebView web = find(WebView.class, null);
        assertEquals("file:///android_asset", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        WebViewClient client = shadowOf(web).getWebViewClient();

        String asset = new Scanner(activity.getAssets().open("privacy.txt"), "UTF-8").useDelimiter("\\A").next();
        String[] assetUrls = {"https://file_asset/privacy.txt", "file:///privacy.txt", "file:///android_asset/privacy.txt",
                "https://android_asset/privacy.txt", "http://android_asset/privacy.txt", "http://file_asset/privacy.txt"};
        for (String url : assetUrls) {
            WebResourceResponse response = client.shouldInterceptRequest(web, request(url));
            assertNotNull(url, response);
            assertEquals(url, asset, new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next());
        }
        // Three cases get null, so the WebView loads them itself: an outside page, an asset that
        // does not exist, and a png under file_asset.
        assertNull(client.shouldInterceptRequest(web, request("https://www.example.com/page.html")));
        assertNull(client.shouldInterceptRequest(web, request("file:///android_asset/missing.html")));
        assertNull(client.shouldInterceptRequest(web, request("https://file_asset/privacy.png")));

        // false lets the WebView follow an asset link in place.
        assertFalse(client.shouldOverrideUrlLoading(web, request("file:///android_asset/privacy.txt")));
        Button back = find(Button.class, "返回");
        Button deny = find(Button.class, "拒绝");
        // While the page is showing, the confirm button reads 返回 and deny is hidden but keeps its
        // space in the row.
        assertEquals(View.INVISIBLE, deny.getVisibility());

        // The first click on 返回 stays in the dialog, swaps in a new WebView instance and restores
        // the confirm label and the deny button; only the second click confirms and closes.
        back.performClick();
        assertNotNull(shown());
        WebView rebuilt = find(WebView.class, null);
        assertNotSame(web, rebuilt);
        assertEquals("同意", back.getText().toString());
        assertEquals(View.VISIBLE, deny.getVisibility());
        back.performClick();
        assertEquals(1, confirms);
        assertNull(shown());
    }

    @Test
    public void textStartingWithHeadStaysInATextView() {
        // Only a full page triggers the WebView; text that starts with <head> but lacks an <html>
        // wrapper stays in a TextView.
        popup.setContentText("<head></head>plain");
        popup.show();
        assertNull(find(WebView.class, null));
        assertNotNull(find(TextView.class, "plain"));
    }

    /** An activity whose assets lack privacy.txt. */
    public static class NoAssetsActivity extends Activity {
        /**
         * An empty AssetManager, so opening privacy.txt fails and the popup has no policy text.
         */
        @Override
        public AssetManager getAssets() {
            return new AssetManager();
        }
    }

    @Test
    public void missingPolicyAssetShowsNothing() {
        // With no policy text, show() opens no dialog at all.
        Activity bare = Robolectric.setupActivity(NoAssetsActivity.class);
        newPopup(bare).show();
        assertNull(shown());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void screenHelpersUseTheContentFrameAndDensity() {
        // Both root lookups return null for a null activity; otherwise they return the activity's
        // android.R.id.content frame, the same view from either helper.
        assertNull(PrivacyPolicyPopup.getRootViewGroup(null));
        assertNull(PrivacyPolicyPopup.getRootLayout(null));
        assertSame(activity.findViewById(android.R.id.content), PrivacyPolicyPopup.getRootLayout(activity));
        assertSame(PrivacyPolicyPopup.getRootLayout(activity), PrivacyPolicyPopup.getRootViewGroup(activity));
        // The xhdpi qualifier means density 2, so 16 dp converts to 32 px and 32 px back to 16 dp.
        assertEquals(2f, PrivacyPolicyPopup.getScreenDensity(activity), 0f);
        assertEquals(32f, PrivacyPolicyPopup.dpToPx(activity, 16f), 0f);
        assertEquals(16f, PrivacyPolicyPopup.pxToDp(activity, 32f), 0f);
    }

    @Test
    public void linkSpanHandsItsUrlToTheListener() {
        View widget = new View(activity);
        final List<Object> clicks = new ArrayList<>();
        // CustomClickUrlSpan is an inner class, so it is built through the popup instance; onClick
        // must pass the clicked widget and the span's own URL to the listener.
        popup.new CustomClickUrlSpan("https://www.example.com/", (view, url) -> {
            clicks.add(view);
            clicks.add(url);
        }).onClick(widget);
        assertEquals(2, clicks.size());
        assertSame(widget, clicks.get(0));
        assertEquals("https://www.example.com/", clicks.get(1));
        // With a null listener, onClick must return without throwing.
        popup.new CustomClickUrlSpan("https://www.example.com/", null).onClick(widget);
    }
}
