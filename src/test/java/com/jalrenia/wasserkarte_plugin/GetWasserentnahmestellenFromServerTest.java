package com.jalrenia.wasserkarte_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.Configuration;
import com.jalrenia.amobile.data.Result;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/**
 * The water sources around an alarm's target, set up as MainActivity.setLocation does. It hands
 * them only to Google maps, which never get ready here, so the task runs with no map.
 */
@RunWith(RobolectricTestRunner.class)
public class GetWasserentnahmestellenFromServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BackendServer backend = new BackendServer(BackendServer.DEFAULT_PASSWORD);

    @Before
    public void backendFromSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_backend_url", backend.start(0)).commit();
        Configuration.applyBackendHost(PreferenceManager.getDefaultSharedPreferences(app));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void pointsAroundTheTargetComeWithTheirIcons() throws Exception {
        // With "wk-key-1" and a range of 1.0 km the request succeeds, while the token "token" in
        // the other test fails.
        Result<WasserentnahmestelleResult> result = run("wk-key-1", 1.0);

        assertTrue(result.isSuccess());
        List<Wasserentnahmestelle> points = result.getResult().getWasserentnahmestellen();
        assertEquals(List.of("Unterflurhydrant 101", "Überflurhydrant 102", "Unterflurhydrant 103", "Überflurhydrant 104", "Löschteich Nord"),
                points.stream().map(Wasserentnahmestelle::getName).collect(Collectors.toList()));
        // 24 px icons at scale 1.5; the pond has no icon and gets the lake drawable on a map.
        assertEquals(36, points.get(0).getBitmap().getWidth());
        assertEquals(36, points.get(0).getBitmap().getHeight());
        assertNull(points.get(4).getBitmap());
    }

    @Test
    public void withoutTokenItsMessageIsShown() throws Exception {
        // A refused token gives an unsuccessful Result, and after the looper idles, a toast with
        // the no-token string.
        assertFalse(run("token", 0.5).isSuccess());
        assertEquals(app.getString(R.string.wasserkarte_no_token), ShadowToast.getTextOfLatestToast());
    }

    private Result<WasserentnahmestelleResult> run(String token, double rangeKm) throws Exception {
        GetWasserentnahmestellenFromServer task = new GetWasserentnahmestellenFromServer(app);
        task.setAPIKey(token);
        task.setTokenType("alamosam");
        task.setScaleFactor(1.5);
        task.numberOfPointsToShowOnMap(10);
        task.setRange(rangeKm);
        task.showOnMaps();
        // The varargs are the target's coordinates, latitude first.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 48.1378, 11.5760);
        // get() blocks the test thread until the background work returns. The main-thread
        // follow-up stays queued until the looper is idled on the next line.
        Result<WasserentnahmestelleResult> result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }
}
