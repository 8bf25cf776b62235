/*
 * Holds one slice of a day, from hourStart:minuteStart to hourEnd:minuteEnd, with an availability
 * state and a percentage. compareTo orders slices by start time only. endsWith, isAfter, isBefore
 * and isIn compare slice boundaries: isIn turns both slices into minutes since midnight, while
 * isAfter and isBefore compare hours and look at minutes only when the two hours are equal.
 */
package de.jaldavo.cloud.services.availability.data.responses;

import de.jaldavo.cloud.services.availability.data.enums.EAvailabilityState;

public class DailyStatisticEntry implements Comparable<DailyStatisticEntry>{
	private int hourStart;
	private int minuteStart;
	
	private int hourEnd;
	private int minuteEnd;
	
	private EAvailabilityState state;
	
	private int percentage;
		
	public DailyStatisticEntry(int hourStart, int minuteStart, int hourEnd, int minuteEnd, EAvailabilityState state, int percentage) {
		this.hourStart = hourStart;
		this.minuteStart = minuteStart;
		
		this.hourEnd = hourEnd;
		this.minuteEnd = minuteEnd;
		
		this.state = state;
		this.percentage = percentage;
	}

	
	public int getHourStart() {
		return hourStart;
	}


	public void setHourStart(int hourStart) {
		this.hourStart = hourStart;
	}


	public int getMinuteStart() {
		return minuteStart;
	}


	public void setMinuteStart(int minuteStart) {
		this.minuteStart = minuteStart;
	}


	public int getHourEnd() {
		return hourEnd;
	}


	public void setHourEnd(int hourEnd) {
		this.hourEnd = hourEnd;
	}


	public int getMinuteEnd() {
		return minuteEnd;
	}


	public void setMinuteEnd(int minuteEnd) {
		this.minuteEnd = minuteEnd;
	}


	public EAvailabilityState getState() {
		return state;
	}


	public void setState(EAvailabilityState state) {
		this.state = state;
	}


	public int getPercentage() {
		return percentage;
	}


	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}


	/**
	 * Compares hours first, then minutes when the hours match. For example, 9:30 against 9:45
	 * gives -1 and 10:00 against 9:45 gives 1. End times are ignored, so 9:00-9:30 and 9:00-12:00
	 * compare as 0.
	 */
	@Override
	public int compareTo(DailyStatisticEntry o) {
		if(this.hourStart == o.hourStart) {
			if(this.minuteStart > o.minuteStart) {
				return 1;
			}else if(this.minuteStart < o.minuteStart) {
				return -1;
			}else {
				return 0;
			}
		}else {
			if(this.hourStart > o.hourStart) {
				return 1;
			}else if(this.hourStart < o.hourStart) {
				return -1;
			}else {
				return 0;
			}
		}
	}
	
	/**
	 * True only when this slice ends exactly where o starts. For example, 8:00-9:00 endsWith
	 * 9:00-10:00.
	 */
	public boolean endsWith(DailyStatisticEntry o) {	
		return this.hourEnd == o.hourStart && this.minuteEnd == o.minuteStart;
	}
	
	/**
	 * When this start hour equals o's end hour, the minutes decide: 10:15 after an end of 10:00 is
	 * true. Otherwise containment in either direction gives false. After that only hours are
	 * compared, so a start of 11:00 against an end of 10:30 is true because 11 > 10.
	 */
	public boolean isAfter(DailyStatisticEntry o) {
		if(this.hourStart == o.hourEnd) {
			return this.minuteStart > o.minuteEnd;
		}
		if(this.isIn(o) || o.isIn(this)) return false;
		return this.hourStart > o.hourEnd;
	}
	
	/**
	 * Mirrors isAfter: this end is checked against o's start, with containment ruled out before
	 * the hour-only comparison.
	 */
	public boolean isBefore(DailyStatisticEntry o) {
		if(this.hourEnd == o.hourStart) {
			return this.minuteEnd < o.minuteStart;
		}
		if(this.isIn(o) || o.isIn(this)) return false;
		return this.hourEnd < o.hourStart;
	}
	
	/**
	 * True when this slice lies inside o, inclusive at both ends. For example, 9:15-9:45 inside
	 * 9:00-10:00 checks 540 <= 555 and 600 >= 585.
	 */
	public boolean isIn(DailyStatisticEntry o) {
		return o.getHourStart() * 60 + o.getMinuteStart() <= this.hourStart * 60 + this.minuteStart &&
				o.getHourEnd() * 60 + o.getMinuteEnd() >= this.hourEnd * 60 + this.minuteEnd;
	}
	
	@Override
	public String toString() {
		// Minutes are not zero-padded, so five past nine prints as 9:5.
		return "DailyStatisticEntry [" + hourStart + ":" + minuteStart + " - " + hourEnd + ":" + minuteEnd + "]";
	}
}
