/*
 * Tests whether every operand at items 2..n yields the same string as item 1. Values are compared
 * as text, not numbers, so "1" and "1.0" differ and a null result compares as "null".
 */
package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;
import ctd.util.exp.Expression;

import org.json.JSONArray;
import org.json.JSONException;

public class EQ extends Expression{
	public EQ(){
		this.symbol = "=";
	}
	
	public String run(JSONArray jsonExp, Context ctx){
		Boolean result = true;
		try{
			JSONArray ja1 = jsonExp.getJSONArray(1);
			String s1 = String.valueOf(ExpRunner.run(ja1, ctx));
			// Each later operand is compared with the first, and the loop stops at the first
			// mismatch. A single operand gives "true"; a JSONException gives "false".
			for(int i=2; i<jsonExp.length();i++){
				JSONArray ja2 = jsonExp.getJSONArray(i);
				String s2 = String.valueOf(ExpRunner.run(ja2, ctx));
				if (!s1.equals(s2)){
					result = false;
					break;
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
