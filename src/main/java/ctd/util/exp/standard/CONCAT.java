/*
 * Joins the string results of the nested expressions at items 1..n into one string, in order;
 * toString wraps the base rendering in parentheses.
 */
package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;
import ctd.util.exp.Expression;

import org.json.JSONArray;
import org.json.JSONException;

public class CONCAT extends Expression {
	public CONCAT() {
		this.symbol = "+";
	}

	public String run(JSONArray jsonExp, Context ctx) {
		StringBuffer buffer = new StringBuffer();
		try {
			// An operand whose result is null appends the text "null". On a JSONException the text
			// built so far is returned.
			for (int i = 1; i < jsonExp.length(); i++) {
				JSONArray ja = jsonExp.getJSONArray(i);
				String s = ExpRunner.run(ja, ctx);
				buffer.append(s);
			}
		} catch (JSONException e) {
			logger.fatal("run JSONException:" + e.getMessage());
		}
		return buffer.toString();
	}

	public String toString(JSONArray jsonExp, Context ctx) {
		return "(" + super.toString(jsonExp, ctx) + ")";
	}
}
