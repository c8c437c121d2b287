/*
 * Turns the "yyyy-MM-dd HH:mm:ss" literal at array item 1 into epoch milliseconds, returned as a
 * string. toString instead returns the literal wrapped in single quotes.
 */
package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.Expression;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;

public class DATETIME extends Expression {

	public String run(JSONArray jsonExp, Context ctx) {
		long l = 0;
		try {
			// A new formatter is made per call because SimpleDateFormat keeps mutable state. The
			// text is read as local time in the JVM's default time zone.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			l = df.parse(jsonExp.getString(1)).getTime();
			return String.valueOf(l);
		} catch (JSONException e) {
			logger.fatal("run JSONException:" + e.getMessage());
		} catch (ParseException e) {
			// A missing item or unparsable text leaves l at 0, so the result is "0".
			logger.fatal("run JSONException:" + e.getMessage());
		}
		return String.valueOf(l);
	}

	public String toString(JSONArray jsonExp, Context ctx) {
		try {
			return "'" + jsonExp.getString(1) + "'";
		} catch (JSONException e) {
			logger.fatal("run JSONException:" + e.getMessage());
			return "";
		}
	}
}
