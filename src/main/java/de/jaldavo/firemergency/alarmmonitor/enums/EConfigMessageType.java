/*
 * Links each configuration message kind to its message class, which only the enum itself can read.
 */
package de.jaldavo.firemergency.alarmmonitor.enums;

import de.jaldavo.firemergency.alarmmonitor.messages.RoadBlockMessage;

public enum EConfigMessageType {

	ROAD_BLOCK_MESSAGE(RoadBlockMessage.class);

	private Class<?> type;

	EConfigMessageType(Class<?> type) {
		this.type = type;
	}

	private Class<?> getType() {
		return type;
	}

}
