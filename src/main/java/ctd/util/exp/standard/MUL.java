/*
 * Multiplies the nested numeric operands 1..n left to right as doubles and returns the product
 * through String.valueOf.
 */
package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;
import ctd.util.exp.Expression;

import org.json.JSONArray;
import org.json.JSONException;

public class MUL extends Expression{
	public MUL(){
		this.symbol = "*";
	}
	
	public String run(JSONArray jsonExp, Context ctx){
		try{
			JSONArray ja1 = jsonExp.getJSONArray(1);
			double d1 = Double.parseDouble(ExpRunner.run(ja1, ctx));
			for(int i=2; i<jsonExp.length();i++){
				JSONArray ja2 = jsonExp.getJSONArray(i);
				double d2 = Double.parseDouble(ExpRunner.run(ja2, ctx));
				// Operands evaluating to 2, 3 and 0.5 give "3.0".
				d1 = d1 * d2;
			}
			return String.valueOf(d1);
		}catch (JSONException e){
			logger.error("run JSONException:"+e.getMessage());
	    }
	    // A JSONException here returns null rather than a partial product, so callers receive null
	    // instead of a number.
	    return null;
    }
}
