/*
 * Formats the current time, date and weekday for display, using the device's locale and
 * time-format settings.
 */
package net.jaltatra.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;

import java.util.Calendar;

import net.jaltatra.R;

public class TimeHelper {
	public static CharSequence getCurrTime(Context context) {
		Calendar c = Calendar.getInstance();
		java.text.DateFormat f = android.text.format.DateFormat.getTimeFormat(context);
		String strTime = f.format(c.getTime());
		if (null == strTime) strTime = "";
		CharSequence csTime = null;
		// A two-part time such as "10:30 AM" has its non-numeric part drawn bold and shrunk. A
		// 24-hour time like "22:30" has one part and is returned plain.
		String[] arrTime = strTime.split(" ");
		if (arrTime.length == 2) {
			String pre = "<b><small><small><small>";
			String end = "</small></small></small></b>";
			// Whichever part holds digits stays plain, so the marker is styled whether the locale
			// puts it before or after the clock time.
			if (arrTime[0].matches(".*\\d+.*")) {
				strTime = arrTime[0] + " " + pre + arrTime[1] + end;
			}
			else {
				strTime = pre + arrTime[0] + end + " " + arrTime[1];
			}
			
			csTime = Html.fromHtml(strTime);
		}
		else {
			csTime = strTime;
		}
		
		return csTime;
	}
	
	public static String getCurrDate(Context context) {
		Calendar c = Calendar.getInstance();
		java.text.DateFormat f = android.text.format.DateFormat.getDateFormat(context);
		String strTime = f.format(c.getTime());
		if (null == strTime) strTime = "";
		return strTime;
	}
	
	public static String getCurrDayOfWeek(Resources r) {
		Calendar c = Calendar.getInstance();
		String[] strDay = r.getStringArray(R.array.day_of_week);
		
		int idx = c.get(Calendar.DAY_OF_WEEK);
		
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so Tuesday (3) reads index 2. The array needs
		// seven entries, starting with Sunday.
		return strDay[--idx]; 
	}
}
