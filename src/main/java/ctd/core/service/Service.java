/*
 * Contract for request handlers: execute reads jsonReq, fills jsonRes and reports status under the
 * RES_CODE and RES_MESSAGE keys.
 */
package ctd.core.service;

import ctd.util.context.Context;

import org.json.JSONException;
import org.json.JSONObject;

public interface Service {
	public final static String RES_CODE = "x-response-code";
	public final static String RES_MESSAGE = "x-response-msg"; 
    public void execute(JSONObject jsonReq, JSONObject jsonRes, Context ctx)  throws JSONException;
}
