/*
 * Base for one named operator: run gives null unless a subclass overrides it, and toString renders
 * the operand arrays from index 1 on, joined by the subclass's symbol. For example, with symbol
 * "and", ['and',A,B] renders as "textA and textB". A JSON error gives "".
 */
package ctd.util.exp;

import ctd.util.context.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 表达式术语实现基类
 */
public class Expression {
	protected static Log logger = LogFactory.getLog(Expression.class);
	
	protected String symbol = "";
	
	/**
	 * 运行该术语,返回运行结果
	 */
	public String run(JSONArray jsonExp, Context ctx) {
		return null;
	}
	/**
	 * 获取该术语的字符串描述串
	 */
	public String toString(JSONArray jsonExp, Context ctx){

		try {
			JSONArray ja = jsonExp.getJSONArray(1);
			String s = ExpRunner.toString(ja, ctx);
			StringBuffer sb = new StringBuffer(s);
			for(int i=2;i<jsonExp.length();i++){
				ja =jsonExp.getJSONArray(i);
				s = ExpRunner.toString(ja, ctx);
				sb.append( " "+this.symbol+ " "+s);
			}
			return sb.toString();
		} catch (JSONException e) {
			logger.error("toString JSONException:" + e.getMessage());
		}
		return "";
	}
	
}
