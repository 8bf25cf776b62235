/*
 * Summary entry that adds five delivery flags to the base entry fields: fallback triggered, sent,
 * received, new public key and error state. Any constructor that does not take the flags leaves
 * them all false.
 */
package de.jaldavo.firemergency.push.responses;

import de.jaldavo.firemergency.push.data.enums.EApagerResponseStatus;
import de.jaldavo.firemergency.push.data.enums.EDeviceType;

public class PushAlarmSummaryResponseAggregated extends PushAlarmSummaryResponseEntry {

	private static final long serialVersionUID = 1L;

	private boolean isFallbackTriggered;
	private boolean isSent;
	private boolean isReceived;
	private boolean hasNewPublicKey;
	private boolean isErrorState;

	/**
	 * Passes every base field straight to the parent and sets no flags, so all five read false.
	 */
	public PushAlarmSummaryResponseAggregated(final String alarmId, final long internalProcessingTimeDelta,
			final long internalProcessingEndtimeTimestamp, final EApagerResponseStatus apagerResponseStatus, final String email, final EDeviceType deviceType, final String extra) {
		super(alarmId, internalProcessingTimeDelta, internalProcessingEndtimeTimestamp, apagerResponseStatus, email, deviceType, extra);
	}

	public PushAlarmSummaryResponseAggregated(final String alarmId, final long internalProcessingTimeDelta,
			final long internalProcessingEndtimeTimestamp, final EApagerResponseStatus apagerResponseStatus, final String email, final EDeviceType deviceType,
			final String extra, final boolean isFallbackTriggered, final boolean isSent, final boolean isReceived, final boolean hasNewPublicKey, final boolean isErrorState) {
		super(alarmId, internalProcessingTimeDelta, internalProcessingEndtimeTimestamp, apagerResponseStatus, email, deviceType, extra);
		this.isFallbackTriggered = isFallbackTriggered;
		this.isSent = isSent;
		this.isReceived = isReceived;
		this.hasNewPublicKey = hasNewPublicKey;
		this.isErrorState = isErrorState;
	}

	/**
	 * Copies the seven base fields from an existing entry through its getters, then sets the
	 * flags. The entry must not be null.
	 */
	public PushAlarmSummaryResponseAggregated(final PushAlarmSummaryResponseEntry entry, final boolean isFallbackTriggered, final boolean isSent,
			final boolean isReceived, final boolean hasNewPublicKey, final boolean isErrorState) {
		super(entry.getAlarmId(), entry.getInternalProcessingTimeDelta(), entry.getInternalProcessingEndtimeTimestamp(), entry.getApagerResponseStatus(), entry.getEmail(),
				entry.getDeviceType(), entry.getExtra());
		this.isFallbackTriggered = isFallbackTriggered;
		this.isSent = isSent;
		this.isReceived = isReceived;
		this.hasNewPublicKey = hasNewPublicKey;
		this.isErrorState = isErrorState;
	}

	/**
	 * Builds an entry with all base fields null or zero and all flags false.
	 */
	public PushAlarmSummaryResponseAggregated() {
	}

	public boolean isFallbackTriggered() {
		return isFallbackTriggered;
	}

	public boolean isSent() {
		return isSent;
	}

	public boolean isReceived() {
		return isReceived;
	}

	public boolean isHasNewPublicKey() {
		return hasNewPublicKey;
	}

	public boolean isErrorState() {
		return isErrorState;
	}


}
