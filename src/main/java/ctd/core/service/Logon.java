/*
 * Checks a user id and password from the request and, on success, stores the id in the web
 * session. With forConfig set, it also returns the title, the user's details and the application
 * tree the user is allowed to see. getAppConf and the static filter build that tree by asking
 * User.authorize under the apps category for each application, module and action; AppConfigLocator
 * reuses filter.
 */
package ctd.core.service;

import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.accredit.result.AuthorizeResult;
import ctd.core.config.Action;
import ctd.core.config.AppConfigController;
import ctd.core.config.Application;
import ctd.core.config.Module;
import ctd.util.context.Context;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * check password
 * 
 * 
 */
public class Logon implements Service {

	public void execute(JSONObject jsonReq, JSONObject jsonRes, Context ctx) throws JSONException {
		// getString throws JSONException when uid or psw is absent, so such a request ends without
		// a response code.
		String uid = jsonReq.getString("uid");
		String psw = jsonReq.getString("psw");
		User user = UsersController.getUser(uid);
		String msg="LogonSucess";
		// 201 LogonSucess is the default and survives only when the password validates; an unknown
		// user gets 504 and a wrong password 501.
		int code=201;
	
		if (user == null){
			code=504;
			msg="UserNotFound";			
		}
		else if (user.validatePassword(psw)) {
			HttpSession session = (HttpSession) ctx.get(Context.WEB_SESSION);
			session.setAttribute("uid", uid);
			if (jsonReq.optBoolean("forConfig", false)) {
				jsonRes.put("title", AppConfigController.getTitle());
				jsonRes.put("userId", user.getId());
				jsonRes.put("userName", user.getName());
				jsonRes.put("dept", user.getProperty("manageUnit_text"));
				jsonRes.put("jobtitle", user.getProperty("jobTitle_text"));
				// deep defaults to true, so the filtered module and action tree is sent unless the
				// caller asks for the flat list.
				jsonRes.put("body", getAppConf(user, jsonReq.optBoolean("deep", true)));
			}
		}
		else{
			code=501;
			msg="WrongPassword";			
		}
		jsonRes.put(RES_CODE, code);
		jsonRes.put(RES_MESSAGE, msg);		
	}

	public JSONArray getAppConf(User user, boolean deep) throws JSONException {
		JSONArray jsonApps = new JSONArray();
		// With no user, an empty array is returned rather than failing.
		if (user == null)
			return jsonApps;
		List<Application> apps = AppConfigController.getAllApplicationList();
		int n = apps.size();
		for (int i = 0; i < n; i++) {
			Application app = apps.get(i);
			// Shallow mode checks only the application grant and sends its json without module
			// filtering; deep mode goes through filter.
			if (!deep) {
				String appId = app.getId();
				AuthorizeResult result = user.authorize("apps", appId);
				if (result.getResult() != AuthorizeResult.NO) {
					jsonApps.put(app.json());
				}
			} else {
				JSONObject j = filter(app, user);
				// filter returns null for a refused application, which is skipped here.
				if (j != null)
					jsonApps.put(j);
			}
		}
		return jsonApps;
	}

	public static JSONObject filter(Application app, User user) throws JSONException {
		String appId = app.getId();
		AuthorizeResult result = user.authorize("apps", appId);
		if (result.getResult() == AuthorizeResult.NO) {
			return null;
		}
		JSONObject jsonApp = app.json();
		JSONArray jsonModules = new JSONArray();
		jsonApp.put("modules", jsonModules);
		List<Module> mls = app.getAllModulesList();
		int n1 = mls.size();
		for (int i = 0; i < n1; i++) {
			Module module = mls.get(i);
			// Only modules of MAIN_TYPE are listed, and each still needs its own grant under its
			// full id. Inside a listed module, each action is checked the same way.
			if (module.getType() != Module.MAIN_TYPE)
				continue;
			result = user.authorize("apps", module.getFullId());
			if (result.getResult() == AuthorizeResult.NO)
				continue;
			JSONObject jsonMod = module.json();
			jsonModules.put(jsonMod);
			JSONArray jsonActions = new JSONArray();
			jsonMod.put("actions", jsonActions);
			List<Action> als = module.getAllActionsList();
			int n2 = als.size();
			for (int j = 0; j < n2; j++) {
				Action action = als.get(j);
				result = user.authorize("apps", action.getFullId());
				if (result.getResult() == AuthorizeResult.NO)
					continue;
				jsonActions.put(action.json());
			}
		}
		return jsonApp;
	}
}
