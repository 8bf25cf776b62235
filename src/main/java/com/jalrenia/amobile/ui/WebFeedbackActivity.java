package com.jalrenia.amobile.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.Configuration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.pmw.tinylog.Logger;

/**
 * Shows the server's feedback page for the current alarm in a WebView. The feedback id comes as
 * the String extra "DATA" (pref_current_feedback_id).
 */
public class WebFeedbackActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        String feedbackId = getIntent().getStringExtra("DATA");
        if (feedbackId == null || feedbackId.isEmpty()) {
            Logger.warn("WebFeedbackActivity started without feedback id");
            feedbackId = "";
        }

        webView = findViewById(R.id.webview);
        setupWebView(webView);
        webView.loadUrl(Configuration.HOST + "/am/feedback/page?id=" + encode(feedbackId));
    }

    /**
     * Enables JavaScript and DOM storage and keeps every link inside the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static void setupWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
    }

    /**
     * URL-encodes a query value as UTF-8.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Back goes back in the page history first and closes the screen only on the first page.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
