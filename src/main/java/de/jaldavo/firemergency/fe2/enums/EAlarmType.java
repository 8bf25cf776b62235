/*
 * Alarm sources, each tied at construction to one EAlarmChannel that getChannel returns. STATUS is
 * the only constant on the STATUS channel. GRASLAND, HOCHWASSER, WALDBRAND and WETTER use WEATHER,
 * and every other constant uses ALARM.
 */
package de.jaldavo.firemergency.fe2.enums;

public enum EAlarmType {
    
    AVAILABILITY(EAlarmChannel.ALARM),
    ALIVE(EAlarmChannel.ALARM),
    CALENDAR(EAlarmChannel.ALARM),
    ALARM(EAlarmChannel.ALARM),
    STATUS(EAlarmChannel.STATUS),
    ESPA(EAlarmChannel.ALARM),
    EXTERNAL(EAlarmChannel.ALARM),
    FAX(EAlarmChannel.ALARM),
    FILE(EAlarmChannel.ALARM),
    DME(EAlarmChannel.ALARM),
    GRASLAND(EAlarmChannel.WEATHER),
    HOCHWASSER(EAlarmChannel.WEATHER),
    REICHWEITE(EAlarmChannel.ALARM),
    WALDBRAND(EAlarmChannel.WEATHER),
    WETTER(EAlarmChannel.WEATHER),
    XMPP(EAlarmChannel.ALARM),
    MAIL(EAlarmChannel.ALARM),
    MANUAL(EAlarmChannel.ALARM),
    UNKNOWN(EAlarmChannel.ALARM),
    FEEDBACK(EAlarmChannel.ALARM);
    
    /**
     * Set once by the constructor and never reassigned, so a constant's channel is fixed.
     */
    private EAlarmChannel channel;
    
    EAlarmType(EAlarmChannel channel){
        this.channel = channel;
    }
    
    public EAlarmChannel getChannel() {
        return this.channel;
    }
}
