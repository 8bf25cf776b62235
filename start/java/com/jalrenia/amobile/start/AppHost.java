package com.jalrenia.amobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does the Android system's part under Robolectric, which records what the app starts but runs
 * none of it: it starts the app's activities (a back stack with results), runs its services and
 * intent services, stops them again, and keeps intents for other apps in {@link #external}.
 * An activity whose intent asks for single-top, or whose manifest entry has launchMode
 * singleTop, gets the intent in onNewIntent while it is in front.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app sent to other apps or to the system. */
    public final List<Intent> external = new ArrayList<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Deque<Entry> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** The device is online over Wi-Fi (Robolectric's own network entries have no type names). */
    public AppHost() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Makes this a device that went through the setup wizard and the tutorial before: their
     * settings are stored, the wizard's permissions and the overlay are granted.
     */
    public void wizardDone() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_first_start", false)
                .putBoolean("pref_tutorial_already_shown", true).commit();
        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Starts an activity as the system would on a launcher tap or an intent, then settles; returns
     * it, or null when it opened another screen in front (as MainActivity opens the setup wizard).
     */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        intent.setComponent(new ComponentName(app, activityClass));
        start(intent, -1);
        settle();
        return activityClass.isInstance(top()) ? activityClass.cast(top()) : null;
    }

    /** The activity in front, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Presses back on the activity in front. */
    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Runs what is pending until the app is quiet for half a second (at most 20 s). */
    public void settle() {
        settleUntil(() -> false, 500);
    }

    /** Runs what is pending until the condition holds, or the app is quiet for quietMillis. */
    public boolean settleUntil(BooleanSupplier condition, long quietMillis) {
        long deadline = System.currentTimeMillis() + 20000;
        long lastWork = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            if (step()) {
                lastWork = System.currentTimeMillis();
            } else if (condition.getAsBoolean()) {
                return true;
            } else if (System.currentTimeMillis() - lastWork >= quietMillis) {
                return condition.getAsBoolean();
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return condition.getAsBoolean();
    }

    private boolean step() {
        boolean worked = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            runService(intent);
            worked = true;
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = services.remove(className(intent));
            if (running != null) {
                running.destroy();
            }
            worked = true;
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = shadowApp.peekNextStartedActivityForResult();
            int requestCode = -1;
            if (forResult != null && forResult.intent == intent) {
                requestCode = shadowApp.getNextStartedActivityForResult().requestCode;
            }
            start(intent, requestCode);
            worked = true;
        }
        if (!stack.isEmpty() && top().isFinishing()) {
            finishTop();
            worked = true;
        }
        return worked;
    }

    private String className(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                return null;
            }
            return info.activityInfo.name;
        }
        return app.getPackageName().equals(component.getPackageName()) ? component.getClassName() : null;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        String name = className(intent);
        if (name == null) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            Entry current = stack.peek();
            current.controller.pause();
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || launchMode(name) == ActivityInfo.LAUNCH_SINGLE_TOP;
            if (singleTop && activityClass.isInstance(current.controller.get())) {
                current.controller.newIntent(intent).resume();
                return;
            }
            current.controller.stop();
        }
        stack.push(new Entry(Robolectric.buildActivity(activityClass, intent).setup(), requestCode));
    }

    /** The activity's android:launchMode in the manifest. */
    private int launchMode(String name) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app.getPackageName(), name), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finishTop() {
        Entry finished = stack.pop();
        Activity activity = finished.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        finished.controller.pause().stop().destroy();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.peek().controller;
            if (finished.requestCode >= 0) {
                ReflectionHelpers.callInstanceMethod(Activity.class, below.get(), "onActivityResult",
                        ClassParameter.from(int.class, finished.requestCode),
                        ClassParameter.from(int.class, shadow.getResultCode()),
                        ClassParameter.from(Intent.class, shadow.getResultIntent()));
            }
            below.restart().resume();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            external.add(intent);
            return;
        }
        Class serviceClass;
        try {
            serviceClass = Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
            return;
        }
        ServiceController<? extends Service> running = services.get(serviceClass.getName());
        if (running == null) {
            running = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass.getName(), running);
        }
        running.withIntent(intent).startCommand(0, 1);
    }

    /** The running service of that class, or null. */
    public Service service(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> running = services.get(serviceClass.getName());
        return running == null ? null : running.get();
    }
}
