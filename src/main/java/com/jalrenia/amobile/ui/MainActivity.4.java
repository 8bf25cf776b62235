package com.jalrenia.amobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.data.FhzStatus;
import com.jalrenia.amobile.helper.ExternalAppIconHelper;
import com.jalrenia.amobile.helper.StatusController;
import com.jalrenia.amobile.logic.IStatusButtonHandler;
import com.jalrenia.amobile.tooltip.ToolTipView;
import com.jalrenia.amobile.ui.fragments.SilenceViewWebsiteFragment;
import com.jalrenia.amobile.ui.helper.SnackbarHelper;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import org.pmw.tinylog.Logger;

public class MainActivity extends AppCompatActivity implements ToolTipView.OnToolTipViewClickedListener, NavigationView.OnNavigationItemSelectedListener,
        SilenceViewWebsiteFragment.OnWebsiteFragmentInteractionListener, IStatusButtonHandler, SensorEventListener {

    static final String TAG;
    public static volatile boolean IS_ACTIVE = false;
    public static boolean alarmIsCurrentlyShowing=false;
    public SharedPreferences sharedPref;



    AppCompatTextView autoResizeTextViewAlarmText;

    private FloatingActionButton fab1;
    private FloatingActionButton fab2;
    private FloatingActionButton fab3;
    private FloatingActionButton fab4;
    private FloatingActionButton fab5;
    private FloatingActionButton fab7;
    private FloatingActionMenu fab_menu;

    private AlarmData currentAd=null;
    boolean shouldShowProgressPopup = true;
    boolean automaticNavigationAlreadyStarted = false;


    private void handleStatusFromBroadcast(FhzStatus fhzStatus) {
        StatusController stctrcl = StatusController.getInstance(MainActivity.this);
        // With no alarm on screen, a status broadcast hides the silence view and restores the
        // window flags.
        if (!alarmIsCurrentlyShowing) {
            hideSilenceView();
            addWindowFlags();
        }

        // Only the own status recolours the panel button, and only while the status panel
        // preference is on.
        if(sharedPref.getBoolean("pref_statuspanel_active", false) && fhzStatus.isOwnStatus()) { // only the own status is shown in the panel
            Logger.debug("changing own status in panel");
            setStatusButtonColorForStatus(fhzStatus.getFhzStatus());
        }

        // Other vehicles' statuses always get a snackbar. The own status gets one only when
        // StatusController does not already report the same status.
        if (!fhzStatus.isOwnStatus() || !stctrcl.hasSameStatus(fhzStatus.getFhzStatus())) {
            SnackbarHelper.showSnackbar(findViewById(android.R.id.content), fhzStatus.getFhzName() + ": " + "Status " + fhzStatus.getFhzStatus(), Snackbar.LENGTH_LONG, getString(R.string.close), fhzStatus.getSnackbarTextColor(), fhzStatus.getSnackbarBackgroundColor());
        }

        Logger.debug(TAG, "FHZ: "+stctrcl.getCurrentStatus()+" -- LAST: "+stctrcl.getLastStatus());

        // An alarm is cleared only when status 2 is a change from the previous status, so a
        // repeated status 2 does nothing. The "pref_timeout_with_status" preference defaults to
        // true.
        if ((alarmIsCurrentlyShowing) && (!stctrcl.isCurrentAndLastStatusSame()) && stctrcl.hasSameStatus("2") && sharedPref.getBoolean("pref_timeout_with_status", true)) {
            Logger.info("Clearing alarm because Status 2 was received/pressed");
            clearAlarm(true);
        }

        // Auto-navigation needs all of these: the preference (off by default), an alarm on screen,
        // own status 3, not already started, and the activity active. The popup is skipped when
        // progress popups are off or the activity is finishing.
        if (sharedPref.getBoolean("pref_statuspanel_auto_navigate_status3", false) && (alarmIsCurrentlyShowing) && stctrcl.hasSameStatus("3") && fhzStatus.isOwnStatus() && !automaticNavigationAlreadyStarted && IS_ACTIVE) {
            if (shouldShowProgressPopup && !this.isFinishing()) {
                try {
                    CustomContinueDialog ccd = new CustomContinueDialog(this);
                    // Every outcome sets automaticNavigationAlreadyStarted: finishing the progress
                    // bar, cancelling or dismissing. Later status 3 messages therefore don't
                    // reopen the dialog while the flag stays true. Only the progress-bar outcome
                    // actually starts navigation.
                    ccd.setContinueDialogListener(new CustomContinueDialogListener() {
                        @Override
                        public void onProgressbarFinished() {
                            startNavigation();
                            automaticNavigationAlreadyStarted = true;
                        }
                        @Override
                        public void onCancel() {
                            automaticNavigationAlreadyStarted = true;
                        }
                        @Override
                        public void onDismiss() {
                            automaticNavigationAlreadyStarted = true;
                        }
                    });
                    ccd.setTitle(getString(R.string.customContinueDialog_autoNavigation_title));
                    ccd.setText(getString(R.string.customContinueDialog_autoNavigation_text));
                    ccd.setCancelButtonText(getString(R.string.customContinueDialog_autoNavigation_button));
                    ccd.setTitleIcon(R.drawable.ic_navigation_white);
                    ccd.show();
                } catch (Exception e) {
                    Logger.error(e);
                    // start the navigation without the popup if the dialog fails
                    startNavigation();
                    automaticNavigationAlreadyStarted = true;
                }
            } else {
                startNavigation();
                automaticNavigationAlreadyStarted = true;
            }
        }

        // When the own status reports a vehicle name different from the stored "pref_name", the
        // name is saved and shown in the alarm text view.
        if (fhzStatus.isOwnStatus() &&
                sharedPref.getString("pref_name","")!=null &&
                !sharedPref.getString("pref_name","").equals(fhzStatus.getFhzName())){
            sharedPref.edit().putString("pref_name",fhzStatus.getFhzName()).apply();
            autoResizeTextViewAlarmText.setText(fhzStatus.getFhzName());
        }

    }



    private void initialize_fab_menu() {
        Logger.debug("Initialisiere SpeedDial");
        // This listener runs on every open and close, and it can run before fab4 is looked up
        // further down, so fab4 is null-checked here. The feedback button is shown only while a
        // non-empty "pref_current_feedback_id" is stored. Because the check repeats on every open,
        // a newly stored id shows up the next time the menu opens.
        fab_menu.setOnMenuToggleListener((opened) -> {
            String feedback_id = sharedPref.getString("pref_current_feedback_id","");
            if(opened) {
                // The menu background is darkened while open and made transparent again when
                // closed.
                fab_menu.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.fab_menu_darkened_background));
                if(feedback_id.isEmpty()) {
                    if(fab4!=null) fab4.setVisibility(View.GONE);
                    Logger.debug("Keine Rückmelde-ID vorhanden, verstecke in SpeedDial");
                } else {
                    if(fab4!=null) fab4.setVisibility(View.VISIBLE);
                }
            } else fab_menu.setBackgroundColor(Color.TRANSPARENT);
        });
        // A tap outside the open menu closes it.
        fab_menu.setClosedOnTouchOutside(true);

        fab1 = (FloatingActionButton) findViewById(R.id.fab1); // Navigation
        fab2 = (FloatingActionButton) findViewById(R.id.fab2); // Einsatzbibliothek
        fab3 = (FloatingActionButton) findViewById(R.id.fab3);
        fab4 = (FloatingActionButton) findViewById(R.id.fab4); // Rückmelden
        fab5 = (FloatingActionButton) findViewById(R.id.fab5); // Alarmabbruch
        fab7 = (FloatingActionButton) findViewById(R.id.fab7); // Objektverzeichnis

        // Visibility of these buttons is decided once, at setup. An app installed or removed later
        // is not reflected until this runs again.
        if(getPackageManager().getLaunchIntentForPackage("net.fireboard.einsatzbibliothek")!=null) {
            Logger.debug("Bibliothek vorhanden, zeige in SpeedDial");
            fab2.setVisibility(View.VISIBLE);
        } else{
            Logger.debug("Bibliothek nicht vorhanden, verstecke in SpeedDial");
            fab2.setVisibility(View.GONE);
        }

        if(getPackageManager().getLaunchIntentForPackage("com.jaldavo.gmbh.objektverzeichnis")!=null) {
            Logger.debug("Objektverzeichnis vorhanden, zeige in SpeedDial");
            fab7.setVisibility(View.VISIBLE);
        } else{
            Logger.debug("Objektverzeichnis nicht vorhanden, verstecke in SpeedDial");
            fab7.setVisibility(View.GONE);
        }

        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("Starte SpeedDial Navigation");
                startNavigation();
                fab_menu.close(true);
            }
        });

        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("Starte SpeedDial FireBoard Bibliothek");
                startExternalApp("net.fireboard.einsatzbibliothek");
                fab_menu.close(true);
            }
        });

        fab7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("Starte SpeedDial Objektverzeichnis");
                startExternalApp("com.jaldavo.gmbh.objektverzeichnis");
                fab_menu.close(true);
            }
        });

        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fab_menu.close(true);
            }
        });

        fab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("Starte SpeedDial Rückmeldungen");
                String feedback_id = sharedPref.getString("pref_current_feedback_id", "");
                Intent intent = new Intent(getApplicationContext(), WebFeedbackActivity.class);
                // The stored feedback id is passed as the "DATA" extra. It is read again on click,
                // so the current value is always sent.
                intent.putExtra("DATA", feedback_id);
                startActivity(intent);
                fab_menu.close(true);
            }
        });

        fab5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("Starte SpeedDial Alarmabbruch");
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setIcon(R.drawable.ic_cancel_white)
                        .setTitle(R.string.mainactivity_alarm_cancel)
                        .setMessage(R.string.mainactivity_alarm_cancel_question)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearAlarm(true);
                            }
                        }).setNegativeButton(R.string.no, null);

                try {
                    if (Build.VERSION.SDK_INT >= 22) {
                        builder.show();
                    } else {
                        builder.show();
                    }

                } catch (WindowManager.BadTokenException e) {
                    Logger.error("Activity not active, can't show Alarm Cancel Popup");
                }

                // The keep-screen-on flag is cleared as soon as the cancel button is tapped,
                // before and regardless of the answer in the dialog. The alarm itself is cleared
                // only on "yes".
                fab_menu.close(true);
                Activity callingActivity = MainActivity.this;
                callingActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Logger.debug("Manual ClearFlags from Fab-Menu: Cleared KEEP_SCREEN_ON");
            }
        });
    }

    /**
     * Each external app gets its own entry only when it can be launched. Its icon and label are
     * taken from the installed package.
     */
    private void showDrawerMenuItems(Menu menu) {
        // drawer menu item visibility helper for external apps and Tools menu category (only show items if installed, category if any items are installed)
        Logger.debug("Initialisiere Hauptmenü");
        ExternalAppIconHelper eaih = new ExternalAppIconHelper();
        MenuItem item, item2, item3, item4, item5, item6, item7, item8, item19, item20, item21;
        item = menu.findItem(R.id.tools_menu);
        int disabledMenuItems = 0;
        item20 = menu.findItem(R.id.availability);

        // The availability entry appears only when the API key is non-blank after trimming. A key
        // of only spaces hides it and counts it as hidden.
        String availabilityApiKey = sharedPref.getString("pref_availability_apikey", "");
        if (!availabilityApiKey.trim().equals("")) {
            item20.setVisible(true);
        } else {
            disabledMenuItems++;
            item20.setVisible(false);
        }

        // Every installed app here also makes the Tools category visible. A missing one is hidden
        // and counted toward the all-hidden check below.
        item = menu.findItem(R.id.fb_objektverzeichnis);
        if (getPackageManager().getLaunchIntentForPackage("com.jaldavo.gmbh.objektverzeichnis") != null) {
            item.setIcon(eaih.getAppIcon("com.jaldavo.gmbh.objektverzeichnis", this));
            // The title is taken from the installed app's label. If the lookup throws, the error
            // is logged and the item stays visible with its default title.
            try {
                item.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("com.jaldavo.gmbh.objektverzeichnis", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("com.jaldavo.gmbh.objektverzeichnis", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            item.setVisible(true);
        } else {
            disabledMenuItems++;
            item.setVisible(false);
        }

        item2 = menu.findItem(R.id.fb_mpfeuer_asd);
        if (getPackageManager().getLaunchIntentForPackage("de.mpsoft4u.mpfeuer_asd") != null) {
            item2.setIcon(eaih.getAppIcon("de.mpsoft4u.mpfeuer_asd", this));
            try {
                item2.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.mpsoft4u.mpfeuer_asd", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.mpsoft4u.mpfeuer_asd", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            item2.setVisible(true);
        } else {
            disabledMenuItems++;
            item2.setVisible(false);
        }

        item3 = menu.findItem(R.id.fb_atemschutz);
        if (getPackageManager().getLaunchIntentForPackage("net.fireboard.atemschutz") != null) {
            item3.setIcon(eaih.getAppIcon("net.fireboard.atemschutz", this));
            try {
                item3.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("net.fireboard.atemschutz", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("net.fireboard.atemschutz", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            item3.setVisible(true);
        } else {
            disabledMenuItems++;
            item3.setVisible(false);
        }

        item21 = menu.findItem(R.id.fb_bibliothek);
        if (getPackageManager().getLaunchIntentForPackage("net.fireboard.einsatzbibliothek") != null) {
            item21.setIcon(eaih.getAppIcon("net.fireboard.einsatzbibliothek", this));
            try {
                item21.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("net.fireboard.einsatzbibliothek", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("net.fireboard.einsatzbibliothek", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            item21.setVisible(true);
        } else {
            disabledMenuItems++;
            item21.setVisible(false);
        }

        item4 = menu.findItem(R.id.dwdwetterapp);
        if (getPackageManager().getLaunchIntentForPackage("de.dwd.warnapp") != null) {
            item4.setIcon(eaih.getAppIcon("de.dwd.warnapp", this));
            try {
                item4.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.dwd.warnapp", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.dwd.warnapp", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            item4.setVisible(true);
        } else {
            disabledMenuItems++;
            item4.setVisible(false);
        }

        item5 = menu.findItem(R.id.draegervoice);
        if (getPackageManager().getLaunchIntentForPackage("de.iseo.voice.android") != null) {
            item5.setIcon(eaih.getAppIcon("de.iseo.voice.android", this));
            try {
                item5.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.iseo.voice.android", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.iseo.voice.android", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            item5.setVisible(true);
        } else {
            disabledMenuItems++;
            item5.setVisible(false);
        }

        item6 = menu.findItem(R.id.gefahrguthelfer);
        if (getPackageManager().getLaunchIntentForPackage("at.knorre.dangerousgoods") != null) {
            item6.setIcon(eaih.getAppIcon("at.knorre.dangerousgoods", this));
            try {
                item6.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("at.knorre.dangerousgoods", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("at.knorre.dangerousgoods", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            item6.setVisible(true);
        } else {
            disabledMenuItems++;
            item6.setVisible(false);
        }

        item7 = menu.findItem(R.id.kohlhammer);
        if (getPackageManager().getLaunchIntentForPackage("de.hrzg.kohlhammer.fuehrungshilfen_full") != null) {
            item7.setIcon(eaih.getAppIcon("de.hrzg.kohlhammer.fuehrungshilfen_full", this));
            try {
                item7.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.hrzg.kohlhammer.fuehrungshilfen_full", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.hrzg.kohlhammer.fuehrungshilfen_full", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            item7.setVisible(true);
        } else if (getPackageManager().getLaunchIntentForPackage("de.hrzg.kohlhammer.fuehrungshilfen_lite") != null) {
            item7.setIcon(eaih.getAppIcon("de.hrzg.kohlhammer.fuehrungshilfen_lite", this));
            try {
                item7.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.hrzg.kohlhammer.fuehrungshilfen_lite", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.hrzg.kohlhammer.fuehrungshilfen_lite", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            item7.setVisible(true);
        } else {
            disabledMenuItems++;
            item7.setVisible(false);
        }

        item8 = menu.findItem(R.id.wasserkarte);
        if (getPackageManager().getLaunchIntentForPackage("info.wasserkarte.app") != null) {
            item8.setIcon(eaih.getAppIcon("info.wasserkarte.app", this));
            try {
                item8.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("info.wasserkarte.app", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("info.wasserkarte.app", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            item8.setVisible(true);
        } else {
            disabledMenuItems++;
            item8.setVisible(false);
        }

        item19 = menu.findItem(R.id.bosmon);
        if (getPackageManager().getLaunchIntentForPackage("de.bosmon.mobile") != null) {
            item19.setIcon(eaih.getAppIcon("de.bosmon.mobile", this));
            try {
                item19.setTitle(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo("de.bosmon.mobile", 0)));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("de.bosmon.mobile", e);
            }
            menu.findItem(R.id.tools_menu).setVisible(true);
            item19.setVisible(true);
        } else {
            disabledMenuItems++;
            item19.setVisible(false);
        }

        // Eleven items are checked above, each adding one to the count when hidden, so 11 means
        // all of them are hidden and the Tools category goes too. With 10 or fewer, the category
        // keeps whatever visibility the installed-app branches gave it.
        if (disabledMenuItems == 11) {
            menu.findItem(R.id.tools_menu).setVisible(false);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }
    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * entry. In that case the store page is opened instead.
     */
    private void startExternalApp(String packageName) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if(launchIntent!=null) { //null pointer check in case package name was not found
            // The object directory is started with its own action. While an alarm is shown, it
            // also receives the alarm's "b_id" parameter as "objectId".
            if(packageName.equals("com.jaldavo.gmbh.objektverzeichnis")) {
                launchIntent.setAction("com.jalrenia.start_objektverzeichnis");

                if(currentAd!=null && alarmIsCurrentlyShowing) { // pass the object of the current alarm
                    launchIntent.putExtra("objectId",currentAd.getParameter("b_id"));
                }
            }
            Logger.debug("Starte "+packageName);
            startActivity(launchIntent);
        }
        else{
            Logger.debug("Zeige Google Play Store für "+packageName);
            try {
                // The market: scheme needs an installed store app. ActivityNotFoundException falls
                // back to the web page for the same package id.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) { //app market is not found, use regular way of downloading app
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

}
