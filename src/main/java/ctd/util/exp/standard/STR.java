package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.Expression;

import org.json.JSONArray;
import org.json.JSONException;

public class STR extends Expression{

	@Override
	public String run(JSONArray jsonExp,Context ctx) {
		try {
			// Index 1 holds the literal text, which is returned as is without being evaluated.
			return jsonExp.getString(1);
		} catch (JSONException e) {
			logger.fatal("run JSONException:" + e.getMessage());
			return null;
		}
	}
	
	@Override
	public String toString(JSONArray jsonExp,Context ctx) {
		// Wraps the result in single quotes, each quote inside doubled; if run fails, the quoted
		// text is 'null'.
		return "'" + String.valueOf(run(jsonExp,ctx)).replace("'", "''") +"'";
	}	
}
