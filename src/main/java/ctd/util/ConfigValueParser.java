/*
 * Turns a configuration string into a value by looking at its first character: a context lookup,
 * an evaluated expression, or the string itself.
 */
package ctd.util;

import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 配置值解释器
 */
public class ConfigValueParser {

	/**
	 * 表达式为JSONArray类型 如：[ "{0:{0:1,1:2},1:{0:2,1:1}}", [1,2,4] ],
	 * 因为它是JSON类型，所以其他不能作为参数，默认后面跟的是一个数组
	 * 
	 * @param str
	 * @param ctx
	 */
	public static String parser(String str, Context ctx) {

		// An empty string throws StringIndexOutOfBoundsException here.
		switch (str.charAt(0)) {
		case '#':// 参数值 Context里取值 #variable
			return ctx.value(str.substring(1));
		case '{':// 表达式 去掉外层括号后按JSONArray解析
			JSONArray exp;
			try {
				exp = new JSONArray(str.substring(1, str.length() - 1));
				return ExpRunner.run(exp, ctx);
			} catch (JSONException e) {
				return "";
			}
		default:
			return str;
		}
	}
}
