/*
 * Returns one module's configuration for the context user. The module is found by id and checked
 * against the user's apps grant for its full id. It is then sent as body with an actions array
 * holding only the actions the user is granted. Every path ends by writing a code and message.
 */
package ctd.core.service;

import ctd.accredit.User;
import ctd.accredit.result.AuthorizeResult;
import ctd.core.config.Action;
import ctd.core.config.AppConfigController;
import ctd.core.config.Module;
import ctd.util.context.Context;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页应用程序配置信息装载服务
 * 
 */
public class ModuleConfigLocator implements Service {

	private static Log logger = LogFactory.getLog(ModuleConfigLocator.class);

	public void execute(JSONObject jsonReq, JSONObject jsonRes, Context ctx) {
		User user = (User) ctx.get("user.instance");
		String mId = jsonReq.optString("id", "");
		int code = 200;
		String msg = "";
		if (StringUtils.isEmpty(mId)) {
			logger.error("module id missing");
			code = 401;
			msg ="ModuleIdMissing";
		} else {
			Module m = AppConfigController.findModule(mId);
			if (m == null) {
				code = 404;
				msg ="ModuleNotFound";
			} else {
				mId = m.getId();				
				// A refused module gets 402 AuthorizeFailed and no body; its actions are checked
				// only once the module passes.
				AuthorizeResult r = user.authorize("apps", m.getFullId());
				if (r.getResult() == AuthorizeResult.NO) {
					code = 402;
					msg ="AuthorizeFailed";
				} else {
					try{
						JSONObject body = m.json();
						// body is placed in the response before its actions array is filled.
						// Because org.json keeps the same object references, the actions added
						// below still appear in the response.
						jsonRes.put("body", body);
						JSONArray jsonActions = new JSONArray();
						body.put("actions", jsonActions);
						List<Action> ls = m.getAllActionsList();
						int n = ls.size();
						for (int j = 0; j < n; j++) {
							Action action = ls.get(j);
							r = user.authorize("apps", action.getFullId());
							if (r.getResult() == AuthorizeResult.NO)
								continue;
							jsonActions.put(action.json());
						}	
						code = 200;
						msg ="Success";
					} catch (JSONException e) {				
					}
				}
			}
		}
		
		try{
			jsonRes.put(RES_CODE, code);
			jsonRes.put(RES_MESSAGE, msg);
		}catch(JSONException e){
		}
	}
}
