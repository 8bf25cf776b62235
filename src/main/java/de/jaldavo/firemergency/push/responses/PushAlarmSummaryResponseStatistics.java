/*
 * Serializable holder of alarm delivery statistics. It has three counts (pushed, received, failed)
 * and, for both pushing and receiving, an average duration plus 95th and 99th percentile
 * durations. No values are computed here; each is set through its setter.
 */
package de.jaldavo.firemergency.push.responses;

import java.io.Serializable;

public class PushAlarmSummaryResponseStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every int field starts at zero until set, so a freshly built instance reports zero for all
	 * counts and durations.
	 */
	private int countSuccessPushed;

	private int countSuccessReceived;

	private int countFailure;
	
	/**
	 * The pushed and received duration groups are set separately. Nothing here checks that a
	 * percentile is at least the average, or that the 99th is at least the 95th.
	 */
	private int averageDurationPushed;
	private int ninetyfivePercentileDurationPushed;
	private int ninetyninePercentileDurationPushed;

	private int averageDurationReceived;
	private int ninetyfivePercentileDurationReceived;
	private int ninetyninePercentileDurationReceived;

	public int getCountSuccessPushed() {
		return countSuccessPushed;
	}

	public void setCountSuccessPushed(final int countSuccessPushed) {
		this.countSuccessPushed = countSuccessPushed;
	}

	public int getCountSuccessReceived() {
		return countSuccessReceived;
	}

	public void setCountSuccessReceived(final int countSuccessReceived) {
		this.countSuccessReceived = countSuccessReceived;
	}

	public int getCountFailure() {
		return countFailure;
	}

	public void setCountFailure(final int countFailure) {
		this.countFailure = countFailure;
	}

	public int getAverageDurationPushed() {
		return averageDurationPushed;
	}

	public void setAverageDurationPushed(final int averageDurationPushed) {
		this.averageDurationPushed = averageDurationPushed;
	}

	public int getNinetyfivePercentileDurationPushed() {
		return ninetyfivePercentileDurationPushed;
	}

	public void setNinetyfivePercentileDurationPushed(final int ninetyfivePercentileDurationPushed) {
		this.ninetyfivePercentileDurationPushed = ninetyfivePercentileDurationPushed;
	}

	public int getNinetyninePercentileDurationPushed() {
		return ninetyninePercentileDurationPushed;
	}

	public void setNinetyninePercentileDurationPushed(final int ninetyninePercentileDurationPushed) {
		this.ninetyninePercentileDurationPushed = ninetyninePercentileDurationPushed;
	}

	public int getAverageDurationReceived() {
		return averageDurationReceived;
	}

	public void setAverageDurationReceived(final int averageDurationReceived) {
		this.averageDurationReceived = averageDurationReceived;
	}

	public int getNinetyfivePercentileDurationReceived() {
		return ninetyfivePercentileDurationReceived;
	}

	public void setNinetyfivePercentileDurationReceived(final int ninetyfivePercentileDurationReceived) {
		this.ninetyfivePercentileDurationReceived = ninetyfivePercentileDurationReceived;
	}

	public int getNinetyninePercentileDurationReceived() {
		return ninetyninePercentileDurationReceived;
	}

	public void setNinetyninePercentileDurationReceived(final int ninetyninePercentileDurationReceived) {
		this.ninetyninePercentileDurationReceived = ninetyninePercentileDurationReceived;
	}
}
