package com.jalrenia.amobile.ui;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.data.EGMapMode;
import com.jalrenia.amobile.data.FhzStatus;
import com.jalrenia.amobile.helper.InternetConnectionChecker;
import com.jalrenia.amobile.helper.NavigationOverlayService;
import com.jalrenia.amobile.logic.EBatteryStatus;
import com.jalrenia.amobile.logic.IStatusButtonHandler;
import com.jalrenia.amobile.tooltip.ToolTip;
import com.jalrenia.amobile.tooltip.ToolTipRelativeLayout;
import com.jalrenia.amobile.tooltip.ToolTipView;
import com.jalrenia.amobile.ui.fragments.SilenceViewWebsiteFragment;
import com.jalrenia.amobile.ui.helper.AutoResizeTextClock;
import com.jalrenia.amobile.util.AlarmAlertWakeLock;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.jaredrummler.android.device.DeviceName;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.pmw.tinylog.Logger;

/**
 * Main screen that shows an incoming alarm, its map or direction cards, the tooltip with extra
 * alarm text, battery state and clock, and that resets all of it when the alarm is cleared. It
 * also switches the map style day/night from sensor readings.
 */
public class MainActivity extends AppCompatActivity implements ToolTipView.OnToolTipViewClickedListener, NavigationView.OnNavigationItemSelectedListener, SilenceViewWebsiteFragment.OnWebsiteFragmentInteractionListener, IStatusButtonHandler, SensorEventListener {

    /**
     * Formats 24-hour hours and minutes, e.g. 14:05, in the device's default time zone.
     */
    private static final SimpleDateFormat formatterWithoutSeconds = new SimpleDateFormat("HH:mm");


    /* Status */
    public static boolean alarmIsCurrentlyShowing = false;

    /* Firebase */
    private FirebaseDatabase firebaseRtdb;

    /* State variables */
    private boolean firstTimeStarted = true;
    private volatile boolean useGoogleMap = false;

    private GoogleMap googleMap;

    private GoogleMap googleMapDetail;

    private AlarmData currentAd = null;

    private TextView ammc;

    public SharedPreferences sharedPref;


    private boolean useOsm = false;
    AppCompatTextView bottom_keyword;

    AppCompatTextView bottom_address;

    AppCompatTextView autoResizeTextViewAlarmText;

    ToolTipView additionalTextTooltipView;
    /**
     * True means no tooltip is counted as visible. Kept in step with additionalTextTooltipView by
     * showToolTipView, hideToolTipView and onToolTipViewClicked.
     */
    boolean additionalTextTooltipHidden = true;
    String additonalAlarmText;
    ImageView tooltipExpander;
    ImageView batteryLevel;

    private AutoResizeTextClock txt_clock;

    /**
     * Per-alarm flag, reset to false in clearAlarm.
     */
    boolean automaticNavigationAlreadyStarted = false;

    /* Location*/
    Location targetLocation;

    /**
     * Per-alarm flag, reset to false in clearAlarm.
     */
    boolean alreadyShownCancelDialogForStatus = false;

    /* Night Mode */
    MapStyleOptions gmapNightStyleOptions;

    /* Handlers */
    private Handler clockHandler;

    /* Direction cards */
    SwipeRefreshLayout swipeRefreshLayoutDirectionCard;
    WebView wvDirectionCard;

    /* Feedback Views */
    private FloatingActionMenu fab_menu;

    /* Feedback layout count  */
    private FeedbackCountView feedbackCountView;

    /**
     * Direction cards and the map share the same space. When the alarm has cards, the map views
     * are hidden and the card WebView is shown. Otherwise the card view is hidden and the maps are
     * shown again.
     */
    private void processDirectionCards(AlarmData ad) {
        Logger.debug("processDirectionCards()");
        if (ad.hasDirectionCardsInformation()) {
            Logger.debug("AlarmData contains direction cards information. Trying to display it...");

            if (useGoogleMap) {
                View mapFragment = getMapView();
                if (mapFragment != null) {
                    mapFragment.setVisibility(View.GONE);
                }
            }

            if (useOsm) {
                View mapFragment = getOsmMapView();
                if (mapFragment != null) {
                    mapFragment.setVisibility(View.GONE);
                }
            }

            swipeRefreshLayoutDirectionCard.setVisibility(View.VISIBLE);

            // The spinner is cleared right after reload() is started, so it does not wait for the
            // page to finish loading.
            swipeRefreshLayoutDirectionCard.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            wvDirectionCard.reload();
                            swipeRefreshLayoutDirectionCard.setRefreshing(false);
                        }
                    }
            );

            // Defaults to one card. parseInt also throws NumberFormatException on a null or
            // non-numeric "b_dcc", so a missing value gives 1. A count of 0 or less adds no
            // images, but the summary still shows that count.
            int count = 1;
            try {
                count = Integer.parseInt(ad.getParameter("b_dcc"));
            } catch (NumberFormatException ignored) {

            }

            String summary = "<html><head></head><body>" + "<span style=\"font-size: 1.6rem;\">" + "Anzahl Laufkarten: " + "<b>" + "<font color=\"#DA4336\">" + count + "</font>" + "</b>" + "</span>";

            // Card keys are 1-based. A count of 3 reads b_dcl_1, b_dcl_2 and b_dcl_3.
            for (int i = 1; i <= count; i++) {
                String src;
                try {
                    // Card URLs arrive URL-encoded. UTF-8 is always supported, so the raw fallback
                    // is not expected to run.
                    src = URLDecoder.decode(ad.getParameter(String.format("b_dcl_%s", i)), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    src = ad.getParameter(String.format("b_dcl_%s", i));
                }
                String token = ad.getParameter("b_dct");
                String image = "";

                try {
                    image = String.format("%s?Authorization=%s", src, URLEncoder.encode(token, "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {

                }

                // htmlEncode turns the "&" of "&type=IMAGE" into "&amp;" so it is valid inside the
                // src attribute. The WebView decodes it back before requesting.
                summary = summary.concat("<img style=\"width: 100%\" alt=\"Laufkarte " + "\"" + i + "\"" + " src=\"" + TextUtils.htmlEncode(image.concat("&type=IMAGE")) + "\"" + "</img>" + "</ br>");
            }
            summary = summary.concat("</body></html>");

            // Settings must be applied before loadData so zoom and cache mode affect this load.
            setupDirectionCardWebview();
            wvDirectionCard.loadData(summary, "text/html; charset=utf-8", "UTF-8");
        } else {
            Logger.debug("AlarmData DOES NOT contain direction cards information. Hiding view...");
            swipeRefreshLayoutDirectionCard.setVisibility(View.GONE);
            if (useGoogleMap) {
                View mapFragment = getMapView();
                if (mapFragment != null) {
                    mapFragment.setVisibility(View.VISIBLE);
                }
            }

            if (useOsm) {
                View mapFragment = getOsmMapView();
                if (mapFragment != null) {
                    mapFragment.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setupDirectionCardWebview() {
        wvDirectionCard.getSettings().setSupportZoom(true);
        wvDirectionCard.getSettings().setBuiltInZoomControls(true);
        wvDirectionCard.getSettings().setDisplayZoomControls(true);
        wvDirectionCard.getSettings().setDomStorageEnabled(true);

        // The result of mkdirs is only logged. A failure does not stop the setup.
        File cacheDir = this.getCacheDir();
        if (!cacheDir.exists()) {
            Logger.debug("Creating cache dir successful: {}", cacheDir.mkdirs());
        }

        wvDirectionCard.getSettings().setAppCachePath(cacheDir.getPath());

        wvDirectionCard.getSettings().setAllowFileAccess(true);
        wvDirectionCard.getSettings().setAppCacheEnabled(true);

        wvDirectionCard.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // load online by default

        // Connectivity is checked once per setup. Offline, cached card images are used first, and
        // the network is only tried if nothing is cached.
        if (!InternetConnectionChecker.isNetworkAvailable(this)) { /* loading offline */
            wvDirectionCard.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    /**
     * Returns null when the fragment is absent or has no view yet. Callers must check.
     */
    private View getOsmMapView() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.osmMap);
        if (fragment == null) {
            return null;
        }
        return fragment.getView();
    }

    /**
     * Non-FE2 alarms without a registered licence get their keyword replaced before the check
     * below. That makes them show the licence dialog instead of the alarm, so the overwrite must
     * stay ahead of that check.
     */
    private void startAlarm(AlarmData alarmData) {
        if (!alarmData.isFE2()) {
            Logger.trace("RAW AlarmData: " + alarmData.toJson());

            /* Check license if FE1 was used */
            if (!sharedPref.getBoolean("reg_status", false)) {
                Logger.error("Alarm is not from FE2 and no licence is registered. Modify alarm!");

                alarmData.setPluginMessage(getString(R.string.no_licence_msg));

                alarmData.setParameter("keyword", getString(R.string.no_licence_keyword));
            }
        }


        // These two keywords mean there is no alarm to show. The screen is cleared without the
        // home screen and a dialog explains the reason.
        if (alarmData.getParameter("keyword").equals(getString(R.string.error_decrypting_push)) || alarmData.getParameter("keyword").equals(getString(R.string.no_licence_keyword))) {
            clearAlarm(false);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            builder.setTitle(alarmData.getParameter("keyword"))
                    .setCancelable(true)
                    .setMessage(alarmData.getPluginMessage())
                    .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            clearAlarm(false);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert);
            // show() throws BadTokenException when the activity is not in the foreground. The
            // dialog is then dropped and only logged.
            try {
                builder.show();
            } catch (WindowManager.BadTokenException ex) {
                Logger.error("Activity not active, can't show Decryption Error Popup");
            }

        } else {
            // currentAd is set before setAlarmData so the field already holds the new alarm during
            // display.
            currentAd = alarmData;
            setAlarmData(currentAd);

        }
    }

    /**
     * Resets every piece of per-alarm state, views, notifications, wake lock and database
     * connection. The broadcast CANCEL passes true to return to the home screen, and the error
     * dialog path passes false.
     */
    public void clearAlarm(boolean showHomeScreen) {
        Logger.debug("ClearAlarm()");
        alarmIsCurrentlyShowing = false;

        alreadyShownCancelDialogForStatus = false;

        targetLocation = null;

        manageTooltipView(false);
        tooltipExpander.setImageDrawable(null);

        addWindowFlags();

        clearObjectData();

        currentAd = null;

        automaticNavigationAlreadyStarted = false;

        if (googleMap != null) {
            googleMap.clear();
        }

        if (googleMapDetail != null) {
            googleMapDetail.clear();
        }

        showHome(showHomeScreen);
        fab_menu.close(false);
        fab_menu.setVisibility(View.GONE);

        stopService(new Intent(this, NavigationOverlayService.class));
        // Only logged here. The text size is not applied in this method.
        String address_text_size = sharedPref.getString("pref_text_size_min", "20");

        // autoResizeTextViewAlarmText is only touched here when bottom_address exists, but the
        // lines after this block use it and ammc unguarded.
        if (bottom_address != null) {

            bottom_address.setText("");
            Logger.trace("Using Text Size: " + address_text_size);

            if (bottom_address.getAnimation() != null) {
                bottom_address.clearAnimation();
            }

            if (autoResizeTextViewAlarmText.getAnimation() != null) {
                autoResizeTextViewAlarmText.clearAnimation();
            }

            bottom_address.setOnClickListener(null); /* Remove Navigation Link */
        }

        autoResizeTextViewAlarmText.setText(sharedPref.getString("pref_name", getString(R.string.app_name)));
        ammc.setText(sharedPref.getString("pref_name", getString(R.string.app_name)));

        if (bottom_keyword != null) {
            bottom_keyword.setText("");
        }

        // Passing null removes every pending callback and message on clockHandler. The clock is
        // then set once to the current time.
        if (clockHandler != null) {
            Logger.trace("remove clockHandler Callbacks");
            clockHandler.removeCallbacksAndMessages(null);
        }


        txt_clock.setText(formatterWithoutSeconds.format(new Date()));

        // Both keys are written by a single apply(), so they are stored together.
        SharedPreferences.Editor pref_editor = sharedPref.edit();
        pref_editor.putBoolean("pref_has_current_alarm", false);
        pref_editor.putString("pref_current_feedback_id", "").apply();

        if (feedbackCountView != null) {
            feedbackCountView.resetFeedbackData();
        }

        /* Dismisses all notifications */
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Removes all notifications posted by this app, not only the alarm notification.
            notificationManager.cancelAll();
        }

        AlarmAlertWakeLock.releaseCpuLock();

        if (firebaseRtdb != null) {
            firebaseRtdb.goOffline();
        }


        if (useGoogleMap) {
            if (getMapView() != null) {
                getMapView().setVisibility(View.VISIBLE);
            }
        }

        if (useOsm) {
            if (getOsmMapView() != null) {
                getOsmMapView().setVisibility(View.VISIBLE);
            }
        }


        // Loading an empty page drops the previous card images from the WebView before it is
        // hidden.
        wvDirectionCard.loadData("", "text/html; charset=utf-8", "UTF-8");
        swipeRefreshLayoutDirectionCard.setVisibility(View.GONE);
    }

    private View getMapView() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.map);
        if (fragment == null) {
            return null;
        }
        return fragment.getView();
    }


    @Override
    public void onFragmentInteraction() {
        hideSilenceView();
    }

    public void logDeviceInformation() {
        DeviceName.with(this).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                String manufacturer = info.manufacturer;
                String name = info.marketName;
                String model = info.model;
                String codename = info.codename;
                String deviceName = info.getName();       // most appropriate model name

                // The callback may run later on its own. The block is skipped when
                // firstTimeStarted is false at that time.
                if (firstTimeStarted) {

                    Logger.info("Device Information:");
                    Logger.info("Manufacturer: " + manufacturer);
                    Logger.info("Name: " + name);
                    Logger.info("Model: " + model);
                    Logger.info("Codename: " + codename);
                    Logger.info("Devicename: " + deviceName);
                    Logger.info("Email: " + sharedPref.getString("pref_gmail", ""));
                    Logger.info("App-Version: 2.4.6 / 138");
                    Logger.info("BuildNumber: 20211104_111836");
                    /* Only log whether a token exists, never the token itself */
                    String fcmToken = sharedPref.getString("fcm_token", "");
                    Logger.info("FCM-Token: " + (fcmToken == null || fcmToken.isEmpty() ? "not set" : "set"));
                }
            }
        });
    }

    private void manageTooltipView(boolean show) {
        Logger.debug("alarmIsCurrentlyShowing: " + alarmIsCurrentlyShowing);
        Logger.trace("show Popup: " + show);
        Logger.trace("Popup hidden: " + String.valueOf(additionalTextTooltipHidden));

        if (show) {
            showToolTipView();
        } else {
            hideToolTipView();
        }

    }

    /**
     * Any tooltip already shown is removed first, so at most one is attached. The new one is
     * anchored below the alarm text view.
     */
    private void showToolTipView() {
        if (!additionalTextTooltipHidden) {
            Logger.debug("manageTooltipView: active");
            Logger.debug("manageTooltipView: hide");

            if (additionalTextTooltipView != null) {
                additionalTextTooltipView.remove();
                Logger.debug("removed additionalTextTooltipView");
            }

            additionalTextTooltipHidden = true;
        }

        Logger.debug("manageTooltipView: not active");
        Logger.debug("manageTooltipView: show");

        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipframelayout);
        View customView = getLayoutInflater().inflate(R.layout.layout_tip_text, null);

        TextView textView = (TextView) customView.findViewById(R.id.additionalTextTooltip_text);
        textView.setText(additonalAlarmText);

        // Tapping the text closes the tooltip and flips the expander icon back down.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.trace("ExpanderClick");

                hideToolTipView();
            }
        });

        ToolTip builder = new ToolTip().withColor(Color.DKGRAY).withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP).withContentView(customView);
        additionalTextTooltipView = toolTipRelativeLayout.showToolTipForView(builder, autoResizeTextViewAlarmText);
        additionalTextTooltipView.setOnToolTipViewClickedListener(MainActivity.this);
        additionalTextTooltipHidden = false;
        setToolTipIconToOpened(true);
    }

    private void hideToolTipView() {
        Logger.debug("manageTooltipView: hide");

        if (additionalTextTooltipView != null) {
            additionalTextTooltipView.remove();
            Logger.debug("removed additionalTextTooltipView");
        }

        additionalTextTooltipHidden = true;
        setToolTipIconToOpened(false);
    }

    /**
     * On API 21 and above the theme-aware getDrawable overload is used. Older devices use the
     * single-argument form.
     */
    private void setToolTipIconToOpened(boolean open) {
        Drawable d;
        if (open) {
            d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white, getTheme()) : getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white);
        } else {
            d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white, getTheme()) : getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white);
        }
        tooltipExpander.setImageDrawable(d);
    }

    /**
     * Only the flag and the icon are updated here. remove() is not called.
     */
    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        Logger.debug("manageTooltipView: Touch hide");

        Drawable d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white, getTheme()) : getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white);

        additionalTextTooltipHidden = true;

        tooltipExpander.setImageDrawable(d);
    }

    /**
     * Any status without a case leaves the current icon unchanged.
     */
    public void updateBatteryIcon(EBatteryStatus status) {
        switch (status) {
            case CHARGING_20:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_20_white));
                break;
            case CHARGING_30:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_30_white));
                break;
            case CHARGING_50:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_50_white));
                break;
            case CHARGING_60:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_60_white));
                break;
            case CHARGING_80:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_80_white));
                break;
            case CHARGING_90:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_90_white));
                break;
            case CHARGING_100:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_100_white));
                break;
            case DISCHARGING_20:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_20_white));
                break;
            case DISCHARGING_30:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_30_white));
                break;
            case DISCHARGING_50:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_50_white));
                break;
            case DISCHARGING_60:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_60_white));
                break;
            case DISCHARGING_80:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_80_white));
                break;
            case DISCHARGING_90:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_90_white));
                break;
            case DISCHARGING_100:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_100_white));
                break;
            case LOW:
                batteryLevel.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_alert));
                break;
        }
    }


    /**
     * Null checks cover maps that are not ready yet. A null style restores the default map look.
     */
    private void setGmapMode(EGMapMode mode) {
        switch (mode) {
            case NIGHT:
                Logger.debug("Switching to dark mode");

                if (googleMap != null) {
                    googleMap.setMapStyle(gmapNightStyleOptions);
                }

                if (googleMapDetail != null) {
                    googleMapDetail.setMapStyle(gmapNightStyleOptions);
                }
                break;
            case DAY:
                Logger.debug("Switching to day mode");

                if (googleMap != null) {
                    googleMap.setMapStyle(null);
                }

                if (googleMapDetail != null) {
                    googleMapDetail.setMapStyle(null);
                }

                break;
        }

    }


    /**
     * Two thresholds give hysteresis. At 15 or below the map switches to night, and above 60 it
     * switches back to day. Between them the mode stays as it is, so a reading of 40 after night
     * keeps night. The stored flag is written only on a switch, and commit() stores it before
     * returning, so the next event sees the new mode.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.values[0] <= 15 && !sharedPref.getBoolean("isInNightMode", false)) {
            setGmapMode(EGMapMode.NIGHT);
            sharedPref.edit().putBoolean("isInNightMode", true).commit();

        } else if (event.values[0] > 60 && sharedPref.getBoolean("isInNightMode", false)) {
            setGmapMode(EGMapMode.DAY);
            sharedPref.edit().putBoolean("isInNightMode", false).commit();

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Ignores broadcasts without a "STATUS" extra.
     */
    class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("STATUS")) {
                handleStatusFromBroadcast((FhzStatus) intent.getSerializableExtra("STATUS"));
            }
        }

    }

    /**
     * "ACTION" wins over "DATA" when both are present. Any action other than "CANCEL" is ignored.
     */
    class AlarmDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("Incoming broadcast...");

            if (intent.hasExtra("ACTION")) {
                Logger.info("Incoming action");
                if (intent.getStringExtra("ACTION").equals("CANCEL")) {
                    clearAlarm(true);
                }
            } else if (intent.hasExtra("DATA")) {
                Logger.info("Incoming alarm");
                AlarmData ad = (AlarmData) intent.getSerializableExtra("DATA");
                receiveAlarm(ad);
            }
        }

    }

}
