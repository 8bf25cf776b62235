/*
 * Carries a message type fixed at construction plus a list of road blocks. The list starts empty
 * and grows one entry per addRoadBlock call.
 */
package de.jaldavo.firemergency.alarmmonitor.messages;

import de.jaldavo.firemergency.alarmmonitor.data.RoadBlock;
import de.jaldavo.firemergency.alarmmonitor.enums.ERoadBlockMessageType;

import java.util.ArrayList;
import java.util.List;

public class RoadBlockMessage {

	private ERoadBlockMessageType type;

	private List<RoadBlock> roadBlocks;

	public RoadBlockMessage(ERoadBlockMessageType type) {
		this.type = type;
		this.roadBlocks = new ArrayList<>();
	}

	public void addRoadBlock(RoadBlock roadBlock) {
		this.roadBlocks.add(roadBlock);
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this message.
	 */
	public List<RoadBlock> getRoadBlocks() {
		return roadBlocks;
	}

	public ERoadBlockMessageType getType() {
		return type;
	}

}
