/*
 * Reloads application config, dictionaries, roles, users and schemas, in that order, through their
 * controllers' reloadAll methods, and writes no code or message into the response.
 */
package ctd.core.service;

import ctd.accredit.RolesController;
import ctd.accredit.UsersController;
import ctd.core.config.AppConfigController;
import ctd.core.schema.SchemaController;
import ctd.util.context.Context;
import ctd.util.dictionary.Dictionaries;

import org.json.JSONException;
import org.json.JSONObject;

public class ReloadContext implements Service {

	public void execute(JSONObject jsonReq, JSONObject jsonRes, Context ctx) throws JSONException {
		AppConfigController.reloadAll();
		Dictionaries.reloadAll();
		RolesController.reloadAll();
		UsersController.reloadAll();
		SchemaController.reloadAll();
	}
}
