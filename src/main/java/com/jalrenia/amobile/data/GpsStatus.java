/*
 * Works out which of four numbered statuses may be switched to, from the distance to home and to a
 * target, their radii, the current status, whether an alarm is showing and a configured leave
 * status. Each canSwitchToS method combines the private distance tests with membership checks on
 * currentStatus, and a current status of "6" makes all four return false. The fields are set only
 * in the constructor, so an instance is a fixed snapshot. The text and count methods re-run all
 * four checks on every call.
 */
package com.jalrenia.amobile.data;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class GpsStatus {

    private Context context;

    private double distanceFromHome;
    private double distanceFromTarget;
    private double radiusHome;
    private double radiusTarget;
    private double radiusLeaveTarget;
    private String currentStatus;
    private String leaveStatusWithoutAlarm;
    private boolean alarmIsCurrentyShowing;


    public GpsStatus(Context context, double distanceFromHome, double radiusHome, double distanceFromTarget, double radiusTarget, double radiusLeaveTarget, String currentStatus, boolean alarmIsCurrentyShowing, String leaveStatusWithoutAlarm) {
        this.context = context;
        this.distanceFromHome = distanceFromHome;
        this.radiusHome = radiusHome;
        this.distanceFromTarget = distanceFromTarget;
        this.radiusTarget = radiusTarget;
        this.radiusLeaveTarget = radiusLeaveTarget;
        this.currentStatus = currentStatus;
        this.alarmIsCurrentyShowing = alarmIsCurrentyShowing;
        this.leaveStatusWithoutAlarm = leaveStatusWithoutAlarm;
    }


    /**
     * From status "4", leaving only needs distance from the target beyond radiusLeaveTarget while
     * away from home, and the alarm flag is ignored; from any other status it needs no alarm
     * showing and "1" as the configured leave status.
     */
    public boolean canSwitchToS1() {
        if (currentStatusIn("1", "6")) {
            return false;
        } else if (currentStatusIn("4")) {
            return hasLeftTarget() && !isAtHome();
        } else {
            return (!alarmIsCurrentyShowing && !isAtHome() && isLeaveStatusWithoutAlarm("1"));
        }
    }

    public boolean canSwitchToS2() {
        return !currentStatusIn("2", "6") && isAtHome();
    }

    public boolean canSwitchToS3() {
        if (currentStatusIn("3", "6")) {
            return false;
        } else if (alarmIsCurrentyShowing) {
            // While an alarm shows, status 3 needs being away from both home and target, and not
            // coming from 1 or 4.
            return !isAtHome() && !isAtTarget() && !currentStatusIn("1", "4");
        } else {
            return !isAtHome() && isLeaveStatusWithoutAlarm("3");
        }
    }

    public boolean canSwitchToS4() {
        if (currentStatusIn("4", "6")) {
            return false;
        } else if (alarmIsCurrentyShowing) {
            return isAtTarget();
        } else {
            // Without an alarm, status 4 cannot follow status 1. For example, current "3", leave
            // status "4" and away from home gives true.
            return !isAtHome() && !currentStatusIn("1") && isLeaveStatusWithoutAlarm("4");
        }
    }

    private boolean isAtHome() {
        return (distanceFromHome <= radiusHome);
    }

    private boolean isAtTarget() {
        // A negative distance makes this false whatever the radius is.
        if (distanceFromTarget < 0) {
            return false;
        } else {
            return (distanceFromTarget <= radiusTarget);
        }
    }

    private boolean hasLeftTarget() {
        // Strictly greater: with radiusLeaveTarget 500, a distance of 500 is not left but 501 is.
        return (distanceFromTarget > radiusLeaveTarget);
    }

    private boolean currentStatusIn(String... status) {
        List<String> statuses = Arrays.asList(status);

        // Uses equals on each element, so a null currentStatus matches none of the given strings.
        return statuses.contains(currentStatus);
    }

    //Status ist Leav Status ohne Alarm
    public boolean isLeaveStatusWithoutAlarm(String status) {
        // Calls equals on the stored value, so a null leaveStatusWithoutAlarm throws
        // NullPointerException here.
        return (leaveStatusWithoutAlarm.equals(status));
    }


    public String getSwitchStatusResults() {
        return "SwitchStatusResult:" +
                "\nStatus 1 possible: " + canSwitchToS1() +
                "\nStatus 2 possible: " + canSwitchToS2() +
                "\nStatus 3 possible: " + canSwitchToS3() +
                "\nStatus 4 possible: " + canSwitchToS4();
    }

    /**
     * Each allowed status adds an entry with a trailing ", ", so the result is empty when none is
     * allowed. With only 2 and 4 allowed it is "Status 2, Status 4, ".
     */
    public String getPossibleStatusAsText() {
        String statusText = "";

        if (canSwitchToS1()) {
            statusText += "Status 1, ";
        }

        if (canSwitchToS2()) {
            statusText += "Status 2, ";
        }

        if (canSwitchToS3()) {
            statusText += "Status 3, ";
        }

        if (canSwitchToS4()) {
            statusText += "Status 4, ";
        }

        return statusText;
    }

    /**
     * Result ranges from 0 to 4.
     */
    public int getNumberPossibleStatus() {
        int possibleStatusCount = 0;
        boolean canSwitchToSArray[] = new boolean[4];

        canSwitchToSArray[0] = GpsStatus.this.canSwitchToS1();
        canSwitchToSArray[1] = GpsStatus.this.canSwitchToS2();
        canSwitchToSArray[2] = GpsStatus.this.canSwitchToS3();
        canSwitchToSArray[3] = GpsStatus.this.canSwitchToS4();

        for (boolean canSwitchToS : canSwitchToSArray) {
            if (canSwitchToS) {
                possibleStatusCount++;
            }
        }

        return possibleStatusCount;
    }
}
