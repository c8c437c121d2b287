package ctd.util.context;

import org.json.JSONObject;

/**
 * 包装JSONObject，提供上下文功能
 */
public class JSONContext extends Context {
	
	private JSONObject json;
	
	/**
	 * 构建上下文
	 * @param json
	 */
	public JSONContext(JSONObject json) {
		this.json = json;
	}

	@Override
	public Object get(String name, JSONObject arg) {
		// opt returns null for a missing key; the name is used whole, without splitting on dots.
		// Values put on this context (such as "$keyName") are read when the JSON lacks the name.
		return json.has(name) ? json.opt(name) : values.get(name);
	}

	@Override
	public String value(String name, JSONObject arg) {
		// optString returns "" for a missing key.
		return json.optString(name);
	}

}
