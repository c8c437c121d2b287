/*
 * Parses a define element's exp child as a JSON array and keeps it, with the errMsg text, in a
 * JSONObject; run hands the array and a Context to ExpRunner.run.
 */
package ctd.accredit.condition;

import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;

import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonExpCondition implements Condition{
	
	Element define;
	JSONObject json;
	String target;
	String type;
	
	public JsonExpCondition( Element define ) {
		this.define = define;
		if ( define == null )
			return;
		Element exp = define.element("exp");
		Element msg = define.element("errMsg");
		this.target = define.attributeValue("for");
		this.type = define.attributeValue("type");
		// target and type are read first, so they stay set even when exp is absent or its text is
		// not a JSON array, cases that leave json null.
		if ( exp == null )
			return;
		try {
			JSONArray jsonArray = new JSONArray(exp.getText());
			json = new JSONObject();
			json.put("exp", jsonArray);
			if (msg!=null){
				json.put("errMsg", msg.getText());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Element getDefine() {
		return define;
	}
	
	public String getMessage(){
		return json.optString("errMsg", "");
	}

	public String run( Context ctx ) {
		return ExpRunner.run(json.optJSONArray("exp"), ctx);
	}

	@Override
	public JSONObject json() {
		return json;
	}
	
	public String target(){
		return target;
	}

	@Override
	public String type() {
		return type;
	}

}
