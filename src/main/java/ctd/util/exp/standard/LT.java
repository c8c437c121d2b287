/*
 * Checks that operands 1..n, parsed as doubles, are strictly increasing, like a < b < c, and
 * returns "true" or "false".
 */
package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;
import ctd.util.exp.Expression;

import org.json.JSONArray;
import org.json.JSONException;

public class LT extends Expression{
	public LT(){
		this.symbol = "<";
	}
	
	public String run(JSONArray jsonExp, Context ctx){
		boolean result = true;
		try{
			JSONArray ja1 = jsonExp.getJSONArray(1);
			double d1 = Double.parseDouble(ExpRunner.run(ja1, ctx));
			for(int i=2; i<jsonExp.length();i++){
				JSONArray ja2 = jsonExp.getJSONArray(i);
				double d2 = Double.parseDouble(ExpRunner.run(ja2, ctx));
				// Each passing pair moves d1 to d2, so neighbours are compared: 1, 2, 2 fails at 2
				// >= 2. A single operand gives "true"; a JSONException gives "false".
				if (d1 >= d2){
					result = false;
					break;
				}else{
					d1 = d2;
				}
			}
		}catch (JSONException e){
			logger.fatal("run JSONException:"+e.getMessage());
			result = false;
		}
		return String.valueOf(result);
	}
	
	public String toString(JSONArray jsonExp, Context ctx) {
		return "(" + super.toString(jsonExp, ctx) + ")";
	}
}
