/*
 * Extends SimpleRemove so that its doAfterExec hook reloads the table dictionaries for the
 * request's schema entry when the response code is below 300.
 */
package ctd.core.service.dao;

import ctd.util.context.Context;
import ctd.util.dictionary.TableDictionary;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.dao.DataAccessException;

/**
 * 删除记录服务
 * 
 */
public class DicTableRemove extends SimpleRemove {

	private static Log logger = LogFactory.getLog(DicTableRemove.class);

	@Override
	public void doAfterExec(JSONObject jsonReq, JSONObject jsonRes, Context ctx) throws JSONException, DataAccessException {
		// optInt gives 0 when no code was written, so that case reloads as well.
		if (jsonRes.optInt(RES_CODE) < 300) {
			String entryName = jsonReq.optString("schema", "");
			TableDictionary.reloadDicsByEntryName(entryName);
		}
	}
}
