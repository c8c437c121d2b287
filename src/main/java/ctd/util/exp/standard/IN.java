/*
 * Tests whether one evaluated value is in a literal list. Item 1 is a nested expression and item 2
 * is a JSON array of literals. toString renders this as "x in ('a','b')".
 */
package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;
import ctd.util.exp.Expression;

import org.json.JSONArray;
import org.json.JSONException;

public class IN extends Expression {
	public String run(JSONArray jsonExp, Context ctx) {
		boolean b = false;
		try {
			JSONArray ja1 = jsonExp.getJSONArray(1);
			String s1 = String.valueOf(ExpRunner.run(ja1, ctx));
			JSONArray ja2 = jsonExp.getJSONArray(2);
			// toList turns the array into Java values, and indexOf compares them with equals
			// against a String, so only string members can match: ["1","2"] contains "1" but [1,2]
			// does not.
			b = ja2.toList().indexOf(s1) > -1;

		} catch (JSONException e) {
			logger.fatal("run JSONException:" + e.getMessage());
		}
		return String.valueOf(b);
	}

	public String toString(JSONArray jsonExp, Context ctx) {
		try {
			JSONArray ja1 = jsonExp.getJSONArray(1);
			String s1 = ExpRunner.toString(ja1, ctx);
			JSONArray ja2 = jsonExp.getJSONArray(2);
			return s1 + " " + "in" + " "
					+ ja2.toString().replace('"', '\'').replaceAll("\\[", "(").replaceAll("\\]", ")");
		} catch (JSONException e) {
			logger.fatal("run JSONException:" + e.getMessage());
			return "";
		}
	}
}
