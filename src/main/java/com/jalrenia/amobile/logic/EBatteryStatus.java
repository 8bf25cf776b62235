package com.jalrenia.amobile.logic;

/**
 * Battery state shown by the battery icon in MainActivity. Each constant stands for one drawable:
 * the charge bucket (20, 30, 50, 60, 80, 90 or 100 %) with or without the charging sign, and LOW
 * for a nearly empty battery that is not charging. BatteryMonitoringReceiver decides the bucket.
 */
public enum EBatteryStatus {
    CHARGING_20,
    CHARGING_30,
    CHARGING_50,
    CHARGING_60,
    CHARGING_80,
    CHARGING_90,
    CHARGING_100,
    DISCHARGING_20,
    DISCHARGING_30,
    DISCHARGING_50,
    DISCHARGING_60,
    DISCHARGING_80,
    DISCHARGING_90,
    DISCHARGING_100,
    LOW
}
