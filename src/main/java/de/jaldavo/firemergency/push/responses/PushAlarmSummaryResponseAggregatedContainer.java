/*
 * Serializable container of aggregated summary entries with optional statistics. The
 * includesStatistics flag becomes true only through the two-argument constructor or setStatistics,
 * even when the statistics passed are null.
 */
package de.jaldavo.firemergency.push.responses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushAlarmSummaryResponseAggregatedContainer implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean includesStatistics;

	private List<PushAlarmSummaryResponseAggregated> entries = new ArrayList<>();

	private PushAlarmSummaryResponseStatistics statistics;

	public PushAlarmSummaryResponseAggregatedContainer()
	{
		super();
	}

	/**
	 * Keeps the caller's list itself, so entries added later go into that same list.
	 */
	public PushAlarmSummaryResponseAggregatedContainer(List<PushAlarmSummaryResponseAggregated> entries)
	{
		this.entries = entries;
	}

	public PushAlarmSummaryResponseAggregatedContainer(List<PushAlarmSummaryResponseAggregated> entries,
			PushAlarmSummaryResponseStatistics statistics)
	{
		this.entries = entries;
		this.statistics = statistics;
		this.includesStatistics = true;
	}

	public List<PushAlarmSummaryResponseAggregated> getEntries()
	{
		return entries;
	}

	public void addEntry(PushAlarmSummaryResponseAggregated e)
	{
		this.entries.add(e);
	}

	/**
	 * Appends the given entries in order. ArrayList.addAll throws on a null argument.
	 */
	public void addEntries(List<PushAlarmSummaryResponseAggregated> entries)
	{
		this.entries.addAll(entries);
	}

	public boolean isIncludesStatistics()
	{
		return includesStatistics;
	}

	public PushAlarmSummaryResponseStatistics getStatistics()
	{
		return statistics;
	}

	public void setStatistics(PushAlarmSummaryResponseStatistics statistics)
	{
		this.statistics = statistics;
		this.includesStatistics = true;
	}
}
