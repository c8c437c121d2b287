/*
 * Handles a delete request. It reads the schema id and key string, checks the logged-in user's
 * storage authorization for the schema, resolves the schema and its key item, and then loads and
 * deletes the matching record through Hibernate. Once the row is gone, it bulk-deletes the rows of
 * each child relation and recomputes parent values through SimpleSave.updateRelations. Results are
 * reported in jsonRes through RES_CODE, RES_MESSAGE, "update" and, on request, "body". The empty
 * doBeforeExec and doAfterExec hooks run around the removal, inside the same error handling.
 */
package ctd.core.service.dao;

import ctd.accredit.User;
import ctd.accredit.result.AuthorizeResult;
import ctd.core.schema.Schema;
import ctd.core.schema.SchemaController;
import ctd.core.schema.SchemaItem;
import ctd.core.schema.SchemaRelation;
import ctd.core.service.Service;
import ctd.core.service.dao.exception.BatchDeleteDataAccessExption;
import ctd.util.context.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * 删除记录.
 *
 */
public class SimpleRemove implements Service {
	private static Log logger = LogFactory.getLog(SimpleRemove.class);

	public SimpleRemove() {
	}

	public void execute(JSONObject jsonReq, JSONObject jsonRes, Context ctx)
			throws JSONException {
		
		String schemaId = jsonReq.optString("schema");
		String pkey = jsonReq.optString("pkey");
		// A missing schema or pkey ends the call after logging, with no response code set.
		if (schemaId.equals("") || pkey.equals("")) {
			logger.error("pkey or schemaId missing");
			return;
		}

		// 有效性检查
		User user = (User) ctx.get("user.instance");
		if (user == null) {
			logger.error("user not logined");
			jsonRes.put(RES_CODE, 403);
			jsonRes.put(RES_MESSAGE, "UserNotLogon");
			return;
		}

		AuthorizeResult result = user.authorize("storage", schemaId);
		if (result.getResult() == AuthorizeResult.NO) {
			logger.error("user ["+user.getId()+"] not authorized to access["+schemaId+"]");
			jsonRes.put(RES_CODE, 405);
			jsonRes.put(RES_MESSAGE, "AccessNotAuthorized");
			return;
		}
		
		// Under a conditional grant, the first character of the authorize value is the delete
		// flag: '0' refuses with 406, and any other character lets the delete go on.
		if (result.getResult() == AuthorizeResult.UNDERCONDITION) {
			String acValue = result.getAuthorizeValue();
			if (acValue.charAt(0) == '0') {
				logger.error("user["+user.getId() + "] not authorized to delete from [" + schemaId+ "]");
				jsonRes.put(RES_CODE, 406);
				jsonRes.put(RES_MESSAGE, "OperateNotAuthorized");
				return;
			}
		}
		
		Schema sc = SchemaController.getSchema(schemaId);
		if (sc == null) {
			logger.error("schema[" + schemaId + "] not found");
			return;
		}
		
		SchemaItem key = sc.getKey();
		if (key == null) {
			logger.error("schema[" + schemaId + "] key missing");
			return;
		}
		
		try {
			doBeforeExec(jsonReq, jsonRes, ctx);

			// The key string is converted to the key item's type first, because the Hibernate
			// lookup needs an id of the mapped type.
			Object id = key.getTypeValue(pkey);
			
			removeRecord(sc, id, jsonReq, jsonRes, ctx);
			
			doAfterExec(jsonReq, jsonRes, ctx);

		} catch (JSONException je) {
			logger.error(je.getMessage());
			return;
		} catch (DataAccessException ae) {
			logger.error(ae.getMessage());
			try {
				jsonRes.put(RES_CODE, 501);
				jsonRes.put(RES_MESSAGE, "DataAccessException:"
						+ ae.getMessage());
			} catch (JSONException je) {
			}
		}
	}

	public void doAfterExec(JSONObject jsonReq, JSONObject jsonRes, Context ctx)
			throws JSONException, DataAccessException {
	}

	public void doBeforeExec(JSONObject jsonReq, JSONObject jsonRes, Context ctx)
			throws JSONException, DataAccessException {
	}

	private void removeRecord(Schema sc, Object id, JSONObject jsonReq,
			JSONObject jsonRes, Context ctx) throws JSONException,
			DataAccessException {

		WebApplicationContext wac = (WebApplicationContext) ctx
				.get(Context.APP_CONTEXT);
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		HibernateTemplate ht = new HibernateTemplate(sf);

		String entryName = sc.getId();

		// 检查是否存在现存记录
		HashMap<String, Object> rec = (HashMap<String, Object>) ht.get(entryName, (Serializable) id);
		if (rec == null) {
			logger.fatal("remove ["+entryName+"] record for key["+id+"] not found");
			jsonRes.put(RES_CODE, 504);
			jsonRes.put(RES_MESSAGE, "RecNotFound");
			return;
		}
		ht.delete(rec);
		// Child rows are removed after the parent row, using values read from the deleted record's
		// map.
		removeChildrenRelations(rec, sc, ctx);
		
		// Parent values are recomputed from the child rows that remain after the delete.
		JSONObject  update = SimpleSave.updateRelations(rec, sc, ctx);
		jsonRes.put("update", update);
		
		boolean getBackRecord = jsonReq.optBoolean("getBackRecord", false);
		if (getBackRecord ) {
			JSONObject body = new JSONObject();
			Iterator<String> it = rec.keySet().iterator();
			while(it.hasNext()) {
				String name = it.next();
				body.put(name, rec.get(name));
			}
			jsonRes.put("body", body);
		}
		jsonRes.put(RES_CODE, 200);
	    jsonRes.put(RES_MESSAGE, "RemoveSuccess");

	}

	/**
	 * For each child relation, builds "delete from <child> a where ..." using initFind in
	 * direction 2, which takes the join values and types from this record's parent-side items.
	 * Each statement runs in a freshly opened session that is closed in finally, and any failure
	 * is rethrown as BatchDeleteDataAccessExption, which stops the remaining relations.
	 */
	public void removeChildrenRelations(HashMap<String, Object> rec, Schema sc,
			Context ctx) {

		WebApplicationContext wac = (WebApplicationContext) ctx
				.get(Context.APP_CONTEXT);
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		List<SchemaRelation> children = sc.getChildRelations();

		if (children.size() > 0) {
			for (SchemaRelation sr : children) {
				List<Properties> joins = sr.getJoinConditions();
				Schema csc = sr.getEntrySchema();
				// For example, a join with parent "id" and child "pid", a non-string id item and
				// rec id 7 gives "a.pid=7".
				String find = SimpleSave.initFind(rec, joins, csc, sc, 2);
				StringBuffer hql = new StringBuffer();
				hql.append("delete from ").append(csc.getId()).append(" a")
						.append(" where ").append(find);

				Session ss = sf.openSession();
				try {
					Query q = ss.createQuery(hql.toString());
					q.executeUpdate();
				} catch (Exception e) {
					throw new BatchDeleteDataAccessExption(e.getMessage());
				} finally {
					if (ss.isOpen())
						ss.close();
				}
			}
		}
	}
}
