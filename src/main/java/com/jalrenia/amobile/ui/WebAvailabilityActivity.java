package com.jalrenia.amobile.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.Configuration;

import org.pmw.tinylog.Logger;

/**
 * Shows the server's availability page in a WebView, authenticated by the API key stored in
 * pref_availability_apikey. The drawer offers this screen only when that key is set.
 */
public class WebAvailabilityActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String apiKey = sharedPref.getString("pref_availability_apikey", "").trim();
        if (apiKey.isEmpty()) {
            Logger.warn("WebAvailabilityActivity started without availability api key");
        }

        webView = findViewById(R.id.webview);
        WebFeedbackActivity.setupWebView(webView);
        webView.loadUrl(Configuration.HOST + "/am/availability?apikey=" + WebFeedbackActivity.encode(apiKey));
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
