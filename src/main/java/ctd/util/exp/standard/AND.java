/*
 * Evaluates logical AND over array items 1..n; each item is a nested expression run through
 * ExpRunner and read as a boolean. The result is "true" or "false".
 */
package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;
import ctd.util.exp.Expression;

import org.json.JSONArray;
import org.json.JSONException;

public class AND extends Expression{ 

	public AND(){
		this.symbol = "and";
	}
	
	public String run(JSONArray jsonExp, Context ctx){
		Boolean result = true;
		try {
			// Stops at the first false operand, so later operands are not evaluated; with no
			// operands the result stays "true". Any text other than "true" (ignoring case) counts
			// as false.
			for(int i=1; i<jsonExp.length();i++){
				JSONArray ja = jsonExp.getJSONArray(i);
				Boolean b = Boolean.parseBoolean(ExpRunner.run(ja, ctx));
				if(!b){
					result = b;
					break;
				}
			}
		} catch (JSONException e) {
			// A non-array operand is logged and the result reached so far is returned.
			logger.fatal("run JSONException:"+e.getMessage());
		}
		return String.valueOf(result);
	}
	
	public String toString(JSONArray jsonExp, Context ctx) {
		return "(" + super.toString(jsonExp, ctx) + ")";
	}
}
