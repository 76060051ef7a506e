package net.elvolin.server.worldgen.defaults;

import net.elvolin.world.environment.calendar.BaseCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fixed-length calendar over a time counted in seconds from 0 (the first second of year 0, which
 * is the first day of spring). Every unit has a whole number of the next smaller one, 60 s, 60 min,
 * 24 h, 7-day weeks, 4-week months, 3-month seasons and 4 seasons by default; the definition
 * object may override each count and the month and season names. All fields but the year are
 * zero-based. The moon runs one cycle per month, and daylight grows from half the day at the
 * spring equinox to five eighths at the summer solstice.
 */
public class DefaultCalendar extends BaseCalendar {
	private static final String[] DEFAULT_MONTH_NAMES = {
		"January", "February", "March", "April", "May", "June",
		"July", "August", "September", "October", "November", "December"
	};
	
	private static final String[] DEFAULT_SHORT_MONTH_NAMES = {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
	};
	
	private static final String[] DEFAULT_SEASON_NAMES = { "Spring", "Summer", "Autumn", "Winter" };
	
	private static final String[] LUNAR_PHASE_NAMES = {
		"New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous",
		"Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent"
	};
	
	/** Season indexes of the four solar events; the year starts at the spring equinox. */
	private static final int SPRING = 0;
	private static final int SUMMER = 1;
	private static final int FALL   = 2;
	private static final int WINTER = 3;
	
	private int secondsInMinute;
	private int minutesInHour;
	private int hoursInDay;
	private int daysInWeek;
	private int weeksInMonth;
	private int monthsInSeason;
	private int seasonsInYear;
	
	private String[] monthNames;
	private String[] shortMonthNames;
	private String[] seasonNames;
	
	/**
	 * The definition may be null, and any key it lacks keeps its default.
	 */
	public DefaultCalendar(JSONObject definition, long time) {
		super(time);
		
		if(definition == null) {
			definition = new JSONObject();
		}
		
		// Every count must be positive, because the getters divide and take remainders by these
		// counts and by their products.
		secondsInMinute = definition.optInt("secondsInMinute", 60);
		minutesInHour   = definition.optInt("minutesInHour", 60);
		hoursInDay      = definition.optInt("hoursInDay", 24);
		daysInWeek      = definition.optInt("daysInWeek", 7);
		weeksInMonth    = definition.optInt("weeksInMonth", 4);
		monthsInSeason  = definition.optInt("monthsInSeason", 3);
		seasonsInYear   = definition.optInt("seasonsInYear", 4);
		
		// A supplied array replaces the defaults whole. If it has fewer entries than months or
		// seasons, name() fills the gaps with numbers.
		monthNames      = names(definition.optJSONArray("monthNames"), DEFAULT_MONTH_NAMES);
		shortMonthNames = names(definition.optJSONArray("shortMonthNames"), DEFAULT_SHORT_MONTH_NAMES);
		seasonNames     = names(definition.optJSONArray("seasonNames"), DEFAULT_SEASON_NAMES);
	}
	
	private static String[] names(JSONArray array, String[] defaults) {
		if(array == null) {
			return defaults;
		}
		
		String[] names = new String[array.length()];
		
		for(int i = 0; i < names.length; i++) {
			names[i] = array.getString(i);
		}
		
		return names;
	}
	
	/** A name by index, or the one-based index when the list is too short. */
	private static String name(String[] names, int index) {
		return index < names.length ? names[index] : String.valueOf(index + 1);
	}
	
	private long secondsPerHour() {
		// Widened to long before multiplying, so large custom counts cannot overflow int. By
		// default a month is 2,419,200 s and a year 29,030,400 s.
		return (long)secondsInMinute * minutesInHour;
	}
	
	private long secondsPerDay() {
		return secondsPerHour() * hoursInDay;
	}
	
	private long secondsPerWeek() {
		return secondsPerDay() * daysInWeek;
	}
	
	private long secondsPerMonth() {
		return secondsPerWeek() * weeksInMonth;
	}
	
	private long secondsPerSeason() {
		return secondsPerMonth() * monthsInSeason;
	}
	
	private long secondsPerYear() {
		return secondsPerSeason() * seasonsInYear;
	}
	
	/** Moves the time so that a field measured in the given unit changes from current to value. */
	private void shift(int current, int value, long unit) {
		// The difference is an int, but the product is long. E.g. setHours(5) at hour 3 adds 2 ×
		// 3,600 s and leaves the smaller fields unchanged. A value past the range carries into
		// larger units, so setMonth(12) with 12 months gives month 0 of the next year.
		setTime(getTime() + (value - current) * unit);
	}
	
	/** Fraction of the year since the spring equinox. */
	private double getYearProgress() {
		// With default counts, summer starts at 0.25, autumn at 0.5 and winter at 0.75.
		return (getTime() % secondsPerYear()) / (double)secondsPerYear();
	}
	
	/** Fraction of the day between sunrise and sunset. */
	private double getDaylight() {
		// Ranges over 0.375 to 0.625 of the day: 0.5 at both equinoxes, 0.625 at the summer
		// solstice (sine 1) and 0.375 at the winter one.
		return 0.5d + 0.125d * Math.sin(2.0d * Math.PI * getYearProgress());
	}
	
	private long getStartOfDay() {
		return getTime() - getTime() % secondsPerDay();
	}
	
	private boolean isFirstDayOfSeason(int season) {
		// True only on date 0 of the season's first month.
		return getSeason() == season && getMonth() % monthsInSeason == 0 && getDate() == 0;
	}

	@Override
	public int getSecondsInMinute() {
		return secondsInMinute;
	}

	@Override
	public int getMinutesInHour() {
		return minutesInHour;
	}

	@Override
	public int getHoursInDay() {
		return hoursInDay;
	}

	@Override
	public int getDaysInWeek() {
		return daysInWeek;
	}

	@Override
	public int getWeeksInMonth() {
		return weeksInMonth;
	}

	@Override
	public int getMonthsInSeason() {
		return monthsInSeason;
	}

	@Override
	public int getSeasonsInYear() {
		return seasonsInYear;
	}

	/*
	 * The maximum allowable values are exclusive bounds (the number of values a field can take),
	 * so they can be handed straight to Random.nextInt.
	 */
	
	@Override
	public int getMaximumAllowableSecond() {
		return secondsInMinute;
	}

	@Override
	public int getMaximumAllowableMinute() {
		return minutesInHour;
	}

	@Override
	public int getMaximumAllowableHour() {
		return hoursInDay;
	}

	@Override
	public int getMaximumAllowableDay() {
		return daysInWeek;
	}

	@Override
	public int getMaximumAllowableDate() {
		return daysInWeek * weeksInMonth;
	}

	@Override
	public int getMaximumAllowableWeek() {
		return weeksInMonth;
	}

	@Override
	public int getMaximumAllowableMonth() {
		return monthsInSeason * seasonsInYear;
	}

	@Override
	public int getMaximumAllowableSeason() {
		return seasonsInYear;
	}

	@Override
	public int getSeconds() {
		// Times are taken as non-negative, since Java's % keeps the sign of a negative time and
		// would give negative fields.
		return (int)(getTime() % secondsInMinute);
	}

	@Override
	public void setSeconds(int seconds) {
		shift(getSeconds(), seconds, 1l);
	}

	@Override
	public int getMinutes() {
		return (int)(getTime() / secondsInMinute % minutesInHour);
	}

	@Override
	public void setMinutes(int minutes) {
		shift(getMinutes(), minutes, secondsInMinute);
	}

	@Override
	public int getHours() {
		return (int)(getTime() / secondsPerHour() % hoursInDay);
	}

	@Override
	public void setHours(int hours) {
		shift(getHours(), hours, secondsPerHour());
	}

	/** Day of the week. */
	@Override
	public int getDay() {
		return (int)(getTime() / secondsPerDay() % daysInWeek);
	}

	@Override
	public void setDay(int day) {
		shift(getDay(), day, secondsPerDay());
	}

	/** Day of the month. */
	@Override
	public int getDate() {
		// With 7-day weeks and 4 weeks a month, this runs from 0 to 27.
		return (int)(getTime() / secondsPerDay() % getMaximumAllowableDate());
	}

	@Override
	public void setDate(int date) {
		shift(getDate(), date, secondsPerDay());
	}

	/** Week of the month. */
	@Override
	public int getWeek() {
		return getDate() / daysInWeek;
	}

	@Override
	public void setWeek(int week) {
		// Moves by whole weeks, keeping the day of the week and the time of day.
		shift(getWeek(), week, secondsPerWeek());
	}

	@Override
	public String getMonthName() {
		return name(monthNames, getMonth());
	}

	@Override
	public String getShortMonthName() {
		return name(shortMonthNames, getMonth());
	}

	@Override
	public int getMonth() {
		return (int)(getTime() / secondsPerMonth() % getMaximumAllowableMonth());
	}

	@Override
	public void setMonth(int month) {
		shift(getMonth(), month, secondsPerMonth());
	}

	@Override
	public int getYear() {
		return (int)(getTime() / secondsPerYear());
	}

	@Override
	public void setYear(int year) {
		shift(getYear(), year, secondsPerYear());
	}

	/**
	 * Fraction of the lunar cycle, 0 at new moon and 0.5 at full moon.
	 */
	@Override
	public double getLunarPhase() {
		return (getTime() % secondsPerMonth()) / (double)secondsPerMonth();
	}

	@Override
	public String getLunarPhaseName() {
		// Adding 0.5 rounds to the nearest of the eight phases, and the modulo sends the last
		// sixteenth back to New Moon: 0.95 × 8 + 0.5 = 8.1, floored to 8, which wraps to 0.
		return LUNAR_PHASE_NAMES[(int)Math.floor(getLunarPhase() * LUNAR_PHASE_NAMES.length + 0.5d) % LUNAR_PHASE_NAMES.length];
	}

	/** Time of today's sunrise, on the same scale as getTime. */
	@Override
	public long getSunrise() {
		// Sunrise and sunset lie symmetrically around midday. With 86,400-second days, an equinox
		// gives sunrise at 21,600 (6:00) and sunset at 64,800 (18:00); the summer solstice gives
		// 16,200 (4:30) and 70,200 (19:30).
		return getStartOfDay() + Math.round((0.5d - getDaylight() / 2.0d) * secondsPerDay());
	}

	/** Time of today's sunset, on the same scale as getTime. */
	@Override
	public long getSunset() {
		return getStartOfDay() + Math.round((0.5d + getDaylight() / 2.0d) * secondsPerDay());
	}

	/**
	 * Fraction of today's daylight that has passed: 0 at sunrise, 1 at sunset, below 0 before
	 * sunrise and above 1 after sunset.
	 */
	@Override
	public double getSolarPosition() {
		return (getTime() - getSunrise()) / (double)(getSunset() - getSunrise());
	}

	@Override
	public boolean isTodaySummerSolstice() {
		return isFirstDayOfSeason(SUMMER);
	}

	@Override
	public boolean isTodayWinterSolstice() {
		return isFirstDayOfSeason(WINTER);
	}

	@Override
	public boolean isTodaySpringEquinox() {
		return isFirstDayOfSeason(SPRING);
	}

	@Override
	public boolean isTodayFallEquinox() {
		return isFirstDayOfSeason(FALL);
	}

	@Override
	public boolean isDaytime() {
		// Half-open: the sunset second itself counts as night.
		return getTime() >= getSunrise() && getTime() < getSunset();
	}

	/** Seconds since midnight. */
	@Override
	public long getTimeOfDay() {
		return getTime() % secondsPerDay();
	}

	@Override
	public double getTimeOfDayAsPercent() {
		return getTimeOfDay() / (double)secondsPerDay();
	}

	/** "Early", "Mid" or "Late" by thirds of the season, then the season name. */
	@Override
	public String getSeasonDetailName() {
		double progress = getSeasonProgress();
		
		// E.g. 30% through summer gives "Early Summer" and 70% gives "Late Summer".
		return (progress < 1.0d / 3.0d ? "Early " : progress < 2.0d / 3.0d ? "Mid " : "Late ") + getSeasonName();
	}

	@Override
	public String getSeasonName() {
		return name(seasonNames, getSeason());
	}

	@Override
	public int getSeason() {
		return getMonth() / monthsInSeason;
	}

	/** Fraction of the current season that has passed. */
	@Override
	public double getSeasonProgress() {
		return (getTime() % secondsPerSeason()) / (double)secondsPerSeason();
	}
}
