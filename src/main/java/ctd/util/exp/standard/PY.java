/*
 * Evaluates the nested expression at item 1 and returns what PyConverter.getFirstLetter gives for
 * its result. toString renders "toPinyin(<operand>)" using the operand's own rendering.
 */
package ctd.util.exp.standard;

import ctd.util.PyConverter;
import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;
import ctd.util.exp.Expression;

import org.json.JSONArray;
import org.json.JSONException;

public class PY extends Expression {
	public PY() {
		this.symbol = "toPinyin";
	}

	public String run(JSONArray jsonExp, Context ctx) {
		try {
			JSONArray ja = jsonExp.getJSONArray(1);
			String s = ExpRunner.run(ja, ctx);
			return PyConverter.getFirstLetter(s);
		} catch (JSONException e) {
			// A malformed item 1 makes run return "".
			logger.fatal("run JSONException:" + e.getMessage());
			return "";
		}
	}

	public String toString(JSONArray jsonExp, Context ctx) {
		try {
			JSONArray ja = jsonExp.getJSONArray(1);
			String s = ExpRunner.toString(ja, ctx);
			return symbol + "(" + s + ")";
		} catch (JSONException e) {
			// A malformed item 1 makes toString return "toPinyin()".
			logger.fatal("run JSONException:" + e.getMessage());
			return symbol + "()";
		}
	}
}
