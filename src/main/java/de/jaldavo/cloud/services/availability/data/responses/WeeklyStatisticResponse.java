/*
 * Groups one person's DailyStatisticResponse objects for the week given by kw and year, added
 * through addEntry, with a base state. The constructor turns the first and last elements of a date
 * list into epoch-millisecond startDate and endDate.
 */
package de.jaldavo.cloud.services.availability.data.responses;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WeeklyStatisticResponse {
	private long startDate;
	private long endDate;
	private int kw;
	private int year;
	
	private EAvailabilityState baseState;
	
	private long personId;
	
	private List<DailyStatisticResponse> entries = new ArrayList<>();
	
	
		
	/**
	 * An empty dates list makes get(0) throw IndexOutOfBoundsException. Start and end come from
	 * list positions, not from comparing dates, so an unsorted list yields misordered bounds; one
	 * date gives equal bounds.
	 */
	public WeeklyStatisticResponse(List<Date> dates, int kw, int year, long personId, EAvailabilityState baseState) {		
		this.startDate = dates.get(0).getTime();
		this.endDate = dates.get(dates.size()-1).getTime();
		this.kw = kw;
		this.year = year;
		this.baseState = baseState;
		this.personId = personId;
	}
	
	public void addEntry(DailyStatisticResponse entry) {
		this.entries.add(entry);
	}	

	public long getPersonId() {
		return personId;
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

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public int getKw() {
		return kw;
	}

	public void setKw(int kw) {
		this.kw = kw;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public List<DailyStatisticResponse> getEntries() {
		return entries;
	}

	public void setEntries(List<DailyStatisticResponse> entries) {
		this.entries = entries;
	}
}
