/*
 * Checks that MainActivity starts idle in each map layout, that its drawer opens the four linked
 * screens and returns from each, and that every activity in the manifest can be built. start
 * writes pref_first_start as false and the two map prefs before launching through AppHost; "1"
 * picks Google's MapFragment and "2" the OSM fragments, each in its own container.
 */
package com.jalrenia.amobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.MapFragment;
import com.google.android.material.navigation.NavigationView;
import com.jalrenia.amobile.R;
import com.jalrenia.amobile.start.AppHost;
import com.jalrenia.amobile.ui.fragments.OsmFragment;
import com.jalrenia.amobile.ui.fragments.OsmFragmentDetail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    private final AppHost host = new AppHost();

    private MainActivity start(String map, String detailMap) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("pref_first_start", false)
                .putString("pref_map", map).putString("pref_map_detail", detailMap).commit();
        return host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void startsIdleWithEachMapLayout() {
        // All four pairs of overview and detail map.
        String[][] layouts = {{"1", "1"}, {"2", "1"}, {"1", "2"}, {"2", "2"}};
        // The same 24-hour pattern that the clock's first five characters are compared with.
        SimpleDateFormat minute = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        for (String[] maps : layouts) {
            String startMinute = minute.format(new Date());
            MainActivity activity = start(maps[0], maps[1]);

            Class<?> overview = maps[0].equals("1") ? MapFragment.class : OsmFragment.class;
            Class<?> detail = maps[1].equals("1") ? MapFragment.class : OsmFragmentDetail.class;
            // A Google map sits in R.id.map or R.id.mapDetail, an OSM one in R.id.osmMap or
            // R.id.osmMapDetail.
            assertTrue(overview.isInstance(activity.getFragmentManager().findFragmentById(maps[0].equals("1") ? R.id.map : R.id.osmMap)));
            assertTrue(detail.isInstance(activity.getFragmentManager().findFragmentById(maps[1].equals("1") ? R.id.mapDetail : R.id.osmMapDetail)));
            assertEquals(activity.getString(R.string.app_name), text(activity, R.id.textView_header_text));
            // The clock shows the minute of the start, or the next one when a minute began since.
            String clock = text(activity, R.id.textClock).substring(0, 5);
            assertTrue(clock, clock.equals(startMinute) || clock.equals(minute.format(new Date())));
            assertEquals("", text(activity, R.id.textView_bottom_keyword));
            assertEquals(View.GONE, activity.findViewById(R.id.fab_menu).getVisibility());
            // Each activity is finished and settled before the next layout starts.
            activity.finish();
            host.settle();
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        // An availability API key is set before launch, and the loop then requires the
        // availability item to be visible.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_availability_apikey", "key-1").commit();
        MainActivity activity = start("2", "2");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens without animation, so a single settle leaves the drawer open.
        drawer.openDrawer(GravityCompat.START, false);
        host.settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        NavigationView navigation = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.history, R.id.status_overview, R.id.settings, R.id.availability};
        Class<?>[] screens = {AlarmHistoryActivity.class, StatusOverviewActivity.class, SettingsActivity.class, WebAvailabilityActivity.class};
        for (int i = 0; i < items.length; i++) {
            MenuItem item = navigation.getMenu().findItem(items[i]);
            assertTrue(item.getTitle().toString(), item.isVisible());
            // Calls the selection handler directly, as a tap on the item would.
            activity.onNavigationItemSelected(item);
            host.settle();
            assertEquals(screens[i], host.top().getClass());
            // Back must return to MainActivity before the next item.
            host.back();
            assertEquals(MainActivity.class, host.top().getClass());
        }
    }

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = packages.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // A floor on the count catches a manifest read that returns too few activities.
        assertTrue(activities.length >= 12);
        for (ActivityInfo info : activities) {
            Class<? extends Activity> activityClass = Class.forName(info.name).asSubclass(Activity.class);
            Intent intent = new Intent();
            // WebFeedbackActivity gets a DATA extra; the others start with an empty intent.
            if (activityClass == WebFeedbackActivity.class) {
                intent.putExtra("DATA", "f-1");
            }
            // setup creates, starts and resumes each activity, and the assertion message names the
            // one that failed.
            assertNotNull(info.name, Robolectric.buildActivity(activityClass, intent).setup().get());
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
