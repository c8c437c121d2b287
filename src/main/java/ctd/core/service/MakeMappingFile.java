/*
 * Asks MappingFileMaker to build a mapping file for a catalog and entry name taken from the
 * request, and reports 200 or 500 from its boolean result.
 */
package ctd.core.service;

import ctd.util.MappingFileMaker;
import ctd.util.context.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeMappingFile implements Service {
	private static Log logger = LogFactory.getLog(MakeMappingFile.class);
	
	public void execute(JSONObject jsonReq, JSONObject jsonRes, Context ctx) throws JSONException {		
		String entryName = jsonReq.optString("entryName", "");
		String catalog = jsonReq.optString("catalog", "");
		
		// optString defaults both to empty, so an absent value and an empty string both get 401
		// MissParamter.
		if(entryName.length() == 0 || catalog.length() == 0){
			logger.error("request data miss [entryName or catalog]");
			this.returnMsg(jsonRes, 401, "MissParamter");
			return ;
		}
		
		boolean ret = MappingFileMaker.makeMappingFile(catalog, entryName);
		
		if(ret){
			this.returnMsg(jsonRes, 200, "MakeMappingFileSuccess");
		}else{
			this.returnMsg(jsonRes, 500, "MakeMappingFileFailed");
		}
	}
	
	/**
	 * Writes the code and message keys; a JSONException here is dropped.
	 */
	private void returnMsg(JSONObject jsonRes, int code, String msg){			
		try {
			jsonRes.put(Service.RES_CODE, code);
			jsonRes.put(Service.RES_MESSAGE, msg);
		} catch (JSONException e) {
		}		
	}
}
