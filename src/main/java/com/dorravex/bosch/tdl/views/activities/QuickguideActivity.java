/*
 * Shows the quick guide page, whose URL comes from a string resource, in a WebView with a
 * mail-aware client attached, under a toolbar whose close icon acts as back.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.webview.MailAwareWebViewClient;

/**
 * The quick guide activity.
 */
public class QuickguideActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quick_guide);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
            // The close icon goes through onBackPressed rather than finish, so any back handling
            // in the activity chain still runs.
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
            setTitle(R.string.quick_guide_title);
        }

        webView = findViewById(R.id.webView);
        // Without a WebView in the layout the page is simply not loaded.
        if (null != webView) {

            // attach a custom WebViewClient
            MailAwareWebViewClient.attach(this, webView);

            // load the URL
            webView.loadUrl(getString(R.string.quick_guide_link));
        }
    }
}
