/*
 * Collects one person's statistic for a single day: an epoch-millisecond date, a base state, and
 * DailyStatisticEntry slices added through addEntry. availabilityPercentage stays 0 until
 * calculateAvailabilityPercentage is called, which turns the entries into available minutes and
 * stores the result.
 */
package de.jaldavo.cloud.services.availability.data.responses;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DailyStatisticResponse {
	private long date;
	private EAvailabilityState baseState;
	
	private long personId;
	
	private List<DailyStatisticEntry> entries = new ArrayList<>();
	
	private int availabilityPercentage = 0;
		
	public DailyStatisticResponse(long date, long personId, EAvailabilityState baseState) {
		this.date = date;
		this.baseState = baseState;
		this.personId = personId;
	}
	
	public void addEntry(DailyStatisticEntry entry) {
		this.entries.add(entry);
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
	
	public Date getAsDate() {
		return new Date(date);
	}

	public long getPersonId() {
		return personId;
	}
	
	public int getAvailabilityPercentage() {
		return availabilityPercentage;
	}
	
	public void setPersonId(long personId) {
		this.personId = personId;
	}

	public EAvailabilityState getBaseState() {
		return baseState;
	}

	public void setBaseState(EAvailabilityState baseState) {
		this.baseState = baseState;
	}

	public List<DailyStatisticEntry> getEntries() {
		return entries;
	}
	
	public void setEntries(List<DailyStatisticEntry> entries) {
		this.entries = entries;
	}
	
	/**
	 * Each entry counts as one hour. AVAILABLE adds percentage/100 of 60 minutes; NOT_AVAILABLE
	 * and TEMP_NOT_AVAILABLE add the rest of that hour; other states add nothing. The sum is
	 * divided by 1440 minutes, times 100, and truncated. For example, one AVAILABLE entry at 50%
	 * adds 30 minutes, and 30/1440*100 = 2.08 gives 2. An entry with a null state throws
	 * NullPointerException in the switch.
	 */
	public int calculateAvailabilityPercentage() {
		int time = 0;
		for(DailyStatisticEntry entry : entries) {
			switch(entry.getState()) {
			case AVAILABLE:
				time += (int)((entry.getPercentage()/100.0f)*60);
				break;
			case NOT_AVAILABLE:
			case TEMP_NOT_AVAILABLE:
				time += (60-(int)((entry.getPercentage()/100.0f)*60));
				break;
			default:
				break;
			}
		}
		System.err.println(time);
		this.availabilityPercentage = (int)((time/(60*24.0f))*100);
		return availabilityPercentage;
	}
}
