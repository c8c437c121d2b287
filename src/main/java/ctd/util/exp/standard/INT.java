/*
 * Returns the integer literal at array item 1 as a string, or "0" when reading it raises a
 * JSONException. toString returns the same text.
 */
package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.Expression;

import org.json.JSONArray;
import org.json.JSONException;

public class INT extends Expression {
	public String run(JSONArray jsonExp, Context ctx) {
		int d = 0;
		try {
			d = jsonExp.getInt(1);
		} catch (JSONException e) {
			logger.fatal("run JSONException:" + e.getMessage());
		}
		return String.valueOf(d);
	}

	public String toString(JSONArray jsonExp, Context ctx) {
		return run(jsonExp, ctx);
	}
}
