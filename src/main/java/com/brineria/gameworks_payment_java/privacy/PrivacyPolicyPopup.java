/*
 * Shows a privacy-policy consent dialog and remembers the user's answer per app version. show()
 * takes the text given to setContentText, or else the privacy.txt asset, then switches to the UI
 * thread. doShow displays that text in a MaterialDialog: content with "<head>" past its first
 * character goes in a WebView, and anything else is rendered as HTML in a TextView. Confirm or
 * deny stores the choice and the current version code in GlobalPreferences, tells the listener,
 * and calls dispose so the instance can be shown again. Following a link in the WebView turns the
 * buttons into a single back button that rebuilds the original content.
 */
package com.brineria.gameworks_payment_java.privacy;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.GlobalPreferences;
import com.brineria.gameworks_payment_java.utility.Utility;
import com.brineria.gwjniutils.gwcoreutils.GWCoreUtils;
import com.brineria.gwjniutils.gwcoreutils.ui.MaterialDialog;

import java.io.InputStream;

public class PrivacyPolicyPopup {
    /**
     * Result of loadContent; isValid is false when the asset text is null or empty, and doShow
     * then stops without showing anything.
     */
    public static class Content {
        public boolean isValid;
        public String result;
    }

    private String m_Text = null;
    private String m_Title = null;
    private String m_ConfirmButtonText = null;
    private String m_DenyButtonText = null;
    /**
     * Set by setContentText and cleared by dispose; while true, show displays m_Text instead of
     * the asset text.
     */
    private boolean m_IsContentSet = false;
    private IPrivacyDialogEventListener eventListener;
    private Activity m_Activity;
    private MaterialDialog dialog;
    /**
     * Set by doShow once the validity and consent checks have passed, and cleared only by dispose.
     */
    private boolean isShowing = false;
    private View addon = null;
    /**
     * The whole content text. refreshDialog and newWebview use it to rebuild the view after a link
     * was followed.
     */
    private String lastContent = "";
    /**
     * Confirm and deny labels saved by doShow so that refreshDialog can restore them after back
     * mode.
     */
    private String lastCT = "";
    private String lastDT = "";

    public PrivacyPolicyPopup(Activity host) {
        this.m_Activity = host;

        // Placeholder title, content and empty-label buttons; doShow replaces all of them,
        // including both click handlers, before the dialog is shown.
        this.dialog = new MaterialDialog(this.m_Activity);
        this.dialog.setCanceledOnTouchOutside(false)
                .setTitle("")
                .setContentView(null)
                .setPositiveButton("", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choice is saved before the listener runs, so a listener that calls
                        // isConfirmed already sees the new value.
                        setConfirm(m_Activity, true);
                        if (eventListener != null)
                            eventListener.onConfirm();
                        dialog.dismiss();
                        dispose();
                    }
                })
                .setNegativeButton("", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setConfirm(m_Activity, false);
                        dialog.dismiss();
                        if (eventListener != null)
                            eventListener.onDeny();
                        dispose();
                    }
                });
    }

    private static final String CONTENT_NAME = "privacy.txt";
    private static final String KEY_PRIVACY_CONFIRM = "privacy_confirm";
    private static final String KEY_LAST_VER = "privacy_last_ver";

    /**
     * Content set here wins over the asset on every later show until dispose clears it.
     */
    public void setContentText(String content) {
        m_Text = content;
        m_IsContentSet = true;
    }

    public void setTitle(String title) {
        m_Title = title;
    }

    public void setConfirmButtonText(String text) {
        m_ConfirmButtonText = text;
    }

    public void seDenyButtonText(String text) {
        m_DenyButtonText = text;
    }

    public void setEventListener(IPrivacyDialogEventListener listener) {
        eventListener = listener;
    }

    /**
     * Reads the asset on the calling thread even when text was set, then renders on the UI thread.
     * Not forced, so nothing is shown if consent is already stored for the current version code.
     */
    public void show() {
        final Content content = loadContent(m_Activity);
        m_Activity.runOnUiThread(new Runnable() {
            public void run() {
                if (m_IsContentSet)
                    doShow(m_Text, false);
                else
                    doShow(content, false);
            }
        });
    }

    /**
     * Same as show(), but with force true the dialog appears even when consent for the current
     * version is already stored.
     */
    public void show(final boolean force) {
        final Content content = loadContent(m_Activity);
        m_Activity.runOnUiThread(new Runnable() {
            public void run() {
                if (m_IsContentSet)
                    doShow(m_Text, force);
                else
                    doShow(content, force);
            }
        });
    }

    /**
     * Wraps caller text in a Content that is always valid; the concatenation turns a null text
     * into the string "null" instead of failing.
     */
    private void doShow(String text, boolean force) {
        if (isShowing)
            return;

        String content = "" + text;

        Content c = new Content();
        c.isValid = true;
        c.result = content;
        doShow(c, force);
    }

    private static String convertUrl(String url) {
        String target = "" + url;
        boolean isHit = false;
        String head = "";
        String lowerTarget = target.toLowerCase();

        if (lowerTarget.startsWith("https://file_asset/")
                && (lowerTarget.endsWith(".txt") || lowerTarget.endsWith(".html"))) {
            head = "https://file_asset/";
            isHit = true;
        } else if (target.startsWith("file://android_asset/")
                && (lowerTarget.endsWith(".txt") || lowerTarget.endsWith(".html"))) {
            head = "file://android_asset/";
            isHit = true;
        } else if (target.startsWith("file:///android_asset/")
                && (lowerTarget.endsWith(".txt") || lowerTarget.endsWith(".html"))) {
            head = "file:///android_asset/";
            isHit = true;
        } else if (target.startsWith("file:///")
                && (lowerTarget.endsWith(".txt") || lowerTarget.endsWith(".html"))) {
            head = "file:///";
            isHit = true;
        } else if (target.startsWith("https://android_asset/")
                && (lowerTarget.endsWith(".txt") || lowerTarget.endsWith(".html"))) {
            head = "https://android_asset/";
            isHit = true;
        } else if (target.startsWith("http://android_asset/")
                && (lowerTarget.endsWith(".txt") || lowerTarget.endsWith(".html"))) {
            head = "http://android_asset/";
            isHit = true;
        } else if (target.startsWith("http://file_asset/")
                && (lowerTarget.endsWith(".txt") || lowerTarget.endsWith(".html"))) {
            head = "http://file_asset/";
            isHit = true;
        }

        if (isHit && !TextUtils.isEmpty(target))
            return target.replace(head, "");
        else
            return target;
    }

    private static WebResourceResponse convUriResp(Activity activity, Uri request_uri) {
        String path = request_uri.toString();
        path = convertUrl(path);

        // 仅把 .html / .txt 路径当作 assets 中的文件读取
        boolean isTextFile = path.endsWith(".html") || path.endsWith(".txt");
        boolean isUrl = path.toLowerCase().startsWith("http:") || path.toLowerCase().startsWith("https:");
        if (isTextFile && !isUrl && !TextUtils.isEmpty(path)) {
            try {
                // The open stream is handed to the WebView, which reads it to fill the response.
                InputStream in = activity.getResources().getAssets().open(path);
                return new WebResourceResponse("text/html", "UTF-8", in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Renders the content once per display cycle. Labels fall back to built-in Chinese defaults
     * when none were set, and they are saved before the validity and consent checks.
     */
    private void doShow(Content content, boolean isForce) {
        if (isShowing)
            return;

        String confirm = m_ConfirmButtonText == null ? "同意" : m_ConfirmButtonText;
        String deny = m_DenyButtonText == null ? "拒绝" : m_DenyButtonText;
        String title = m_Title == null ? "隐私政策" : m_Title;
        lastCT = confirm;
        lastDT = deny;

        if (!content.isValid) {
            return;
        }

        if (!isForce && isConfirmed(m_Activity)) {
            return;
        }
        isShowing = true;

        try {
            // Only an index above 0 counts. "<html><head>…" gives 6 and uses the WebView, while
            // text that starts with "<head>" gives 0 and goes to the TextView.
            boolean isHtmlPage = content.result.indexOf("<head>") > 0;

            addon = null;
            if (isHtmlPage) {
                lastContent = content.result;
                addon = newWebview();
            } else {
                lastContent = content.result;
                // Plain or light-HTML content; links in it stay tappable through the movement
                // method set below.
                TextView tv = new TextView(m_Activity);
                tv.setLinksClickable(true);

                // 以下代码添加是为了使URL可打开
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(fromHTML(content.result));
                addon = tv;
            }

            // When the activity is finishing, the dialog is not shown, and isShowing stays true
            // until dispose.
            if (!m_Activity.isFinishing()) {
                dialog.setTitle(title);
                dialog.setContentView(addon);
                // Replaces the constructor's handlers. Here the dialog is dismissed before the
                // listener runs, and dispose always runs last to reset the state.
                dialog.setPositiveButton(confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setConfirm(m_Activity, true);
                        dialog.dismiss();
                        if (eventListener != null)
                            eventListener.onConfirm();
                        dispose();
                    }
                })
                        .setNegativeButton(deny, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setConfirm(m_Activity, false);
                                dialog.dismiss();
                                if (eventListener != null)
                                    eventListener.onDeny();
                                dispose();
                            }
                        });
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets content, labels and display state so the same instance can be shown again. The dialog
     * and eventListener are kept.
     */
    private void dispose() {
        m_Text = null;
        m_Title = null;
        m_ConfirmButtonText = null;
        m_DenyButtonText = null;
        m_IsContentSet = false;
        isShowing = false;
        addon = null;
        lastContent = "";
        lastCT = "";
        lastDT = "";
    }

    private WebView newWebview() {
        WebView webview = new WebView(m_Activity);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Any link navigation puts the buttons into back mode. Returning false lets the
                // WebView load the link itself, inside the dialog.
                GLog.LogWarning("webview - shouldOverrideUrlLoading:" + request.getUrl());
                refreshDialog(true);
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri request_uri = request.getUrl();

                GLog.LogWarning("webview - shouldInterceptRequest:" + request_uri);
                // Asset-backed .html and .txt requests are answered from the APK; all others go to
                // the default handling.
                WebResourceResponse webResourceResponse = convUriResp(m_Activity, request_uri);
                if (webResourceResponse != null)
                    return webResourceResponse;
                return super.shouldInterceptRequest(view, request);
            }
        });

        WebSettings settings = webview.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setJavaScriptEnabled(false);
        settings.setDefaultTextEncodingName("utf-8");
        webview.loadDataWithBaseURL("file:///android_asset", lastContent, "text/html", "utf-8", null);
        // Caps the WebView at half the height of the activity's content frame. For example, with a
        // 1920px frame the cap is 960, so a 1200px-tall view is reset to MATCH_PARENT by 960.
        webview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = v.getHeight();
                FrameLayout rootLayout = getRootLayout(m_Activity);
                int maxHeight = rootLayout.getHeight() / 2;

                GLog.Log(String.format("height:%d", height));
                if (height > maxHeight) {
                    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
                }
            }
        });
        return webview;
    }

    /**
     * With true, the positive button becomes a "返回" back button and the negative one is made
     * INVISIBLE, which keeps its space. With false, the saved labels and the consent handlers from
     * doShow are restored.
     */
    private void refreshDialog(final boolean isBack) {
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button leftButton = dialog.getPositiveButton();
                Button rightButton = dialog.getNegativeButton();

                if (isBack) {
                    leftButton.setText("返回");
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 刷新浏览器
                            if (addon instanceof WebView) {
                                ((WebView)addon).destroy();
                                addon = null;
                                addon = newWebview();
                                dialog.setContentView(addon);
                                refreshDialog(false);
                            }
                            else if (addon instanceof TextView) {
                                ((TextView)addon).setText(fromHTML(lastContent));
                                refreshDialog(false);
                            }
                        }
                    });
                    rightButton.setVisibility(View.INVISIBLE);
                } else {
                    leftButton.setText(lastCT);
                    rightButton.setText(lastDT);
                    leftButton.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.VISIBLE);
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setConfirm(m_Activity, true);
                            dialog.dismiss();
                            if (eventListener != null)
                                eventListener.onConfirm();
                            dispose();
                        }
                    });
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setConfirm(m_Activity, false);
                            dialog.dismiss();
                            if (eventListener != null)
                                eventListener.onDeny();
                            dispose();
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses compact mode on API 24 and above; older releases only have the single-argument form.
     */
    private Spanned fromHTML(String html)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        else
            return Html.fromHtml(html);
    }

    /**
     * Returns the activity's content frame, or null when it is missing or not a FrameLayout.
     */
    public static FrameLayout getRootLayout(Activity activity) {
        ViewGroup viewGroup = getRootViewGroup(activity);
        if (viewGroup instanceof FrameLayout) {
            return (FrameLayout) viewGroup;
        }
        return null;
    }

    /**
     * Scales by the display density; for example, 16dp at density 2.0 gives 32px.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * getScreenDensity(context);
    }

    /**
     * Inverse of dpToPx: 32px at density 2.0 gives 16dp.
     */
    public static float pxToDp(Context context, float px) {
        return px / getScreenDensity(context);
    }

    public static float getScreenDensity(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.density;
    }

    public static ViewGroup getRootViewGroup(Activity activity) {
        if (activity == null) {
            return null;
        }

        // Looks up the window's content container, the parent of the activity's own layout.
        View view = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        if (view instanceof ViewGroup) {
            return (ViewGroup) view;
        }
        return null;
    }

    /**
     * Saves the choice together with the current version code. A deny stores false, so isConfirmed
     * returns false and the dialog can appear again on the next show.
     */
    private void setConfirm(Activity activity, boolean isConfirm) {
        GlobalPreferences.put(activity, KEY_PRIVACY_CONFIRM, isConfirm);
        GlobalPreferences.put(activity, KEY_LAST_VER, Utility.getVersionCode(activity));
    }

    /**
     * True only when the stored flag is true and was saved under the current version code. For
     * example, consent given at version 5 no longer counts once the app reports 6. The version
     * defaults to 0 when it was never stored.
     */
    public boolean isConfirmed(Activity activity) {
        // 判断是否确认过
        boolean isConfirm = GlobalPreferences.getBoolean(activity, KEY_PRIVACY_CONFIRM, false);
        // 判断是否是上一次确认时的版本
        int lastVer = GlobalPreferences.getInt(activity, KEY_LAST_VER, 0);
        int currVer = Utility.getVersionCode(activity);

        return isConfirm && lastVer == currVer;
    }

    /**
     * isEmpty covers both a null and an empty read, and both give an invalid Content with an empty
     * result.
     */
    private static Content loadContent(Activity activity) {
        String content = GWCoreUtils.readTextFileFromAssets(activity, CONTENT_NAME);
        Content r = new Content();

        if (TextUtils.isEmpty(content)) {
            r.isValid = false;
            r.result = "";
        }
        else {
            r.isValid = true;
            r.result = content;
        }

        return r;
    }

    /**
     * Clickable span that passes its own url to the listener on click; a null listener makes the
     * click do nothing.
     */
    public class CustomClickUrlSpan extends ClickableSpan {
        private OnLinkClickListener mListener;
        private String url;

        public CustomClickUrlSpan(String url, OnLinkClickListener l) {
            this.url = url;
            this.mListener = l;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onLinkClick(widget, url);
            }
        }
    }

    /**
     * Callback that receives the tapped view and the URL carried by a CustomClickUrlSpan.
     */
    public interface OnLinkClickListener {
        void onLinkClick(View view, String url);
    }
}
