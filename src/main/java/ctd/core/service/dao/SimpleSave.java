/*
 * Handles create and update requests for one schema record. It reads the schema, the operation and
 * the body, and exposes the body and key metadata to expressions as context "r". It then either
 * inserts a new map-based entity or loads an existing one and changes it in place. Each item is
 * written only if the user's per-item storage authorization allows that operation, and
 * expression-valued items are computed with ExpRunner and echoed in the response body. After
 * either write, updateRelations recomputes columns of parent records through HQL. initFind builds
 * the where clauses that link parent and child rows, and SimpleRemove uses it as well.
 */
package ctd.core.service.dao;

import ctd.accredit.User;
import ctd.accredit.result.AuthorizeResult;
import ctd.core.schema.Schema;
import ctd.core.schema.SchemaController;
import ctd.core.schema.SchemaItem;
import ctd.core.schema.SchemaRelation;
import ctd.core.service.Service;
import ctd.core.service.dao.exception.InsertDataAccessExption;
import ctd.core.service.dao.exception.UpdateDataAccessExption;
import ctd.util.context.Context;
import ctd.util.context.JSONContext;
import ctd.util.exp.ExpRunner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.web.context.WebApplicationContext;

public class SimpleSave implements Service {
	private static Log logger = LogFactory.getLog(SimpleSave.class);

	public SimpleSave() {
	}

	public void execute(JSONObject jsonReq, JSONObject jsonRes, Context ctx)
			throws JSONException {

		String schemaId = "";
		String op = "";
		JSONObject jsonRec = null;
		if (jsonReq.has("schema")) {
			schemaId = jsonReq.getString("schema");
			// The operation defaults to "create", and any other value is handled as an update.
			op = jsonReq.optString("op", "create");
			// A missing or non-object body makes getJSONObject throw a JSONException out of
			// execute.
			jsonRec =jsonReq.getJSONObject("body");
		} else {
			logger.error("id or jsonBody missing");
			return;
		}
		
		Schema sc = SchemaController.getSchema(schemaId);
		if (sc == null) {
			logger.error(new StringBuilder("schema[").append(schemaId)
					.append("] not found").toString());
			return;
		}
		
		SchemaItem key = sc.getKey();
		if (key == null) {
			logger.error(new StringBuilder("schema[").append(schemaId)
					.append("] key missing").toString());
			return;
		}
		
		if (jsonRec == null) {
			logger.error("save [" + schemaId + "] cancel for no data");
			return;
		}

		// Expressions run later can read record fields and $entryName, $keyName and $keyDataType
		// through the context registered under "r".
		Context rCtx = new JSONContext(jsonRec);
		rCtx.put("$entryName", sc.getId());
		rCtx.put("$keyName", key.getId());
		rCtx.put("$keyDataType", key.getType());
		ctx.putCtx("r", rCtx);

		// a create may leave out the key that is generated for it, as if sent empty
		if (op.equals("create") && !jsonRec.has(key.getId()))
			jsonRec.put(key.getId(), "");
		// For an update the body must carry the key, or getString throws.
		Object id = key.getTypeValue(jsonRec.getString(key.getId()));

		try {
			doBeforeExec(jsonReq, jsonRes, ctx);

			if (op.equals("create"))
				save(sc, jsonRec, jsonRes, ctx);
			else
				update(sc, id, jsonRec, jsonRes, ctx);

			doAfterExec(jsonReq, jsonRes, ctx);

		} catch (DataAccessException ae) {
			logger.error(ae.getMessage());
			jsonRes.put(RES_CODE, 501);
			jsonRes.put(RES_MESSAGE, "DataAccessException:"
					+ ae.getMessage());
		}
	}

	public void doAfterExec(JSONObject jsonReq, JSONObject jsonRes, Context ctx)
			throws JSONException, DataAccessException {
	}

	public void doBeforeExec(JSONObject jsonReq, JSONObject jsonRes, Context ctx)
			throws JSONException, DataAccessException {
	}

	private void save(Schema sc, JSONObject jsonRec, JSONObject jsonRes,
			Context ctx) throws JSONException, DataAccessException {

		User user = (User) ctx.get("user.instance");

		WebApplicationContext wac = (WebApplicationContext) ctx
				.get(Context.APP_CONTEXT);
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		HibernateTemplate ht = new HibernateTemplate(sf);

		HashMap<String, SchemaItem> items = sc.getAllItems();
		HashMap<String, Object> rec = new HashMap();
		String entryName = sc.getId();

		// 创建新纪录
		Iterator<SchemaItem> i = items.values().iterator();
		// A body already placed in jsonRes, for example by doBeforeExec, is reused instead of
		// replaced.
		JSONObject body = jsonRes.optJSONObject("body");
		if (body == null) {
			body = new JSONObject();
			jsonRes.put("body", body);
		}
		// Each item authorized for create (flag index 2) gets the evaluated expression, the
		// request value, or null when absent, converted by getTypeValue. Unauthorized items are
		// left out of the map entirely.
		while (i.hasNext()) {
			SchemaItem si = i.next();
			String v = null, name = si.getId();
			if (authorize(user, entryName, name, 2)) {
				if (si.isEvalValue()) {
					v = ExpRunner.run(si.exp(), ctx);
					jsonRec.put(name, v);
					body.put(name, v);
				} else if (jsonRec.has(name))
					v = jsonRec.getString(name);
				rec.put(name, si.getTypeValue(v));
			}
		}

		try {
			// The id returned by save is written back into the map and the body, so that
			// updateRelations and the client see the generated key.
			Serializable gid = ht.save(sc.getId(), rec);

			// 将创建后的id 返回值赋回客户端
			String key = sc.getKey().getId();
			rec.put(key, gid);
			body.put(key, gid);
			JSONObject update = updateRelations(rec, sc, ctx);
			jsonRes.put("update", update);
		} catch (Exception ee) {
			throw new InsertDataAccessExption(ee.getMessage());
		}
		jsonRes.put(RES_CODE, 200);
		jsonRes.put(RES_MESSAGE, "SaveSuccess");
	}

	private void update(Schema sc, Object id, JSONObject jsonRec,
			JSONObject jsonRes, Context ctx) throws JSONException,
			DataAccessException {

		User user = (User) ctx.get("user.instance");

		WebApplicationContext wac = (WebApplicationContext) ctx
				.get(Context.APP_CONTEXT);
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		HibernateTemplate ht = new HibernateTemplate(sf);

		String entryName = sc.getId();

		// 检查是否存在现存记录
		HashMap<String, Object> rec = (HashMap<String, Object>) ht.get(entryName, (Serializable) id);
		if (rec == null) {
			logger.fatal(new StringBuilder("update[").append(entryName)
					.append("] record for key[").append(id).append("] not found").toString());
			jsonRes.put(RES_CODE, 504);
			jsonRes.put(RES_MESSAGE, "UpdateRecNotFound");
			return;
		}

		HashMap<String, SchemaItem> items = sc.getAllItems();

		Iterator<SchemaItem> i = items.values().iterator();
		JSONObject body = new JSONObject();
		jsonRes.put("body", body);
		while (i.hasNext()) {
			SchemaItem si = i.next();
			String v = null, name = si.getId();
			// Items that are not updatable or lack the update flag (index 1) are kept as stored.
			// Unlike create, a non-expression item missing from the request is skipped by continue
			// rather than set to null.
			if (si.canUpdate() && authorize(user, entryName, name, 1)) {
				if (si.isEvalValue()) {
					v = ExpRunner.run(si.exp(), ctx);
					body.put(name, v);
				} else if (jsonRec.has(name))
					v = jsonRec.getString(name);
				else
					continue;
				rec.put(name, si.getTypeValue(v));
			}
		}

		try {
			ht.update(entryName, rec);
			JSONObject update = updateRelations(rec, sc, ctx);
			jsonRes.put("update", update);
		} catch (Exception ee) {
			throw new UpdateDataAccessExption(ee.getMessage());
		}
		jsonRes.put(RES_CODE, 200);
		jsonRes.put(RES_MESSAGE, "UpdateSuccess");
	}

	/**
	 * A NO result denies access. Otherwise the character at index op of the authorize value
	 * decides, and only '1' grants. For example, "011" allows update (index 1) and create (index
	 * 2).
	 */
	private static boolean authorize(User user, String entryName, String item,
			int op) {
		AuthorizeResult result = user.authorize("storage", entryName + "."
				+ item);
		if (result.getResult() == AuthorizeResult.NO)
			return false;

		String acValue = result.getAuthorizeValue();
		if (acValue.charAt(op) == '1')
			return true;
		else
			return false;
	}

	/**
	 * For each parent relation that has updates, the code finds the parent through initFind
	 * direction 0 and needs exactly one match, or it logs and skips that relation. It selects
	 * func(a.from) for every update with a non-empty func over the child rows joined to that
	 * parent, writes each result into the parent's "to" item, updates the parent, and reports the
	 * values under response[parentId][to].
	 */
	public static JSONObject updateRelations(HashMap<String, Object> rec, Schema sc, Context ctx)
			throws JSONException {
		WebApplicationContext wac = (WebApplicationContext) ctx
				.get(Context.APP_CONTEXT);
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		HibernateTemplate ht = new HibernateTemplate(sf);

		List<SchemaRelation> parents = sc.getParentRelations();
		JSONObject response = new JSONObject();

		if (parents.size() > 0) {
			for (SchemaRelation sr : parents) {

				JSONObject pResponse;
				List<Properties> updates = sr.getUpdates();
				if (updates.size() == 0)
					continue;

				Schema psc = sr.getEntrySchema();
				pResponse = new JSONObject();
				response.put(psc.getId(), pResponse);

				List<Properties> joins = sr.getJoinConditions();

				// Direction 0 puts parent items on the left and takes values from rec's child
				// items. For example, parent "id" and child "pid" with rec pid 7 give "a.id=7".
				String find = initFind(rec, joins, sc, psc, 0);
				StringBuffer hql = new StringBuffer();
				hql.append("from ").append(psc.getId()).append(" a")
						.append(" where ").append(find);

				List ls = ht.find(hql.toString());

				if (ls.size() == 1) {
					HashMap<String, Object> parent = (HashMap<String, Object>) ls
							.get(0);
					hql = new StringBuffer("select ");
					String from, to, func;
					// the parent items that get a selected column, in the order of the columns
					List<String> tos = new ArrayList<String>();
					for (Properties update : updates) {
						from = update.getProperty("from");
						func = update.getProperty("func");
						// An update with an empty func adds no column and no target.
						if (!func.equals("")) {
							hql.append(func).append("(a.").append(from)
									.append("),");
							tos.add(update.getProperty("to"));
						}
					}
					// Direction 1 matches every child row sharing the join values, including rec
					// itself, for example "a.pid=7".
					find = initFind(rec, joins, sc, psc, 1);
					// This drops the trailing comma, giving for example "select
					// sum(a.amount),count(a.id) from child a where a.pid=7".
					hql.setLength(hql.length() - 1);
					hql.append(" from ").append(sc.getId()).append(" a")
							.append(" where ").append(find);
					List result = ht.find(hql.toString());
					int updateCount = tos.size();

					// Hibernate returns an Object[] per row when several columns are selected but
					// a bare value for a single column, hence the two branches. Only the first
					// result row is read, and column i feeds tos[i].
					if (updateCount != 1) {
						Object[] r = (Object[]) result.get(0);
						for (int i = 0; i < updateCount; i++) {
							to = tos.get(i);
							parent.put(to, r[i]);
							pResponse.put(to, r[i]);
						}

					} else {
						Object re = result.iterator().next();
						to = tos.get(0);
						parent.put(to, re);
						pResponse.put(to, re);
					}
					ht.update(parent);
				} else {
					logger.error("updateRelations error,find parent entry failed");
				}
			}

			return response;
		} else
			return response;
	}

	/**
	 * direct selects the sides of each condition. With 0, the parent item is on the left and the
	 * value comes from rec's child item. With 1, the child item is on the left and the value comes
	 * from that child item. With 2, the child item is on the left and the value and type come from
	 * the parent item. String-typed values are quoted with single quotes doubled, and other values
	 * are appended as they are.
	 */
	public static String initFind(HashMap<String, Object> rec,
			List<Properties> joins, Schema sc, Schema psc, int direct) {
		StringBuffer find = new StringBuffer();
		Object keyValue;
		if (joins.size() != 0) {
			for (Properties join : joins) {
				String pi = join.getProperty("parent"), ci = join
						.getProperty("child");
				if (direct == 0) {
					find.append("a.");
					find.append(pi).append("=");
				} else {
					find.append("a.");
					find.append(ci).append("=");
				}
				// direct 2: rec is the parent record, so the value comes from its parent item
				SchemaItem it = direct == 2 ? psc.item(pi) : sc.item(ci);
				keyValue = rec.get(direct == 2 ? pi : ci);

				// 字符串值中的单引号需转义
				if (it.getType().equals("string"))
					find.append("'").append(String.valueOf(keyValue).replace("'", "''")).append("'");
				else
					find.append(keyValue);
				find.append(" and ");
			}
			// Removes the final " and ", which is five characters long.
			find.setLength(find.length() - 5);
		} else {// 没有定义父子表关联，按主键关联。
			// Without joins, psc's key is matched to rec's value of the same name. For example, a
			// string key "id" holding a'b gives "a.id='a''b'".
			SchemaItem key = psc.getKey();
			find.append("a.");
			find.append(key.getId()).append("=");
			keyValue = rec.get(key.getId());
			if (key.getType().equals("string"))
				find.append("'").append(String.valueOf(keyValue).replace("'", "''")).append("'");
			else
				find.append(keyValue);
		}
		return find.toString();
	}

}
