package com.jalrenia.amobile.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.collection.ArrayMap;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.firebase.onlineservices.FirebasePerson;
import com.jalrenia.amobile.helper.StatusController;
import com.jalrenia.amobile.logic.FeedbackUpdateTask;
import com.jalrenia.amobile.logic.GeocodeTask;
import com.jalrenia.amobile.logic.IStatusButtonHandler;
import com.jalrenia.amobile.tooltip.ToolTipView;
import com.jalrenia.amobile.ui.fragments.SilenceViewWebsiteFragment;
import com.jalrenia.amobile.ui.helper.AnimationHelper;
import com.jalrenia.amobile.ui.helper.AutoResizeTextClock;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import org.pmw.tinylog.Logger;

public class MainActivity extends AppCompatActivity
        implements ToolTipView.OnToolTipViewClickedListener,
        NavigationView.OnNavigationItemSelectedListener,
        SilenceViewWebsiteFragment.OnWebsiteFragmentInteractionListener, IStatusButtonHandler, SensorEventListener {

    static final String TAG;

    //Objects
    private MainActivity activity;
    public SharedPreferences sharedPref;

    //Keeping Screen on
    private boolean attached = false;
    private static long lastUserInteraction;

    //Runnables stored until the activity is attached to the window; they are posted in onAttachedToWindow()
    private ArrayList<Runnable> postQueue = new ArrayList<>();

    //Firebase Feedback Server
    private FirebaseApp onlineServices;
    private FirebaseOptions firebaseOptionsOnlineServices;
    private FirebaseDatabase firebaseRtdb;
    private Map<String, String> receivedPersonIds;
    private int[] feedbackResults; //Integer Array 0: Negative 1: Free 2: Positive 3: Overall
    public static boolean alarmIsCurrentlyShowing = false;

    // Silenceview
    private LinearLayout silenceView;

	//Demo data
    public static boolean isDemoAlarm = false;

    // Feedback Count
    private FeedbackCountView feedbackCountView;

    // Alarm views
    private FloatingActionMenu fab_menu;
    AppCompatTextView bottom_address;
    AppCompatTextView bottom_keyword;
    AppCompatTextView autoResizeTextViewAlarmText;
    String additonalAlarmText;
    ImageView tooltipExpander;
    private LatLng destination;

    // Countdown etc.
    private Handler clockHandler;
    private AutoResizeTextClock txt_clock;
    private static final SimpleDateFormat formatter;
    private Calendar timePassed = new GregorianCalendar();
    /**
     * The default is 10 minutes, which is 600 seconds.
     */
    private int alarmTimeOutInSeconds = Integer.parseInt("10") * 60;

    @Override
    public void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
        Logger.trace("lifeCycleLogging onAttachedToWindow()");
        addWindowFlags();
        if (this.clockHandler == null) {
            this.clockHandler = new Handler();
        }
        // Queued runnables are posted with a 1 s delay and removed through the iterator. Each one
        // is posted only once, and removing this way avoids a ConcurrentModificationException.
        for (Iterator<Runnable> iter = postQueue.iterator(); iter.hasNext(); ) {
            Logger.trace("posting stored runnable NOW");
            this.clockHandler.postDelayed(iter.next(), 1000);
            iter.remove();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        // Leaving the window drops the keep-on flag so the screen can turn off.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDetachedFromWindow();
    }

    /**
     * Moves one person's answer from its old bucket to its new one. Matching ignores case:
     * NO/ABSENT go to 0, FREE to 1, YES/HERE to 2, and any other value, including null or "", is
     * not counted. For example, old "YES" and new "no" turn [0,1,3] into [1,1,2], and the total
     * stays 4.
     */
    private void calculateFeedback(String newValue, String oldValue) {
        if (oldValue == null) {
            oldValue = "";
        }
        if (newValue == null) {
            newValue = "";
        }
        //Delete old value from calculation
        if (oldValue.equalsIgnoreCase("NO") || oldValue.equalsIgnoreCase("ABSENT")) {
            feedbackResults[0]--;
        } else if (oldValue.equalsIgnoreCase("FREE")) {
            feedbackResults[1]--;
        } else if (oldValue.equalsIgnoreCase("YES") || oldValue.equalsIgnoreCase("HERE")) {
            feedbackResults[2]--;
        }

        // add new value to calulation
        if (newValue.equalsIgnoreCase("NO") || newValue.equalsIgnoreCase("ABSENT")) {
            feedbackResults[0]++;
        } else if (newValue.equalsIgnoreCase("FREE")) {
            feedbackResults[1]++;
        } else if (newValue.equalsIgnoreCase("YES") || newValue.equalsIgnoreCase("HERE")) {
            feedbackResults[2]++;
        }

        // Buckets are floored at 0, so subtracting an answer that was never counted cannot make a
        // count negative.
        if (feedbackResults[0] < 0) {
            feedbackResults[0] = 0;
        }
        if (feedbackResults[1] < 0) {
            feedbackResults[1] = 0;
        }
        if (feedbackResults[2] < 0) {
            feedbackResults[2] = 0;
        }
        if (feedbackResults[3] < 0) {
            feedbackResults[3] = 0;
        }
        //Neu berechnen
        feedbackResults[3] = feedbackResults[0] + feedbackResults[1] + feedbackResults[2];
        //Rückmeldungszähler aktualisieren
        feedbackCountView.setNewFeedbackData(feedbackResults);
    }

    private void hideSilenceView() {
		Logger.info("Verstecke Ruheperspektive");
		this.silenceView.setVisibility(View.GONE);
		SilenceViewWebsiteFragment.isVisible = false;
		// While an alarm is showing, the screen must stay on even when the silence view is hidden.
		if (!alarmIsCurrentlyShowing) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
    }

    private void showSilenceView() {
        if (!alarmIsCurrentlyShowing) {
            addWindowFlags();
            // This has to come after addWindowFlags(), which has just cleared the flag because no
            // alarm is showing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //Nur, wenn diese nicht bereits angezeigt wird, führe es aus
            if (!SilenceViewWebsiteFragment.isVisible) {
                Logger.debug(getString(R.string.mainactivity_show_silcenceview));
                this.silenceView.setVisibility(View.VISIBLE);
                SilenceViewWebsiteFragment.isVisible = true;
            } else {
                Logger.debug("Zeige Ruheperspektive nicht, da diese bereits angezeigt wird");
            }
        }
    }

    private void addWindowFlags() {
        Logger.trace("Adding Window Flags...");
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Immersive sticky mode exists from KitKat on. Older versions only dim the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Check Android Version and apply Immersive flags to hide the navigation bar
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        // FLAG_KEEP_SCREEN_ON was added above, so it only stays set while an alarm is showing. A
        // caller that wants it without an alarm must add it again afterwards, as showSilenceView()
        // does.
        if (!alarmIsCurrentlyShowing) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Logger.trace("onUserInteraction()");
        lastUserInteraction = System.currentTimeMillis();
		// Any touch hides the silence view. Because no alarm is showing then, that also lets the
		// screen turn off.
		if(SilenceViewWebsiteFragment.isVisible) {
			hideSilenceView();
		}
    }

    private boolean alarmIsOlderThanSeconds(AlarmData inAlarmData, long seconds) {
        String millisTimeOfAlarm = inAlarmData.getParameter("t");
        if (millisTimeOfAlarm.isEmpty()) {
            return false;
        }
        long timeparameter = Long.parseLong(millisTimeOfAlarm);

        // "t" holds the alarm time in epoch milliseconds, so 1800 s means 30 minutes. An empty
        // value counts as not old. A value that is not numeric throws NumberFormatException.
        return System.currentTimeMillis() - timeparameter > seconds * 1000L;
    }

    /**
     * Alarms older than 30 minutes need the user's confirmation before they start, unless the
     * alarm was restored from history.
     */
    public void receiveAlarm(final AlarmData alarm) {
        Logger.info("Receive Alarm...");

        if (alarmIsOlderThanSeconds(alarm, 1800) && !sharedPref.getBoolean("isRestoredFromHistory", false)) {
            sharedPref.edit().putBoolean("isRestoredFromHistory", false).apply();
            Logger.info("Alarm is older than 30 Minutes!");
            AlertDialog.Builder oldNotificationAlert = new AlertDialog.Builder(this);
            oldNotificationAlert.setTitle(R.string.oldAlarmTitle)
                    .setCancelable(false)
                    .setMessage(R.string.oldAlarmMessage)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            startAlarm(alarm);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            clearAlarm(false);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            // If the activity's window is no longer valid, show() throws. In that case neither
            // startAlarm nor clearAlarm runs for this alarm.
            try {
                oldNotificationAlert.show();
            } catch (WindowManager.BadTokenException ex) {
                Logger.error("Activity not active, can't show Old Alarm Popup");
            }
        } else {
            startAlarm(alarm);
        }
    }

    public void setAlarmData(AlarmData currentAlarm) {
        Logger.debug("setAlarmData()\n{}", currentAlarm);
        // This must be set before hideSilenceView() and addWindowFlags(), because both remove
        // FLAG_KEEP_SCREEN_ON unless an alarm is showing.
        alarmIsCurrentlyShowing = true;
        hideSilenceView();
        addWindowFlags();

        String feedbackID = this.sharedPref.getString("pref_current_feedback_id", "");

        if (this.sharedPref.getBoolean("pref_key_enable_fab_menu", true)) {
            //show Floating action menu
            fab_menu.setVisibility(View.VISIBLE);
        }

        if (this.sharedPref.getBoolean("pref_key_open_fab_on_alarm", false)) {
            //open the Floating action menu
            fab_menu.open(true);
        }

        //save address to show it on address bar
        this.bottom_address.setText(currentAlarm.getLocation());
        setObjectData(currentAlarm);

        if (this.sharedPref.getBoolean("pref_key_let_addresstextview_blink", false)) {
            new AnimationHelper().letBlink(bottom_address, currentAlarm.getLocation(), getString(R.string.mainactivity_touch_to_navigate), -1, 2500);
        }

        this.bottom_keyword.setText(currentAlarm.getKeyword());

        Logger.trace("Using Text Size: " + sharedPref.getString("pref_text_size_min", "40"));

        additonalAlarmText = currentAlarm.getPluginMessage();

        setTextOnTextView();

        //set special background image to the tooltip triangle
        Drawable morefunctionsarrow;
        // From Lollipop on, the drawable is resolved against the activity theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            morefunctionsarrow = this.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white, this.getTheme());
        } else {
            morefunctionsarrow = this.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white);
        }
        tooltipExpander.setImageDrawable(morefunctionsarrow);
        tooltipExpander.setVisibility(View.VISIBLE);

        if (this.sharedPref.getBoolean("pref_key_open_alarmtextpopup_on_alarm", false)) {
            //open tool tip view
            manageTooltipView(true);
        }

        if (this.sharedPref.getBoolean("pref_key_let_alarmtextview_blink", false)) {
            new AnimationHelper().letBlink(autoResizeTextViewAlarmText, currentAlarm.getPluginMessage(), String.format(getString(R.string.mainactivity_received_adress), currentAlarm.getLocation()), -1, 5000);
        }

        // Geocoding runs on the thread pool so it is not queued behind other AsyncTasks on the
        // serial executor.
        new GeocodeTask(this, currentAlarm).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Only hour, minute and second of timePassed are read, and they are read as an elapsed
        // duration starting at 00:00:00. The date part plays no role.
        this.timePassed.set(Calendar.MINUTE, 0);
        this.timePassed.set(Calendar.SECOND, 0);
        this.timePassed.set(Calendar.HOUR_OF_DAY, 0);
        if (this.sharedPref.contains("pref_timeout")) {
            try {
                // pref_timeout is stored as minutes in a string, so "15" becomes 900 s. A value
                // that is not a number keeps the previous timeout.
                this.alarmTimeOutInSeconds = Integer.parseInt(this.sharedPref.getString("pref_timeout", "10")) * 60;
            } catch (NumberFormatException e) {
                Logger.error("Invalid number format", e);
            }
        }
        int remainingAlarmTimeInSeconds = this.alarmTimeOutInSeconds;

        long alarmDue = this.sharedPref.getLong("pref_current_alarm_due", 0);
        if (alarmDue != 0) {
            // alarmDue is an absolute time in epoch milliseconds, so the remaining time is
            // measured from now. With a 600 s timeout and alarmDue 240 s ahead, remaining is 240
            // and the clock is moved forward by 360 s to 00:06:00. If alarmDue has already passed,
            // remaining goes negative, passed time exceeds the timeout, and the first tick may
            // clear the alarm.
            remainingAlarmTimeInSeconds = (int) ((alarmDue - System.currentTimeMillis()) / 1000);
            //Remaining is now timeout in seconds - seconds already passed
            //@TODO: Should rename these variables, this is nonsense...
            this.timePassed.add(Calendar.SECOND, this.alarmTimeOutInSeconds - remainingAlarmTimeInSeconds);
        } else {
            this.timePassed.add(Calendar.SECOND, 0);
        }
        Logger.info("Alarm timeout: " + alarmTimeOutInSeconds);
        Logger.info("Remaining: " + remainingAlarmTimeInSeconds);

        // If no reply-ID is set, no feedback is used, even if feedbackCount is activated
        initAndStartFeedbackUpdate(currentAlarm, feedbackID);

        postClockHandlerRunnable(getTimerRunnable(feedbackID));

        //Starting Location Update
        this.startLocationUpdateListener(3000, 10f);

        this.processDirectionCards(currentAlarm);
    }

    private void initAndStartFeedbackUpdate(final AlarmData currentAlarm, final String feedbackID) {
        // An empty feedback ID means no feedback is fetched at all.
        if (feedbackID.length() > 0) {
			// Live feedback through the Firebase listener is used only for alarms younger than 30
			// minutes that are not demo alarms. Otherwise a single FeedbackUpdateTask runs, unless
			// one is already running.
			if (!alarmIsOlderThanSeconds(currentAlarm, 1800) && !isDemoAlarm) {
             	isDemoAlarm = false;
				if (this.firebaseOptionsOnlineServices == null) {
					this.firebaseOptionsOnlineServices = new FirebaseOptions.Builder().setApplicationId("YOUR_FIREBASE_APPLICATION_ID").setDatabaseUrl("https://feedback-rtdb.example").build();
				}
				boolean firebaseIsInitialized = false;
				// A named FirebaseApp can be initialised only once per process, and initialising
				// "OnlineServices" again would throw. That is why the existing apps are checked
				// first.
				for (FirebaseApp fbase : FirebaseApp.getApps(this)) {
					if (fbase.getName().equals("OnlineServices")) {
						firebaseIsInitialized = true;
					}
				}
				if (!firebaseIsInitialized) {
					FirebaseApp.initializeApp(this, this.firebaseOptionsOnlineServices, "OnlineServices");
				}
				if (this.onlineServices == null) {
					this.onlineServices = FirebaseApp.getInstance("OnlineServices");
				}
				if (this.firebaseRtdb == null) {
					this.firebaseRtdb = FirebaseDatabase.getInstance(onlineServices);
				} else {
					// Reusing the database instance needs goOnline() in case its connection was
					// taken offline earlier.
					this.firebaseRtdb.goOnline();
				}
				final DatabaseReference ref = firebaseRtdb.getReference("feedback/" + feedbackID);
				// Counts and the per-person map are reset on every call. The new listener first
				// gets onChildAdded for each child that already exists, so the totals are rebuilt
				// from scratch. The array is created before the listener is attached, so
				// calculateFeedback never sees it as null.
				feedbackResults = new int[4];
				this.receivedPersonIds = new ArrayMap<>();
				//@TODO: Might not be efficient for a large amount of new personen, test this
				ref.addChildEventListener(new ChildEventListener() {
					@Override
					public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
						FirebasePerson fPerson = dataSnapshot.getValue(FirebasePerson.class);
						String newValue = fPerson != null ? fPerson.getState() : "";
						String personName = fPerson != null ? fPerson.getName() : "";
						receivedPersonIds.put(dataSnapshot.getKey(), newValue);
						calculateFeedback(newValue, "");
						Logger.debug("New Feedback added for Person: " + personName + ", Feedback: " + newValue);
						Logger.info("Neue Rückmeldung erhalten");
					}

					@Override
					public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
						FirebasePerson fPerson = dataSnapshot.getValue(FirebasePerson.class);
						String key = dataSnapshot.getKey();

						// The previous answer comes from the map so it can be subtracted. A key
						// that is not in the map gives "", which subtracts nothing.
						String oldValue = receivedPersonIds.get(key) != null ? receivedPersonIds.get(key) : "";
						String newValue = fPerson != null ? fPerson.getState() : "";
						String personName = fPerson != null ? fPerson.getName() : "";

						receivedPersonIds.remove(key);
						receivedPersonIds.put(key, newValue);
						calculateFeedback(newValue, oldValue);
						Logger.debug("Feedback updated for Person: " + personName + ", Feedback: " + oldValue + " --> " + newValue);
						Logger.info("Rückmeldung einer Person wurde aktualisisert");
					}

					@Override
					public void onChildRemoved(DataSnapshot dataSnapshot) {
					}

					@Override
					public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
					}
				});
			} else if (feedbackID.length() > 0 && !FeedbackUpdateTask.taskIsRunning) {
				new FeedbackUpdateTask(this.feedbackCountView, activity).execute(feedbackID);
			}
		} else {
        	Logger.debug("Keine Rückmelde-ID vorhanden, kein Feedbackupdate Task");
		}
    }

    private void setTextOnTextView() {

        // Only the first line of the plugin message is shown, so "A\nB" shows "A". A text made
        // only of line breaks splits into nothing and is shown as it is.
        if (this.additonalAlarmText.isEmpty()) {
            this.autoResizeTextViewAlarmText.setText(this.additonalAlarmText);
        } else {
            if (this.additonalAlarmText.contains("\n")) {
                String[] splittedString = this.additonalAlarmText.split("\n");

                if (splittedString.length > 0) {
                    this.autoResizeTextViewAlarmText.setText(splittedString[0]);
                } else {
                    this.autoResizeTextViewAlarmText.setText(this.additonalAlarmText);
                }
            } else {
                this.autoResizeTextViewAlarmText.setText(this.additonalAlarmText);
            }
        }
    }

    /**
     * This runnable reposts itself every second and advances the clock by one second per tick. It
     * stops only by returning after clearAlarm(true).
     */
    private Runnable getTimerRunnable(final String feedbackID) {
        return new Runnable() {
            int timerTicks = 0;
            boolean isAllowedToClearAlarm = false;

            @Override
            public void run() {
                StatusController sc = StatusController.getInstance(MainActivity.this);
                Logger.trace("Clock Update runnable TICK");
                timerTicks++;
                //Alarm is showing, begin clock routine
                long timePassedInSeconds = MainActivity.this.timePassed.get(Calendar.MINUTE) * 60
                        + MainActivity.this.timePassed.get(Calendar.HOUR_OF_DAY) * 60 * 60
                        + MainActivity.this.timePassed.get(Calendar.SECOND);
                Logger.trace("AlarmTimer passed: " + timePassedInSeconds);

                // Log Passed time every 10 Seconds
                // @TODO: Let this run every x seconds, deducted from preferences variable
                if (timePassedInSeconds % 10 == 0) {
                    Logger.debug("Vergangene Zeit seit Alarm: " + timePassedInSeconds + " Sekunden");
                }

                // Clear Alarm if alarm time is Out
                if (timePassedInSeconds >= MainActivity.this.alarmTimeOutInSeconds) {
                    Logger.debug(MainActivity.TAG, "Alarm running longer than timeout");
                    // Checking if status is 2, can only be done if statuspanel is active
                    if (sharedPref.getBoolean("pref_statuspanel_active", false) && sharedPref.getBoolean("pref_timeout_with_status", true)) {
                        if (sc.hasSameStatus("2")) {
                            Logger.info(TAG, "Fahrzeug in Status 2, breche Alarm ab");
                            isAllowedToClearAlarm = true;
                        } else {
                            Logger.info(TAG, "Fahrzeug nicht in Status 2, breche Alarm nicht ab");
                        }
                    } else {
                        isAllowedToClearAlarm = true;
                        Logger.info(TAG, "Breche Alarm ab, Statuspanel oder Abbruch bei Status 2 wird nicht verwendet");
                    }
                    if (isAllowedToClearAlarm) {
                        clearAlarm(true);
                        Logger.debug("Timer ClearFlags: Cleared KEEP_SCREEN_ON");
                        return;
                    }
                }
                // Feedback Update Task, every 10 ticks
                // TODO: Let the Interval variable deducted from preferences variable
                if (timerTicks % 10 == 0) {
                    if (!feedbackID.equals("")) {
                        Logger.debug("Feedback update timer ticked, id: " + feedbackID);
                        if (!FeedbackUpdateTask.taskIsRunning) {
                            new FeedbackUpdateTask(feedbackCountView, activity).execute(feedbackID);
                        } else {
                            Logger.warn(TAG, "Feedbackupdatetask already running, skipping this execution");
                        }
                    }
                    // Changing Map Zoom
                    if (MainActivity.this.sharedPref.getBoolean("pref_autozoom_map", true)) {
                        if (MainActivity.this.destination != null) {
                            MainActivity.this.changeZoomLevelsOnDetailMap();
                        }
                    }
                }

                // Time update
                if (MainActivity.this.txt_clock == null) {
                    Logger.debug("TextClock was null, getting new reference");
                    MainActivity.this.txt_clock = findViewById(R.id.textClock);
                }
                // The increment comes after the timeout check, so the first tick compares the
                // value set in setAlarmData().
                MainActivity.this.timePassed.add(Calendar.SECOND, 1);
                Logger.trace("setting passed time on txt_clock");
                MainActivity.this.txt_clock.setText(MainActivity.formatter.format(MainActivity.this.timePassed.getTime()));
                MainActivity.this.clockHandler.postDelayed(this, 1000);
            }
        };
    }

}
