/*
 * Groups one person's WeeklyStatisticResponse objects for a month and year, added through
 * addEntry, together with a base state. The constructor derives startDate and endDate, in epoch
 * milliseconds, from the given date list.
 */
package de.jaldavo.cloud.services.availability.data.responses;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MonthlyStatisticResponse {
	private long startDate;
	private long endDate;
	private int month;
	private int year;
	
	private EAvailabilityState baseState;
	
	private long personId;
	
	private List<WeeklyStatisticResponse> entries = new ArrayList<>();
	
	
		
	/**
	 * dates must not be empty, or get(0) throws IndexOutOfBoundsException. The list is read in its
	 * given order, so startDate and endDate are the first and last elements, not the minimum and
	 * maximum, unless the caller sorted the list. A single date makes both equal.
	 */
	public MonthlyStatisticResponse(List<Date> dates, int month, int year, long personId, EAvailabilityState baseState) {		
		this.startDate = dates.get(0).getTime();
		this.endDate = dates.get(dates.size()-1).getTime();
		this.month = month;
		this.year = year;
		this.baseState = baseState;
		this.personId = personId;
	}
	
	public void addEntry(WeeklyStatisticResponse entry) {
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

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public List<WeeklyStatisticResponse> getEntries() {
		return entries;
	}

	public void setEntries(List<WeeklyStatisticResponse> entries) {
		this.entries = entries;
	}
}
