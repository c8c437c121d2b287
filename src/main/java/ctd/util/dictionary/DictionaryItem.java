/*
 * Holds one dictionary entry: a key, its display text and a map of extra properties, which json()
 * writes out together with key and text as one flat JSON object.
 */
package ctd.util.dictionary;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字典内容
 */
public class DictionaryItem {

	String key; // 键
	String text; // 文本内容
	HashMap<String, Object> props; // 属性扩展

	public DictionaryItem(String key, String text) {
		this.key = key;
		this.text = text;
		this.props = new HashMap<String, Object>();
	}

	/**
	 * 获得item的键
	 * 
	 * @return
	 */
	public String getKey() {
		return key;
	}

	/**
	 * 获得item的内容
	 * 
	 * @return
	 */
	public String getText() {
		return text;
	}

	/**
	 * 获得扩展属性
	 * 
	 * @param propName
	 * @return
	 */
	public Object getProperty(String propName) {
		// A missing property yields an empty string rather than null.
		if (props.containsKey(propName)) {
			return props.get(propName);
		}
		return "";
	}

	/**
	 * 设置属性值
	 * 
	 * @param propName
	 * @param propValue
	 */
	public void setProperty(String propName, Object propValue) {
		props.put(propName, propValue);
	}

	/**
	 * 转换为JSON
	 * 
	 * @return
	 */
	public JSONObject json() {
		JSONObject json = new JSONObject();
		try {
			json.put("key", key);
			json.put("text", text);
			// Properties are written after key and text, so a property named key or text replaces
			// them in the JSON.
			for (Iterator it = props.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				Object value = props.get(name);
				json.put(name, value);
			}
			// If put throws JSONException, for example on a non-finite number, the partly filled
			// object is still returned.
			return json;
		} catch (JSONException e) {

		}
		return json;
	}

	/**
	 * 转换为字符串 key=text
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		return key + "=" + text;
	}

}
