package ctd.util.context;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 上下文基类，管理通用变量值
 * 当名称中含有 . 时，例如 a.b.c，以第一段 a 作为子context名，
 * 并在该子context中以 b.c 为key继续查找；子context不存在时，以 b.c 在本context的变量中查找。
 * 取不到，返回null
 */

public class Context {

	/**
	 * Keys under which the Dispatcher puts the web session and the Spring context.
	 */
	public static final String WEB_SESSION = "_webSession";
	public static final String APP_CONTEXT = "_applicationContext";

	protected HashMap<String, Object> values = new HashMap<String, Object>(); // 值管理
	protected HashMap<String, Context> ctxs = new HashMap<String, Context>(); // 子context

	/**
	 * 构建上下文
	 * @param name
	 * @param ctx
	 */
	public Context(String name, Context ctx) {
		// topCtxName and topCtx are static, so this ctx becomes the shared top context for every
		// instance built afterwards.
		topCtxName = name;
		topCtx = ctx;
		ctxs.put(topCtxName, topCtx);
	}
	
	/**
	 * Each plain Context registers the most recently built top context as a sub-context under
	 * topCtxName, if one exists.
	 */
	public Context() {
		if (topCtx != null)
			ctxs.put(topCtxName, topCtx);
	}
	
	/**
	 * 设置键值对
	 * @param values
	 */
	public void setCtxValues(HashMap<String, Object> values) {
		this.values.putAll(values);
	}
	
	/**
	 * 添加子上下文
	 * @param ctxs
	 */
	public void setSubCtxs(HashMap<String, Context> ctxs) {
		this.ctxs.putAll(ctxs);
	}
	
	/**
	 * 添加子上下文
	 * @param name
	 * @param ctx
	 */
	public void putCtx(String name, Context ctx) {
		ctxs.put(name, ctx);
	}

	/**
	 * 设置变量值
	 * @param name
	 * @param value
	 */
	public void put(String name, Object value) {
		int p = name.indexOf(".");

		// Only p > 0 splits, so a name with a leading dot such as ".x" is stored as a plain key.
		if (p > 0) {

			String pkName = name.substring(0, p);
			name = name.substring(p + 1);
			// If no sub-context has the prefix, the value is not stored anywhere.
			if (ctxs.containsKey(pkName)) {
				ctxs.get(pkName).put(name, value);
			}
		} else {
			values.put(name, value);
		}

	}

	/**
	 * 取变量值，并将所有的值转换为String。
	 * 
	 * @param name
	 * @return
	 */
	public String value(String name) {
		// A missing name yields the string "null", not an empty string.
		return String.valueOf(get(name, null));
	}
	
	/**
	 * 带参数取变量值
	 * @param name
	 * @param arg
	 * @return
	 */
	public String value(String name, JSONObject arg) {
		return String.valueOf(get(name, arg));
	}

	/**
	 * 取变量值
	 * @param name
	 * @return
	 */
	public Object get(String name) {
		return get(name, null);
	}

	/**
	 * 带参数取变量值
	 * @param name
	 * @param arg
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Object get(String name, JSONObject arg) {
		if (name == null)
			return null;

		int p = name.indexOf(".");

		if (p > 0) {
			String pkName = name.substring(0, p);
			name = name.substring(p + 1);
			if (ctxs.containsKey(pkName)) {
				return ctxs.get(pkName).get(name, arg);
			}
		}

		// Reached when the prefix names no sub-context; the remainder after the first dot is
		// looked up in this context's own values.
		if (values.containsKey(name)) {
			return values.get(name);
		}

		return null;
	}


	public static String topCtxName;
	private static Context topCtx;

}
