package ctd.util.context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * 提供简单日期时间获取能力的上下文类，特征: 子上下文
 *    date,datetime,dateOfPreDay,dateOfNextDay,dateOfPreMonth,dateOfNextMonth,year,month
 */
public class DateContext extends Context {

	/**
	 * Static, so setDateFormat and setDatetimeFormat change the format for every DateContext.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static SimpleDateFormat datetimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	
	/**
	 * 设置日期格式
	 * @param s
	 */
	public void setDateFormat(String s) {
		dateFormat = new SimpleDateFormat(s);
	}
	
	/**
	 * 设置时间格式
	 * @param s
	 */
	public void setDatetimeFormat(String s) {
		datetimeFormat = new SimpleDateFormat(s);
	}
	
	@Override
	public Object get(String name, JSONObject arg) {
		// A new calendar on each call, so every name is relative to the current time; a null name
		// throws NullPointerException.
		GregorianCalendar cdr = new GregorianCalendar();
		// A SimpleDateFormat is not safe for threads, so each call formats with its own copies.
		SimpleDateFormat dateFormat = (SimpleDateFormat) DateContext.dateFormat.clone();
		SimpleDateFormat datetimeFormat = (SimpleDateFormat) DateContext.datetimeFormat.clone();
		
		if (name.equals("date")) {
			return dateFormat.format(cdr.getTime());
		}
		
		if (name.equals("datetime")) {
			return datetimeFormat.format(cdr.getTime());
		}
		
		if (name.equals("dateOfPreDay")) {
			cdr.add(Calendar.DAY_OF_MONTH, -1);
			return dateFormat.format(cdr.getTime());
		}
		
		if (name.equals("dateOfPreMonth")) {
			// Calendar.add clamps the day: 31 March minus one month gives the last day of
			// February.
			cdr.add(Calendar.MONTH, -1);
			return dateFormat.format(cdr.getTime());
		}
		
		if (name.equals("dateOfPreYear")) {
			cdr.add(Calendar.YEAR, -1);
			return dateFormat.format(cdr.getTime());
		}

		if (name.equals("dateOfNextDay")) {
			cdr.add(Calendar.DAY_OF_MONTH, 1);
			return dateFormat.format(cdr.getTime());
		}
		
		if (name.equals("dateOfNextMonth")) {
			cdr.add(Calendar.MONTH, 1);
			return dateFormat.format(cdr.getTime());
		}
		
		if (name.equals("dateOfNextYear")) {
			cdr.add(Calendar.YEAR, 1);
			return dateFormat.format(cdr.getTime());
		}
		
		
		if (name.equals("year")) {
			return String.valueOf(cdr.get(Calendar.YEAR));
		}
		
		if (name.equals("preYear")) {
			cdr.add(Calendar.YEAR, -1);
			return String.valueOf(cdr.get(Calendar.YEAR));
		}
		
		if (name.equals("nextYear")) {
			cdr.add(Calendar.YEAR, 1);
			return String.valueOf(cdr.get(Calendar.YEAR));
		}
		
		if (name.equals("month")) {
			// Calendar.MONTH is zero-based, so one is added: January gives "1" and December "12".
			// For preMonth, January gives "12", from the previous year.
			return String.valueOf(cdr.get(Calendar.MONTH) + 1);
		}
		
		if (name.equals("preMonth")) {
			cdr.add(Calendar.MONTH, -1);
			return String.valueOf(cdr.get(Calendar.MONTH) + 1);
		}
		
		if (name.equals("nextMonth")) {
			cdr.add(Calendar.MONTH, 1);
			return String.valueOf(cdr.get(Calendar.MONTH) + 1);
		}

		// Unknown names give "" rather than null; dotted names and the base class values are never
		// consulted.
		return "";
	}
	

}
