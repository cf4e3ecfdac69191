package com.dorravex.bosch.tdl.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;

/**
 * MailAwareClient for the WebView.
 */
public class MailAwareWebViewClient extends WebViewClient {

    private static final String          TAG      = MailAwareWebViewClient.class.getSimpleName();
    /**
     * The activity the client's WebView was attached to; mail links start from it.
     */
    private              BaseActivity    activity = null;

    /**
     * Attach the WebView to the activity
     *
     * @param activity the activity
     * @param webView   the WebView
     */
    public static void attach(BaseActivity activity, WebView webView) {
        if (webView != null) {
            WebSettings webViewSettings = webView.getSettings();
            if (webViewSettings != null) {
                // File URLs may be loaded, and may read other file URLs, but not content from
                // other origins.
                webViewSettings.setAllowFileAccess(true);
                webViewSettings.setAllowUniversalAccessFromFileURLs(false);
                webViewSettings.setAllowFileAccessFromFileURLs(true);
                // Page scripts need JavaScript and DOM storage. Database storage is enabled as
                // well.
                webViewSettings.setJavaScriptEnabled(true);
                webViewSettings.setDatabaseEnabled(true);
                webViewSettings.setDomStorageEnabled(true);
            }
            // Page scripts reach WebViewJsInterface under the global name "Android", e.g.
            // Android.navigate(json).
            webView.addJavascriptInterface(new WebViewJsInterface(activity), "Android");
            webView.setWebChromeClient(new WebViewChromeClient());
            // Each attach creates a new client that keeps the activity of its own WebView.
            MailAwareWebViewClient client = new MailAwareWebViewClient();
            client.activity = activity;
            webView.setWebViewClient(client);
        }
    }

    /**
     * Override for onPageFinished, just logging
     *
     * @param view the WebView
     * @param url  the Webview URL
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        LogUtils.logDebug(TAG, "onPageFinished: " + url);
    }

    /**
     * Override for onPage started, just logging
     *
     * @param view    the WebView
     * @param url     the Webview URL
     * @param favicon the FavIcon
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        LogUtils.logDebug(TAG, "onPageStarted: " + url);
    }

    /**
     * Override for onReceivedError, just logging
     *
     * @param view        the WebView
     * @param errorCode   the Errorcode
     * @param description the Description
     * @param failingUrl  the FailingURL
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        LogUtils.logDebug(TAG, "onReceivedError: " + failingUrl + " code:" + errorCode + " desc: " + description);
    }

    /**
     * Override for shouldOverrideUrlLoading, for the mail-link create a mail intent
     *
     * @param view the WebView
     * @param url  the WebView-URL
     * @return true for the mail-link, the result of the default handling otherwise
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtils.logDebug(TAG, "shouldOverrideUrlLoading: " + url);

        // ignore intents for invalid URLs
        if (activity != null && url != null && !TextUtils.isEmpty(url)
                && url.startsWith(activity.getString(R.string.email_composer_url_start_text))) {
            // create mail intents from WebView mailTo: Links
            MailTo     mailTo = MailTo.parse(url);
            // Fields absent from the link are passed on exactly as MailTo returns them.
            activity.startActivity(createEmailIntent(activity, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc()));
            // Returning true stops the WebView from loading the mail link itself.
            return true;
        } else {
            // Any other URL, or an empty one, or a call with no attached activity, gets the
            // default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Override for onReceivedError, just logging
     *
     * @param view  the WebView
     * @param req   the Request
     * @param error the Error
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
        super.onReceivedError(view, req, error);
        LogUtils.logDebug(TAG, "onReceivedError: " + req.getUrl() + " code: " + error.getErrorCode() + " desc: " + error.getDescription());
    }


    /**
     * Create an email-intent from paramters
     *
     * @param ctx     the context, mainly for strings
     * @param email   the target
     * @param subject the subject of the email
     * @param body    the body
     * @param cc      the cc
     * @return the intent
     */
    private Intent createEmailIntent(Context ctx, String email, String subject, String body, String cc) {
        // ACTION_SEND with one recipient in EXTRA_EMAIL. The MIME type comes from a string
        // resource, and it decides which apps can handle the intent.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.putExtra(Intent.EXTRA_TEXT, body);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        i.setType(ctx.getString(R.string.email_type));
        return i;
    }
}
