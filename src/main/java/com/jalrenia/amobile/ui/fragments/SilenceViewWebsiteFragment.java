/*
 * Shows a configurable web page, or a bundled local page built from pref_name when no page is set,
 * and reloads it at a configurable interval. onResume loads the page only if pref_use_silence_view
 * is on, then schedules runnableReload on the Handler. The runnable reloads only while the static
 * isVisible flag is true and reschedules itself on every tick, and onPause removes it. Touches on
 * the WebView are forwarded to the host activity through OnWebsiteFragmentInteractionListener,
 * which onAttach requires the activity to implement.
 */
package com.jalrenia.amobile.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;

import org.pmw.tinylog.Logger;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnWebsiteFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class SilenceViewWebsiteFragment extends Fragment {

    /**
     * Milliseconds per minute, multiplied by reloadIntervalMinutes; for example, 5 × 60000 =
     * 300000 ms between reloads.
     */
    public static final int DELAY_MILLIS = 60000;   // one minute
    private static final String TAG = SilenceViewWebsiteFragment.class.getName();


    private OnWebsiteFragmentInteractionListener mListener;
    private WebView webView;
    private SharedPreferences sharedPreferences;
    /**
     * Static, so every instance shares one value; the runnable reloads only while it is true, and
     * this class only reads it.
     */
    public static boolean isVisible;
    private Handler handlerReload;
    /**
     * Replaced in onResume from pref_silence_view_reload_interval; 0 means no reloads are
     * scheduled.
     */
    private int reloadIntervalMinutes = 5;



    /**
     * Reschedules itself even when the page is hidden, so the timer keeps running until onPause
     * removes the callback.
     */
    private Runnable runnableReload = new Runnable() {
        @Override
        public void run() {
            Logger.debug("runnableReload ticked, fragment is visible: " + isVisible);
            if(isVisible) {
                String url = sharedPreferences.getString("pref_silence_view_website", String.format("file:///android_asset/html_silenceview/index.html?name=%s", sharedPreferences.getString("pref_name", "aMobile")));
                // A stored URL of only whitespace falls back to the bundled page, just as a
                // missing key does through the getString default.
                if(url.trim().isEmpty())
                {
                    url = String.format("file:///android_asset/html_silenceview/index.html?name=%s", sharedPreferences.getString("pref_name", "aMobile"));
                }
                webView.loadUrl(url);
                Toast.makeText(getActivity(), getActivity().getString(R.string.silenceviewwebsite_runnablereload_reloadhint), Toast.LENGTH_SHORT).show();
            }
            handlerReload.postDelayed(this, reloadIntervalMinutes * DELAY_MILLIS);
        }
    };


    public SilenceViewWebsiteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler() binds to the looper of the thread running onCreate, the main thread, so
        // runnableReload and its WebView calls run there.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // handler for periodic checks
        handlerReload = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_silence_view_website, container, false);
        webView = (WebView) view.findViewById(R.id.webviewSilenceView);


        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setPadding(0, 0, 0, 0); // full orientation independent screen

        // react to user interaction on webview
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes every touch, so the WebView neither scrolls nor follows
            // taps. Each event of a gesture (down, move, up) notifies the listener, so one gesture
            // can call onFragmentInteraction several times.
            public boolean onTouch(View v, MotionEvent event) {
                Logger.trace("webview was touched by user");

                // inform the activity via listener
                if (mListener != null) {
                    mListener.onFragmentInteraction();
                }
                return true;
            }
        });



        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.debug("onResume()");



        // showing the view is only allowed when pref is set
        Boolean useSilenceViewPref = sharedPreferences.getBoolean("pref_use_silence_view", false);
        // With the feature off, nothing is loaded and no reload is scheduled.
        if (!useSilenceViewPref) return;


        // setInitialScale takes a percentage; 100 is used when no zoom level is stored.
        int storedZoomLevel = sharedPreferences.getInt("pref_silence_view_website_zoomlevel", 100);
        Logger.debug("using stored zoom level: " + storedZoomLevel);
        webView.setInitialScale(storedZoomLevel);


        String url = sharedPreferences.getString("pref_silence_view_website", String.format("file:///android_asset/html_silenceview/index.html?name=%s",sharedPreferences.getString("pref_name", "aMobile")));
        if(url.trim().isEmpty())
        {
            url = String.format("file:///android_asset/html_silenceview/index.html?name=%s", sharedPreferences.getString("pref_name", "aMobile"));
        }

        webView.loadUrl(url);

        Logger.info("URL geladen: " + url);

        // Stored as a string; "0" turns off periodic reloads, while "5" schedules the first reload
        // 300000 ms from now.
        reloadIntervalMinutes = Integer.parseInt(sharedPreferences.getString("pref_silence_view_reload_interval", "5"));
        Logger.debug("reloadIntervalInMinutes: " + reloadIntervalMinutes);

        if (reloadIntervalMinutes != 0)
        {
            handlerReload.postDelayed(runnableReload, reloadIntervalMinutes * DELAY_MILLIS);
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        Logger.debug("onPause()");

        // Removing the callback ends the self-rescheduling chain; the null check covers a handler
        // already cleared in onDetach.
        if(handlerReload != null) handlerReload.removeCallbacks(runnableReload);

    }

    /**
     * A context that is not an Activity leaves activity null; the cast of null succeeds, so
     * mListener stays null and the touch handler skips the callback. An Activity lacking the
     * interface is logged and rethrown as ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity){
            activity = (Activity) context;
        }
        try {
            mListener = (OnWebsiteFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            CrashlyticsWrapper.logException(e);
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs after onPause has removed any pending reload, so dropping the handler and listener
     * leaves nothing scheduled.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        handlerReload = null;
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnWebsiteFragmentInteractionListener {
        void onFragmentInteraction();
    }

}
