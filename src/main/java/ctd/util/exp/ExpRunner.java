/*
 * Runs expressions written as JSON arrays whose first element names a registered Expression, held
 * in one static map shared by the whole process. run and toString parse the text, look up the name
 * and hand the whole array to that expression. A JSON error or an unknown name is logged and gives
 * null from run and "" from toString, so names must be registered before any run.
 */
package ctd.util.exp;

import ctd.util.context.Context;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 表达式运行器．　
 */
public class ExpRunner {
	private static Log logger = LogFactory.getLog(ExpRunner.class);

	private static HashMap<String,Expression> flyweight = new HashMap<String,Expression>();
	
	/**
	 * 注册一个术语
	 * @param name iexp的字符串描述符
	 * @param exp 该术语的实现类
	 */
	public static void register(String name,Expression exp){
		// A name that is already registered is replaced.
		flyweight.put(name, exp);
	}
		
	public void setExpressions(HashMap<String,Expression> exps){
		// Although this is an instance method, it swaps the static map, so it affects every
		// caller.
		this.flyweight = exps;
	}
	
	private static Expression getExp(String name){
		if(!flyweight.containsKey(name)){
			logger.fatal("exp not found:"+name);
			return null;
		}
		return flyweight.get(name);
	}	
	
	/**
	 * 运行表达式
	 * 
	 * @param sExp
	 *            JSONArray字符串格式的表达式
	 * @param oCtx
	 *            运行上下文
	 * 
	 */
	public static String run(String sExp, Context oCtx) {
		try {
			return ExpRunner.run(new JSONArray(sExp), oCtx);
		} catch (JSONException e) {
			logger.fatal("run JSONException:"+e.getMessage());
		}
		return null;
	}	
	
	/**
	 * 运行表达式
	 * 
	 * @param jsonExp JSONArray格式参数
	 * @param ctx  上下文参数
	 */
	public static String run(JSONArray jsonExp, Context ctx) {
		try {
			// For ['eq',A,B] the name is "eq"; the expression receives the full array, including
			// the name.
			String name = jsonExp.getString(0);
			Expression exp = getExp(name);
			if(exp==null)
				return null;
			else
				return exp.run(jsonExp, ctx);			
		} catch (JSONException e) {
			logger.fatal("run JSONException:"+e.getMessage());
		}
		return null;
	}
	public static String toString(String sExp, Context ctx) {
		try {
			return ExpRunner.toString(new JSONArray(sExp), ctx);
		} catch (JSONException e) {
			logger.fatal("toString JSONException:"+e.getMessage());
		}
		return "";
	}	

	public static String toString(JSONArray jsonExp, Context ctx) {
		try {
			String name = jsonExp.getString(0);
			Expression exp = getExp(name);
			if(exp==null)
				return "";
			else
				return exp.toString(jsonExp, ctx);			
		} catch (JSONException e) {
			logger.fatal("toString JSONException:"+e.getMessage());
		}
		return "";
	}
	
}
