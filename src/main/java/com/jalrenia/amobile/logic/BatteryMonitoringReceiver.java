package com.jalrenia.amobile.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.jalrenia.amobile.ui.MainActivity;

import org.pmw.tinylog.Logger;

/**
 * Listens to Intent.ACTION_BATTERY_CHANGED, maps the battery extras to an EBatteryStatus and
 * hands it to the running MainActivity, which shows the matching icon. MainActivity registers it
 * in onResume (the sticky broadcast is delivered at once) and unregisters it in onPause.
 */
public class BatteryMonitoringReceiver extends BroadcastReceiver {

    /**
     * At or below this charge in percent a battery that is not charging counts as LOW. The value
     * is our own choice; nothing else in the app depends on it.
     */
    public static final int LOW_BATTERY_THRESHOLD_PERCENT = 10;

    public BatteryMonitoringReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }

        EBatteryStatus status = getBatteryStatus(intent);
        if (status == null) {
            Logger.debug("Battery level unknown, icon left unchanged");
            return;
        }

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.updateBatteryIcon(status);
        }
    }

    /**
     * Reads level/scale and status/plugged from an ACTION_BATTERY_CHANGED intent.
     *
     * @return the status, or null when the intent carries no usable level
     */
    public static EBatteryStatus getBatteryStatus(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return getBatteryStatus(level, scale, status, plugged);
    }

    /**
     * Maps the raw battery values to a status. The battery counts as charging when it reports
     * CHARGING or FULL or when a power source is plugged in. The charge in percent is
     * level * 100 / scale (level itself when scale is missing) and falls into the first bucket it
     * fits: up to 20, 30, 50, 60, 80, 90, else 100. LOW is used instead of DISCHARGING_20 when the
     * battery is not charging and at or below LOW_BATTERY_THRESHOLD_PERCENT (10 %).
     *
     * @param level   BatteryManager.EXTRA_LEVEL
     * @param scale   BatteryManager.EXTRA_SCALE
     * @param status  BatteryManager.EXTRA_STATUS
     * @param plugged BatteryManager.EXTRA_PLUGGED, 0 when on battery
     * @return the status, or null when level is negative (unknown)
     */
    public static EBatteryStatus getBatteryStatus(int level, int scale, int status, int plugged) {
        if (level < 0) {
            return null;
        }
        int percent = scale > 0 ? Math.round(level * 100f / scale) : level;
        percent = Math.max(0, Math.min(100, percent));

        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || plugged != 0;

        if (!charging && percent <= LOW_BATTERY_THRESHOLD_PERCENT) {
            return EBatteryStatus.LOW;
        }
        if (percent <= 20) {
            return charging ? EBatteryStatus.CHARGING_20 : EBatteryStatus.DISCHARGING_20;
        } else if (percent <= 30) {
            return charging ? EBatteryStatus.CHARGING_30 : EBatteryStatus.DISCHARGING_30;
        } else if (percent <= 50) {
            return charging ? EBatteryStatus.CHARGING_50 : EBatteryStatus.DISCHARGING_50;
        } else if (percent <= 60) {
            return charging ? EBatteryStatus.CHARGING_60 : EBatteryStatus.DISCHARGING_60;
        } else if (percent <= 80) {
            return charging ? EBatteryStatus.CHARGING_80 : EBatteryStatus.DISCHARGING_80;
        } else if (percent <= 90) {
            return charging ? EBatteryStatus.CHARGING_90 : EBatteryStatus.DISCHARGING_90;
        }
        return charging ? EBatteryStatus.CHARGING_100 : EBatteryStatus.DISCHARGING_100;
    }
}
