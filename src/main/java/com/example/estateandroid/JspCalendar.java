/*
 * Captures the moment of construction and formats that same instant as date, date-time or time
 * text, so repeated calls on one instance always agree.
 */
package com.example.estateandroid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JspCalendar {
	Date dateNow;

	public JspCalendar() {
		dateNow = new Date();
	}

	private String format(String strPattern) {
		return new SimpleDateFormat(strPattern, Locale.CHINA).format(dateNow);
	}

	public String getDate() {
		return format("yyyy-MM-dd");
	}

	public String getDateTime() {
		return format("yyyy-MM-dd HH:mm:ss");
	}

	public String getTime() {
		return format("HH:mm:ss");
	}
}
