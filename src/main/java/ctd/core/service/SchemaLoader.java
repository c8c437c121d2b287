/*
 * Sends a schema definition trimmed to the caller's storage grants. filter, which SimpleQuery also
 * uses to choose visible columns, writes an acValue onto the schema and onto each item. When the
 * schema itself is refused, filter removes the items instead.
 */
package ctd.core.service;

import ctd.accredit.User;
import ctd.accredit.condition.Condition;
import ctd.accredit.result.AuthorizeResult;
import ctd.core.schema.Schema;
import ctd.core.schema.SchemaController;
import ctd.util.context.Context;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * schema 定义装载服务, 按用户权限过滤字段
 * 
 */
public class SchemaLoader implements Service {

	public void execute(JSONObject jsonReq, JSONObject jsonRes, Context ctx) throws JSONException {

		int code = 200;
		String msg = "Success";
		// getString throws when id is absent, so such a request ends with an exception rather than
		// a 404.
		String id = jsonReq.getString("id");
		Schema s = SchemaController.getSchema(id);
		if (s != null) {
			jsonRes.put("body", filter(s.json(), ctx));
		} else {
			code = 404;
			msg = "NoSuchSchema";
		}
		jsonRes.put(RES_CODE, code);
		jsonRes.put(RES_MESSAGE, msg);

	}

	/**
	 * Changes the given JSONObject in place and returns it. Each item is checked under storage as
	 * the entry name plus the item id; schema Patient with item name gives Patient.name. A granted
	 * item gets its acValue and, when there are any, its conditions as json; a refused item gets
	 * acValue 0000.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject filter(JSONObject schema, Context ctx) throws JSONException {
		
		
		
		User user = (User) ctx.get("user.instance");
		String entryName = schema.getString("id");
		AuthorizeResult result = user.authorize("storage", entryName);
		if (result.getResult() != AuthorizeResult.NO) {
			schema.put("acValue", result.getAuthorizeValue());
			
			JSONArray items = schema.getJSONArray("items");
			int size = items.length();
			AuthorizeResult r = null;

			for (int i = 0; i < size; i++) {
				JSONObject item = items.getJSONObject(i);					
				String fid = entryName + "." + item.getString("id");
				r = user.authorize("storage", fid);
				if (r.getResult() > AuthorizeResult.NO) {
					item.put("acValue", r.getAuthorizeValue());
					List<Condition> list = r.getAllConditions();
					if (list != null) {
						JSONArray jsonCnds = new JSONArray();
						Iterator<Condition> itr = list.iterator();
						while (itr.hasNext()) {
							Condition cnd = itr.next();
							jsonCnds.put(cnd.json());
						}
						if (jsonCnds.length() > 0)
							item.put("conditions", jsonCnds);
					}
				}
				else
					item.put("acValue", "0000");					
			}
			return schema;
		}
		schema.remove("items");
		return schema;
	}
}
