/*
 * Defines the "like" operator. run ignores its operands and always returns "true", and rendering
 * is inherited from the base class.
 */
package ctd.util.exp.standard;

import ctd.util.context.Context;
import ctd.util.exp.Expression;

import org.json.JSONArray;

public class LIKE extends Expression{
	
	public LIKE(){
		this.symbol = "like";
	}
	
	public String run(JSONArray jsonExp, Context ctx){
		return "true";
		
	}
	
}
