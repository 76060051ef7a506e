/*
 * Keeps a single long time value and leaves every calendar unit, field accessor, season, solstice
 * and sun or moon query to subclasses. The base class supplies storage for that time plus three
 * text formatters that read only the abstract getters, so their output depends wholly on the
 * subclass. The formatters add one to the date and, in the short form, to the month, so those
 * getters are expected to count from zero.
 */
package net.elvolin.world.environment.calendar;

public abstract class BaseCalendar
{
	/**
	 * The only state held here; nothing in this class converts it into the calendar fields.
	 */
	private long time;
	
	public BaseCalendar()
	{
		// Both constructors go through the public setTime, so a subclass override of it runs
		// before that subclass's own fields are initialized.
		setTime(0l);
	}
	
	public BaseCalendar(long time)
	{
		setTime(time);
	}
	
	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public abstract int getSecondsInMinute();
	
	public abstract int getMinutesInHour();
	
	public abstract int getHoursInDay();
	
	public abstract int getDaysInWeek();
	
	public abstract int getWeeksInMonth();
	
	public abstract int getMonthsInSeason();
	
	public abstract int getSeasonsInYear();
	
	public abstract int getMaximumAllowableSecond();
	
	public abstract int getMaximumAllowableMinute();
	
	public abstract int getMaximumAllowableHour();
	
	public abstract int getMaximumAllowableDay();
	
	public abstract int getMaximumAllowableDate();

	public abstract int getMaximumAllowableWeek();

	public abstract int getMaximumAllowableMonth();

	public abstract int getMaximumAllowableSeason();

	public abstract int getSeconds();
	
	public abstract void setSeconds(int seconds);
	
	public abstract int getMinutes();
	
	public abstract void setMinutes(int minutes);
	
	public abstract int getHours();
	
	public abstract void setHours(int hours);
	
	public abstract int getDay();
	
	public abstract void setDay(int day);
	
	public abstract int getDate();
	
	public abstract void setDate(int date);
	
	public abstract int getWeek();
	
	public abstract void setWeek(int month);
	
	public abstract String getMonthName();
	
	public abstract String getShortMonthName();
	
	public abstract int getMonth();
	
	public abstract void setMonth(int month);
	
	public abstract int getYear();
	
	public abstract void setYear(int year);

	public abstract double getLunarPhase();
	
	public abstract String getLunarPhaseName();
	
	public abstract long getSunrise();
	
	public abstract long getSunset();
	
	public abstract double getSolarPosition();
	
	public abstract boolean isTodaySummerSolstice();
	
	public abstract boolean isTodayWinterSolstice();
	
	public abstract boolean isTodaySpringEquinox();
	
	public abstract boolean isTodayFallEquinox();
	
	public abstract boolean isDaytime();

	public abstract long getTimeOfDay();
	
	public abstract double getTimeOfDayAsPercent();
	
	public abstract String getSeasonDetailName();
	
	public abstract String getSeasonName();
	
	public abstract int getSeason();
	
	public abstract double getSeasonProgress();
	
	public String toString()
	{
		// Hours and minutes are zero-padded but the year is not: date 0, year 12, hours 9, minutes
		// 5 gives "1 <short month name> 12, 09:05".
		return (getDate()+1)+" "+getShortMonthName()+" "+getYear()+", "+String.format("%02d", getHours())+":"+String.format("%02d", getMinutes());
	}
	
	public String toLongString()
	{
		// Same layout as toString, using the full month name instead of the short one.
		return (getDate()+1)+" "+getMonthName()+" "+getYear()+", "+String.format("%02d", getHours())+":"+String.format("%02d", getMinutes());
	}
	
	public String toShortString()
	{
		// Fixed-width numeric form: date 4, month 2, year 37, hours 18, minutes 3 gives
		// "05/03/0037 18:03".
		return String.format("%02d", getDate()+1)+"/"+String.format("%02d", getMonth()+1)+"/"+String.format("%04d", getYear())+" "+String.format("%02d", getHours())+":"+String.format("%02d", getMinutes());
	}
}
