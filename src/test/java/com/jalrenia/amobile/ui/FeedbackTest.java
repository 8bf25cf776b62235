package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.start.AlarmPush;
import com.jalrenia.amobile.start.MainScreenStart;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The responders' answers of an alarm in FeedbackCountView: live, by polling, and from the feedback page. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private Device device;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        device = new Device();
    }

    @After
    public void stop() {
        device.backend.stop();
    }

    private void showAlarm(String feedbackId, long ageMillis) {
        device.currentAlarm("{\"isFE2\":\"true\",\"kw\":\"B 3\",\"m\":\"Brand Scheune\",\"ids\":\"" + feedbackId
                + "\",\"t\":" + (System.currentTimeMillis() - ageMillis) + "}");
        main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    private FeedbackCountView view() {
        return main.findViewById(R.id.feedbackCountView);
    }

    /** [no/absent, free, yes/here, total] as the view shows them, or null. */
    private int[] counts() {
        // feedbackData is private, so it is read by reflection; the order is [no/absent, free,
        // yes/here, total].
        return ReflectionHelpers.getField(view(), "feedbackData");
    }

    /** Runs the app until the view shows the counts (the live read polls every 2 s). */
    private void assertCounts(int... expected) {
        // 5000 ms covers at least two of the 2 s live reads.
        device.host.settleUntil(() -> Arrays.equals(expected, counts()), 5000);
        assertArrayEquals(expected, counts());
    }

    @Test
    public void liveAnswersAreCountedAsTheyArriveAndChange() {
        device.backend.putFeedback("F1", "max", "Max", "YES");
        device.backend.putFeedback("F1", "eva", "Eva", "ABSENT");
        showAlarm("F1", 60000);
        // Max YES and Eva ABSENT give [1, 0, 1, 2].
        assertCounts(1, 0, 1, 2);

        device.backend.putFeedback("F1", "eva", "Eva", "FREE");
        device.backend.putFeedback("F1", "tom", "Tom", "here");
        // Eva moves from ABSENT to FREE and Tom's lowercase "here" counts with yes, giving [0, 1,
        // 2, 3].
        assertCounts(0, 1, 2, 3);
    }

    @Test
    public void aPushedAlarmAfterTheDemoIsCountedLive() {
        main = device.host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        MainScreenStart.demo(device.host);
        assertEquals("Ausgelöste BMA, Universitätsgebäude A", ((TextView) main.findViewById(R.id.textView_header_text)).getText().toString());

        // The pushed alarm replaces the demo, and its single YES answer gives [0, 0, 1, 1].
        AlarmPush.push(device.host, device.backend.addAlarm("{\"isFE2\":\"true\",\"kw\":\"B 3\",\"m\":\"Brand Scheune\",\"ids\":\"F4\"}", false));
        device.backend.putFeedback("F4", "max", "Max", "YES");
        assertCounts(0, 0, 1, 1);
    }

    @Test
    public void aLaterOldAlarmIsNotCountedWithTheLiveOneBefore() {
        device.backend.putFeedback("F1", "max", "Max", "YES");
        showAlarm("F1", 60000);
        assertCounts(0, 0, 1, 1);

        device.backend.putFeedback("F5", "eva", "Eva", "NO");
        // Being 31 minutes old, the alarm first brings up the old-alarm question, which is
        // answered with yes.
        AlarmPush.push(device.host, device.backend.addAlarm("{\"isFE2\":\"true\",\"kw\":\"B 4\",\"m\":\"Brand Wald\",\"ids\":\"F5\",\"t\":"
                + (System.currentTimeMillis() - 31 * 60000) + "}", false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertCounts(1, 0, 0, 1);

        // The first alarm's answers change; the screen keeps the second alarm's counts.
        device.backend.putFeedback("F1", "tom", "Tom", "YES");
        // This waits 3 s for a change that must not come; counting F1 again would turn the counts
        // into [1, 0, 1, 2].
        device.host.settleUntil(() -> !Arrays.equals(new int[]{1, 0, 0, 1}, counts()), 3000);
        assertArrayEquals(new int[]{1, 0, 0, 1}, counts());
    }

    @Test
    public void oldAlarmIsPolledAndEveryTenClockTicks() {
        device.backend.putFeedback("F2", "max", "Max", "NO");
        // At 31 minutes old the alarm raises the old-alarm question; the test then shows Eva's YES
        // is picked up only after ten seconds.
        showAlarm("F2", 31 * 60000);
        // "Old alarm, show it?" - yes.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertCounts(1, 0, 0, 1);

        device.backend.putFeedback("F2", "eva", "Eva", "YES");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        device.host.settle();
        // After 9 s the poll has not run yet, so Eva's YES is not counted.
        assertCounts(1, 0, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tenth second triggers the poll, which adds Eva: [1, 0, 1, 2].
        assertCounts(1, 0, 1, 2);
    }

    @Test
    public void answerOnTheFeedbackPageIsCountedByBothPaths() throws Exception {
        showAlarm("F3", 60000);
        // fab4 opens WebFeedbackActivity on the feedback page of the current alarm's id.
        main.findViewById(R.id.fab4).performClick();
        device.host.settle();

        assertTrue(device.host.top() instanceof WebFeedbackActivity);
        String page = shadowOf((WebView) device.host.top().findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(device.url + "/am/feedback/page?id=F3", page);
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.contains("<form method=\"post\" action=\"/am/feedback/answer\">"));
        assertTrue(html.contains("<input type=\"hidden\" name=\"id\" value=\"F3\">"));
        // The page's form, sent as the WebView would.
        assertEquals(303, device.post("/am/feedback/answer", "application/x-www-form-urlencoded", "id=F3&name=Max+Muster&state=YES"));
        device.host.back();

        assertTrue(device.host.top() instanceof MainActivity);
        assertCounts(0, 0, 1, 1);
        // The polling path counts it as well.
        view().resetFeedbackData();
        // After resetFeedbackData clears the counts, 10 s of clock ticks lets the polling path
        // read the answer again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertCounts(0, 0, 1, 1);
    }

    @Test
    public void newAnswersPlayTheSoundOncePerAnswerBesideTheMainThread() throws Exception {
        Uri sound = Uri.parse("content://settings/system/notification_sound");
        device.prefs.edit().putString("pref_ringtone_new_positive_feedback", sound.toString()).commit();
        AudioManager audio = (AudioManager) device.host.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        // The sound gets a 1000 ms duration here so the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(device.host.app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // A call a device refuses in the player's state (start() once stopped) fails as there.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        // The view is built on the application context outside any activity, and laid out at 60 ×
        // 300 so that draw has a size.
        FeedbackCountView view = new FeedbackCountView(device.host.app);
        view.layout(0, 0, 60, 300);
        view.setNewFeedbackData(new int[]{0, 1, 1, 2});

        // Two new answers: the 1 s sound plays twice while the main thread stays free (its looper
        // ends each playback here).
        view.draw(new Canvas(Bitmap.createBitmap(60, 300, Bitmap.Config.ARGB_8888)));
        for (int play = 0; play < 2; play++) {
            // Playback runs off the main thread, so the test waits in real time for the player to
            // start.
            waitFor(() -> !players.isEmpty() && players.get(0).isReallyPlaying());
            // 1100 ms of looper time is longer than the 1000 ms sound, so each playback ends
            // before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.END);
        // Both playbacks used one player, which ends in the END state.
        assertEquals(1, players.size());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The check is made at most 250 times, 20 ms apart, so the wait is bounded at about 5 s.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
