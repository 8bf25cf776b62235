/*
 * Shared string constants that name a configuration's type entry and its data entry.
 */
package de.jaldavo.firemergency.alarmmonitor;

public class AlarmMonitorConstants {

	public static final String CONFIG_TYPE_KEY = "configType";

	public static final String CONFIG_DATA_KEY = "configData";

}
