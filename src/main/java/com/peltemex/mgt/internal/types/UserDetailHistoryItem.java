package com.peltemex.mgt.internal.types;

/**
 * One row of a user's history grid: a day header (mode 0, items null) or a row of up to three
 * check-ins of that day (mode 1).
 */
public class UserDetailHistoryItem implements MaopaoType {
	public int mode;
	/** The day, yyyy-MM-dd. */
	public String time;
	public Group<Checkin> items = new Group<Checkin>();

	public Group<Checkin> getItems() {
		return items;
	}
}
