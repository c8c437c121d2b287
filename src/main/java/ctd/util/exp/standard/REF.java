/*
 * Resolves a named value from the context, with an optional argument object, and renders names for
 * query text. A leading "%" marks a value reference: run strips the "%" before lookup, and
 * toString replaces the name with its resolved value.
 */
package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.Expression;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class REF extends Expression {
	public String run(JSONArray jsonExp, Context ctx) {
		try {
			String name = jsonExp.getString(1);
			boolean valueRef = false;
			if (name.startsWith("%")) {
				name = name.substring(1);
				valueRef = true;
			}
			JSONObject arg = null;
			int size = jsonExp.length();
			// The argument object comes from item 3 when there are four items, or from item 2 when
			// there are three and the name has no "%". A "%" name with three items passes null,
			// which leaves item 2 free for the trailing flag that toString reads.
			if (size > 2) {
				if (size == 4)
					arg = jsonExp.getJSONObject(3);
				if (size == 3 && valueRef == false)
					arg = jsonExp.getJSONObject(2);
			}
			return ctx.value(name, arg);
		} catch (JSONException e) {
			logger.fatal("run JSONException:" + e.getMessage());
			return null;
		}
	}

	public String toString(JSONArray jsonExp, Context ctx) {
		try {
			String name = jsonExp.getString(1);
			if (name.startsWith("%")) {
				name = run(jsonExp, ctx);
				int size = jsonExp.length();
				// The resolved value is single-quoted with inner quotes doubled, so it's becomes
				// 'it''s', unless the last item is "d". A null value renders as 'null', and names
				// without "%" are returned unchanged.
				if (size <= 2 || (jsonExp.getString(size - 1).equals("d") == false))
					name = "'" + String.valueOf(name).replace("'", "''") + "'";
			}
			return name;
		} catch (JSONException e) {
			logger.fatal("toString JSONException:" + e.getMessage());
			return "";
		}
	}
}
