package com.dorravex.bosch.tdl.webview;

import android.webkit.WebChromeClient;

/**
 * ChromeClient for the WebView.
 */
public class WebViewChromeClient extends WebChromeClient {

}
