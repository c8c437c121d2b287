/*
 * Answers a request for one application's configuration. It reads the id from the request, looks
 * the application up, and puts into body the copy that Logon.filter trims to the modules and
 * actions the context user may see. Every path then writes a code and message.
 */
package ctd.core.service;

import ctd.accredit.User;
import ctd.core.config.AppConfigController;
import ctd.core.config.Application;
import ctd.util.context.Context;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页应用程序配置信息装载服务
 * 
 */
public class AppConfigLocator implements Service {

	private static Log logger = LogFactory.getLog(AppConfigLocator.class);

	public void execute(JSONObject jsonReq, JSONObject jsonRes, Context ctx) {
		User user = (User) ctx.get("user.instance");
		String id = jsonReq.optString("id", "");
		int code = 200;
		String msg = "";
		if (StringUtils.isEmpty(id)) {
			logger.error("module id missing");			
			code = 401;
			msg ="ModuleIdMissing";
		} else {
			Application app = AppConfigController.getApplication(id);
			if (app == null) {
				code = 404;
				msg ="AppNotFound";
			} else{
				try {
					// When filter returns null because the user is refused the application,
					// org.json's put with a null value stores no body.
					jsonRes.put("body", Logon.filter(app,user));
				} catch (JSONException e) {				
				}
			}
		}	
		
		// Reached on every path, so the code and message are set even when no body was written.
		try{
			jsonRes.put(RES_CODE, code);
			jsonRes.put(RES_MESSAGE, msg);
		}catch(JSONException e){
		}
	}
}
