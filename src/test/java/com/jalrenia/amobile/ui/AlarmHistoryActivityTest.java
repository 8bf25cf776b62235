package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmHistory;
import com.jalrenia.amobile.helper.DatabaseHandler;
import com.jalrenia.amobile.start.AlarmPush;
import com.jalrenia.amobile.start.AppHost;

import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

/** The alarm history: alarms arrive by push, the drawer's "history" opens the list. */
@RunWith(RobolectricTestRunner.class)
public class AlarmHistoryActivityTest {

    private BackendServer backend;
    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Sets the simulated clock to the current wall time, so the "t" stamps the tests compute
        // and the app's own notion of now come from the same clock.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        host = new AppHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        backend = new BackendServer(host.app.getString(R.string.pref_default_password));
        prefs.edit().putString("pref_backend_url", backend.start(0)).commit();
        host.wizardDone();
        host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Delivers an alarm push as FCM would; the app fetches, decrypts and stores the alarm. */
    private void push(String json) {
        // Whatever addAlarm returns for the JSON is what AlarmPush hands to the app as the push.
        AlarmPush.push(host, backend.addAlarm(json, false));
    }

    private AlarmHistoryActivity openHistory() {
        ((MainActivity) host.top()).onNavigationItemSelected(new RoboMenuItem(R.id.history));
        host.settle();
        return (AlarmHistoryActivity) host.top();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsStoredAlarmsNewestFirst() {
        long t = System.currentTimeMillis();
        // This alarm uses the short keys kw, m and l, and is stamped 60000 ms before the next one.
        push("{\"isFE2\":\"true\",\"t\":" + (t - 60000) + ",\"kw\":\"THL 1\",\"m\":\"Ölspur\",\"l\":\"Hauptstraße 1\"}");
        // The long keys keyword, message and location_dest must fill the same row views; being
        // newer, this alarm is expected in row 0.
        push("{\"isFE2\":\"true\",\"t\":" + t + ",\"keyword\":\"B BMA\",\"message\":\"Ausgelöste BMA\",\"location_dest\":\"Uniweg 2\"}");
        AlarmHistoryActivity history = openHistory();
        RecyclerView list = history.findViewById(R.id.my_recycler_view);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("B BMA", text(first, R.id.text_keyword));
        assertEquals("Ausgelöste BMA", text(first, R.id.text_message));
        assertEquals("Uniweg 2", text(first, R.id.text_address));
        assertEquals("Ölspur", text(list.getChildAt(1), R.id.text_message));
    }

    private AlarmHistoryActivity twoAlarmsInHistory() {
        long t = System.currentTimeMillis();
        // The feedback id of this alarm is given under ids; the restore test expects f-1 as
        // pref_current_feedback_id.
        push("{\"isFE2\":\"true\",\"t\":" + (t - 60000) + ",\"kw\":\"THL 1\",\"m\":\"Ölspur\",\"ids\":\"f-1\"}");
        push("{\"isFE2\":\"true\",\"t\":" + t + ",\"kw\":\"B BMA\",\"m\":\"Ausgelöste BMA\",\"dbId\":\"f-2\"}");
        return openHistory();
    }

    private void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        host.settle();
    }

    @Test
    public void restoreMakesTheAlarmCurrentAgain() {
        RecyclerView list = twoAlarmsInHistory().findViewById(R.id.my_recycler_view);
        // Newest first puts the older THL 1 alarm at index 1.
        list.getChildAt(1).findViewById(R.id.image_id).performClick();
        host.settle();
        MainActivity main = (MainActivity) host.top();
        assertEquals("THL 1", ((TextView) main.findViewById(R.id.textView_bottom_keyword)).getText().toString());
        assertEquals("f-1", prefs.getString("pref_current_feedback_id", null));
    }

    /** Whether MainActivity asks "old alarm, show it anyway?". */
    private boolean oldAlarmQuestionShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog can be any dialog, so it is identified by its message text.
        return dialog != null && dialog.isShowing() && host.app.getString(R.string.oldAlarmMessage)
                .equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void onlyTheRestoredAlarmIsShownWithoutTheOldAlarmQuestion() {
        long hourAgo = System.currentTimeMillis() - 3600000;
        // An alarm stamped an hour old makes MainActivity ask whether to show it.
        push("{\"isFE2\":\"true\",\"t\":" + hourAgo + ",\"kw\":\"THL 1\",\"m\":\"Ölspur\"}");
        assertTrue(oldAlarmQuestionShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // With one alarm stored, findViewById on the list finds that single row's restore icon.
        openHistory().findViewById(R.id.my_recycler_view).findViewById(R.id.image_id).performClick();
        host.settle();
        assertEquals("THL 1", ((TextView) host.top().findViewById(R.id.textView_bottom_keyword)).getText().toString());
        assertFalse(oldAlarmQuestionShowing());

        // A fresh push of an hour-old alarm asks again, so skipping the question applied only to
        // the restored alarm.
        push("{\"isFE2\":\"true\",\"t\":" + hourAgo + ",\"kw\":\"B 2\",\"m\":\"Kaminbrand\"}");
        assertTrue(oldAlarmQuestionShowing());
    }

    @Test
    public void aStoredAlarmIsFoundByItsIdAndAnUnknownIdFindsNone() {
        push("{\"isFE2\":\"true\",\"kw\":\"THL 1\",\"m\":\"Ölspur\",\"l\":\"Hauptstraße 1\"}");
        DatabaseHandler db = new DatabaseHandler(host.app);
        // "DESC" lists the newest first; with a single push, index 0 is that alarm.
        AlarmHistory stored = db.getTotalHistory("DESC").get(0);

        assertEquals(stored.getJSON(), db.getAlarmFromHistory(stored.getID()).getJSON());
        // An id that matches no row gives null rather than an empty AlarmHistory.
        assertNull(db.getAlarmFromHistory("-1"));
    }

    @Test
    public void deleteAsksThenRemovesTheRow() {
        AlarmHistoryActivity history = twoAlarmsInHistory();
        RecyclerView list = history.findViewById(R.id.my_recycler_view);
        // Row 0 is the newer B BMA alarm, so THL 1 is expected to remain.
        list.getChildAt(0).findViewById(R.id.deletealarm).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getChildCount());
        assertEquals("THL 1", text(list.getChildAt(0), R.id.text_keyword));
        assertEquals(1, new com.jalrenia.amobile.helper.DatabaseHandler(host.app).getHistoryCount());
    }

    @Test
    public void longPressAsksAgainAfterNo() {
        RecyclerView list = twoAlarmsInHistory().findViewById(R.id.my_recycler_view);
        // performLongClick returns true only if a listener handled the long press.
        assertTrue(list.getChildAt(1).performLongClick());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // After "No" the row is still there, and a second long press opens the question again.
        assertTrue(list.getChildAt(1).performLongClick());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getChildCount());
        assertEquals("B BMA", text(list.getChildAt(0), R.id.text_keyword));
    }

    @Test
    public void deleteAllEmptiesTheListAndShowsTheEmptyText() {
        AlarmHistoryActivity history = twoAlarmsInHistory();
        MenuItem deleteAll = ((androidx.appcompat.widget.Toolbar) history.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete);
        // The delete-all item is visible only while the list has rows; the last assertion checks
        // that it is hidden once the list is empty.
        assertTrue(deleteAll.isVisible());
        history.onOptionsItemSelected(deleteAll);
        answer(DialogInterface.BUTTON_POSITIVE);
        RecyclerView list = history.findViewById(R.id.my_recycler_view);
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.no_history_text).getVisibility());
        assertEquals(false, deleteAll.isVisible());
    }
}
