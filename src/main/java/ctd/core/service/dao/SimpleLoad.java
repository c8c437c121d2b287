/*
 * Loads a single record by primary key for a schema named in the request and returns its fields as
 * body. execute checks the inputs and converts the key text to the key item's type. loadRecord
 * fetches the row through a Hibernate session factory taken from the Spring web context and
 * renders each schema item, sending coded items as key and display text pairs.
 */
package ctd.core.service.dao;

import ctd.core.schema.Schema;
import ctd.core.schema.SchemaController;
import ctd.core.schema.SchemaItem;
import ctd.core.service.Service;
import ctd.util.context.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * 按主键装载单条记录
 * 
 */
public class SimpleLoad implements Service {
	
	private static Log logger = LogFactory.getLog(SimpleLoad.class);

	public void execute(JSONObject jsonReq, JSONObject jsonRes, Context ctx) {
		String schemaId = jsonReq.optString("schema");
		String pkey = jsonReq.optString("pkey");
		// A missing schema or pkey, an unknown schema, or a schema with no key only logs and
		// returns, leaving no code or message in the response.
		if(schemaId.equals("")||pkey.equals("")){
			logger.error("pkey or jsonBody missing");
			return;
		}
		Schema sc = SchemaController.getSchema(schemaId);
		if(sc == null){
			logger.error("schema["+schemaId+"] not found");
			return;
		}
		SchemaItem key = sc.getKey();
		if(key== null){
			logger.error("schema["+schemaId+"] key missing");
			return;
		}		
				
		try {
			// A JSONException is only logged; a DataAccessException becomes 501 with its message.
			Object id = key.getTypeValue(pkey);
			loadRecord(sc,id,jsonRes,ctx);				
		}catch(JSONException e){
			logger.error(e.getMessage());
		}catch(DataAccessException e){
			logger.error(e.getMessage());
			try{
				jsonRes.put(RES_CODE, 501);
				jsonRes.put(RES_MESSAGE, "DataAccessException:" + e.getMessage());
			}catch(JSONException e1){				
			}
		}
	}
	
	private void loadRecord(Schema sc,Object id, JSONObject jsonRes,Context ctx) throws JSONException,DataAccessException{
		WebApplicationContext  wac =(WebApplicationContext) ctx.get(Context.APP_CONTEXT);
		SessionFactory sf = (SessionFactory)wac.getBean("mySessionFactory");
		HibernateTemplate ht = new HibernateTemplate(sf);
		String entryName = sc.getId();
		// Fetched by entity name, so the row comes back as a map keyed by field id; no row gives
		// 504 RecNotFound.
		HashMap<String,Object> rec = (HashMap<String,Object>) ht.get(entryName, (Serializable)id);
		if(rec == null){
			logger.fatal("load["+entryName+"] record for key["+id+"] not found");
			jsonRes.put(RES_CODE, 504);
			jsonRes.put(RES_MESSAGE, "RecNotFound");
			return;
		}
		HashMap<String,SchemaItem> items = sc.getAllItems();
		JSONObject body = new JSONObject();
		jsonRes.put("body", body);
		Iterator<SchemaItem> i =items.values().iterator();
		while(i.hasNext()){			
			SchemaItem si = i.next();
			String fid=si.getId();
			Object fv = rec.get(fid);
			// A coded item's value becomes an object with key set to the stored value and text set
			// to getDisplayValue of it.
			if(si.isCodedValue()){
				JSONObject v = new JSONObject();
				v.put("key",fv);
				v.put("text", si.getDisplayValue(fv));
				body.put(fid, v);
			}
			else
				body.put(fid, fv);
		}	
		// 主键字段以转换后的主键值输出
		body.put(sc.getKey().getId(), id);		
		jsonRes.put(RES_CODE, 200);
		jsonRes.put(RES_MESSAGE, "LoadSuccess");
	}
}
