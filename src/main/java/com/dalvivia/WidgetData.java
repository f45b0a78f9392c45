/*
 * A plain holder for one widget's start date, cycle length and three display flags. Its accessors
 * store values unchecked, so any range rule is kept by whoever fills it.
 */
package com.dalvivia;

/**
 * The settings of one widget, as stored under keys suffixed with its id. The month is 0-based, as
 * in Calendar.
 */
public class WidgetData {
	private int mStartYear;
	private int mStartMonth;
	private int mStartDay;
	/**
	 * Days per cycle. The tests drive the configure screen between 24 and 35 and expect 28 by
	 * default, but any int is accepted here.
	 */
	private int mCycleLen;
	private boolean mFertile;
	private boolean mShowInstructions;
	private boolean mUseDark;

	public int getStartYear() {
		return mStartYear;
	}

	public void setStartYear(int startYear) {
		mStartYear = startYear;
	}

	public int getStartMonth() {
		return mStartMonth;
	}

	public void setStartMonth(int startMonth) {
		mStartMonth = startMonth;
	}

	public int getStartDay() {
		return mStartDay;
	}

	public void setStartDay(int startDay) {
		mStartDay = startDay;
	}

	public int getCycleLen() {
		return mCycleLen;
	}

	public void setCycleLen(int cycleLen) {
		mCycleLen = cycleLen;
	}

	public boolean isFertile() {
		return mFertile;
	}

	public void setFertile(boolean fertile) {
		mFertile = fertile;
	}

	public boolean isShowInstructions() {
		return mShowInstructions;
	}

	public void setShowInstructions(boolean showInstructions) {
		mShowInstructions = showInstructions;
	}

	public boolean isUseDark() {
		return mUseDark;
	}

	public void setUseDark(boolean useDark) {
		mUseDark = useDark;
	}
}
