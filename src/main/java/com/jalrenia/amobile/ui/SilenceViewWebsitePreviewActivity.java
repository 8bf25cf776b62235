/*
 * Shows a full-screen WebView preview of the configured silence-view page, lets the user change
 * its zoom, and saves the zoom as an integer percent under pref_silence_view_website_zoomlevel.
 * The scale field is refreshed by displayZoomLevel after button zooms and after any scale change
 * reported by the WebViewClient. The save button stores its last value and closes the activity.
 */
package com.jalrenia.amobile.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrenia.amobile.R;

import org.pmw.tinylog.Logger;

public class SilenceViewWebsitePreviewActivity extends Activity {

    private static final String TAG = "com.jalrenia.amobile.ui.SilenceViewWebsitePreviewActivity";

    private WebView webView;
    private SharedPreferences sharedPreferences;

    private TextView textViewCurrZoomLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silence_view_website_preview);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        setupView();
    }

    private void setupView() {


        textViewCurrZoomLevel = (TextView) findViewById(R.id.textViewCurrentWebsiteZoomlevel);

        Button buttonIncreaseZoom = (Button) findViewById(R.id.buttonIncreaseZoom);
        buttonIncreaseZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zooming also triggers onScaleChanged; this direct call refreshes the label right
                // away.
                webView.zoomIn();
                displayZoomLevel();
            }
        });

        Button buttonDecreaseZoom = (Button) findViewById(R.id.buttonDecreaseZoom);
        buttonDecreaseZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.zoomOut();
                displayZoomLevel();
            }
        });

        Button buttonSaveWebsiteZoomlevel = (Button) findViewById(R.id.buttonSaveWebsiteZoomlevel);
        buttonSaveWebsiteZoomlevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stores the last value computed by displayZoomLevel. If that never ran, scale is
                // still 0, the int default, and 0 is stored.
                sharedPreferences.edit()
                        .putInt("pref_silence_view_website_zoomlevel", scale)
                        .apply();

                Logger.info("saved new scale for website silenceview: " + scale);

                Toast.makeText(SilenceViewWebsitePreviewActivity.this, "Gespeichert!", Toast.LENGTH_SHORT).show();

                finish();
            }
        });


        webView = (WebView) findViewById(R.id.webviewSilenceViewPreview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                displayZoomLevel();
            }
        });

        //Use Javascript on html site
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setPadding(0, 0, 0, 0);
        // Initial scale of 50 percent.
        webView.setInitialScale(50);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        // Uses the URL stored in pref_silence_view_website. If none is stored, or the stored value
        // is blank after trim, it falls back to the bundled asset page, with pref_name (default
        // "aMobile") as the name parameter.
        String url = sharedPreferences.getString("pref_silence_view_website",
                String.format("file:///android_asset/html_silenceview/index.html?name=%s", sharedPreferences.getString("pref_name", "aMobile")));

        if (url.trim().isEmpty())
            url = String.format("file:///android_asset/html_silenceview/index.html?name=%s", sharedPreferences.getString("pref_name", "aMobile"));

        webView.loadUrl(url);
    }

    private int scale;
    private void displayZoomLevel() {
        // Converts the WebView's scale factor to a rounded percent. For example, 0.5 gives 50 and
        // 1.234 gives 123.
        scale = Math.round(webView.getScale() * 100);
        textViewCurrZoomLevel.setText(String.format("Zoomlevel: %s", scale));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Adds the fullscreen flag once the window is attached.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
