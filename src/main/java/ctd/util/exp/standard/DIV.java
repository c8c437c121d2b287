/*
 * Divides item 1 by each of the nested operands at items 2..n in turn, computed as doubles and
 * returned through String.valueOf.
 */
package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;
import ctd.util.exp.Expression;

import org.json.JSONArray;
import org.json.JSONException;

public class DIV extends Expression{
	public DIV(){
		this.symbol = "/";
	}
	public String run(JSONArray jsonExp, Context ctx){
		double d1 = 0;
		try{
			JSONArray ja1 = jsonExp.getJSONArray(1);
			d1 = Double.parseDouble(ExpRunner.run(ja1, ctx));
			for(int i=2; i<jsonExp.length();i++){
				JSONArray ja2 = jsonExp.getJSONArray(i);
				double d2 = Double.parseDouble(ExpRunner.run(ja2, ctx));
				// A zero divisor is skipped rather than applied, so 10, 0, 4 yields 10/4 = "2.5".
				// On a JSONException the quotient so far is returned.
				if (d2!=0)
					d1 = d1 / d2;
			}
		}catch (JSONException e){
			logger.error("run JSONException:"+e.getMessage());
		}
		return String.valueOf(d1);
	}
}
