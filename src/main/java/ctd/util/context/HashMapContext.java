/*
 * Serves a supplied HashMap as a context, looking each name up whole with no dot splitting; a
 * missing key gives null from get and an empty string from value.
 */
package ctd.util.context;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 上下文实现类，特征: 绑定HashMap
 *
 */
public class HashMapContext extends Context {

	private HashMap h;

	public HashMapContext(HashMap h) {
		this.h = h;
	}

	@Override
	public Object get(String name, JSONObject arg) {

		if (!h.containsKey(name))
			return null;

		return h.get(name);
	}

	@Override
	public String value(String name, JSONObject arg) {

		if (!h.containsKey(name))
			return "";

		return String.valueOf(h.get(name));
	}

}
