/*
 * Serializable list of alarm summary entries with optional statistics. The includesStatistics flag
 * is set to true by the two-argument constructor and by setStatistics, even when the statistics
 * passed are null. Otherwise it stays false.
 */
package de.jaldavo.firemergency.push.responses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushAlarmSummaryResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean includesStatistics;

	private List<PushAlarmSummaryResponseEntry> summaryEntryList = new ArrayList<>();

	private PushAlarmSummaryResponseStatistics statistics;

	public PushAlarmSummaryResponse() {
		super();
	}

	public PushAlarmSummaryResponse(PushAlarmSummaryResponseStatistics statistics, List<PushAlarmSummaryResponseEntry> summaryEntryList) {
		this.statistics = statistics;
		this.summaryEntryList = summaryEntryList;
		this.includesStatistics = true;
	}

	/**
	 * Keeps the caller's list itself. Entries added later go into that same list, and a null list
	 * makes addResponseEntry throw.
	 */
	public PushAlarmSummaryResponse(List<PushAlarmSummaryResponseEntry> summaryEntryList) {
		this.summaryEntryList = summaryEntryList;
	}

	public boolean isIncludesStatistics() {
		return includesStatistics;
	}

	public List<PushAlarmSummaryResponseEntry> getSummaryEntryList() {
		return summaryEntryList;
	}

	public void addResponseEntry(PushAlarmSummaryResponseEntry e) {
		this.summaryEntryList.add(e);
	}


	public PushAlarmSummaryResponseStatistics getStatistics() {
		return statistics;
	}

	public void setStatistics(PushAlarmSummaryResponseStatistics statistics) {
		this.statistics = statistics;
		this.includesStatistics = true;
	}
}
