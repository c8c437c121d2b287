/*
 * Runs a paged list query over a schema's entity and returns the rows as body, with totalCount,
 * pageSize and pageNo. doQuery joins the request's cnd with the user's query conditions in getCnd,
 * counts matches with getRecordCount, and picks the listable columns with SchemaLoader.filter and
 * getFields. It then builds the select in buildHQL and reads one page in its own session. Data
 * errors from either query become code 501 in execute.
 */
package ctd.core.service.dao;

import ctd.accredit.User;
import ctd.accredit.condition.Condition;
import ctd.accredit.result.AuthorizeResult;
import ctd.core.schema.Schema;
import ctd.core.schema.SchemaController;
import ctd.core.schema.SchemaItem;
import ctd.core.service.SchemaLoader;
import ctd.core.service.Service;
import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * 
 * 数据记录查询
 * 
 */
public class SimpleQuery implements Service {
	
	private static Log logger = LogFactory.getLog(SimpleQuery.class);

	public void execute(JSONObject jsonReq, JSONObject jsonRes, Context ctx) throws JSONException{
		String schemaId = jsonReq.optString("schema");
		JSONArray cnd = jsonReq.optJSONArray("cnd");
		// A missing or unknown schema only logs and returns, so the response gets no code.
		if(schemaId.equals("")){
			logger.error("schemaId missing");
			return;
		}
		
		Schema sc = SchemaController.getSchema(schemaId);
		if(sc == null){
			logger.error("schema["+schemaId+"] not found");
			return;
		}

		int pageSize = jsonReq.optInt("pageSize",50);
		int pageNo = jsonReq.optInt("pageNo",1);
		
		try{
			doQuery(jsonRes,sc,ctx,cnd,pageSize,pageNo);
		}catch(DataAccessException e){
			logger.error(e.getMessage());
			jsonRes.put(RES_CODE, 501);
			jsonRes.put(RES_MESSAGE, "DataAccessException:" + e.getMessage());
		}			
	}
	
	private void doQuery(JSONObject jsonRes, Schema sc,Context ctx,JSONArray cnd,int pageSize,int pageNo)throws JSONException,DataAccessException {
		//同过spring 获取sessionfactory对象
		WebApplicationContext  wac =(WebApplicationContext) ctx.get(Context.APP_CONTEXT);
		SessionFactory sf = (SessionFactory)wac.getBean("mySessionFactory");

		String where = getCnd(sc,cnd,ctx); //得到用户权限限定条件
		// Zero-based row offset: page 3 with pageSize 50 starts at row 100.
		int first = (pageNo-1)*pageSize;
		long totalCount = getRecordCount(sc,where,ctx);//得到智能匹配的的总条数
		jsonRes.put("totalCount",totalCount);
		jsonRes.put("pageSize",pageSize);
		jsonRes.put("pageNo",pageNo);
		JSONArray body = new JSONArray();
		jsonRes.put("body",body);
		// set before the early returns below; a failed query replaces them with 501
		jsonRes.put(RES_CODE, 200);
		jsonRes.put(RES_MESSAGE, "QuerySuccess");
		//没有查到记录时直接返回, 不做后面的步骤
		if(totalCount==0 || first > totalCount){
			return;
		}	
		//得到满足条件的schema或者schema中的字段条目
		JSONObject jsonSc = SchemaLoader.filter(sc.json(), ctx);

		///去除jsonSc中不显示字段和保密字段
		List<String> fields = getFields(jsonSc);

		int colCount = fields.size();
		// With no listable column, the empty body goes out with code 200.
		if (colCount==0)
			return ;
		String hql = buildHQL(sc.getId(),fields,where,sc.getSortInfo());
		Session ss = sf.openSession();
		try {
			Query q = ss.createQuery(hql);
			q.setFirstResult(first);
			q.setMaxResults(pageSize);
			@SuppressWarnings("unchecked")
			List<Object> records = q.list();
			int rowCount = records.size();
			for (int i = 0; i < rowCount; i++) {
				// with a single column Hibernate gives the value itself, not an array
				Object[] r = colCount == 1 ? new Object[] { records.get(i) } : (Object[]) records.get(i);
				JSONObject jsonRec = new JSONObject();
				body.put(jsonRec);
				for (int j = 0; j < colCount; j++){
					Object v = r[j];
					String name = fields.get(j);
					jsonRec.put(name, v);
					SchemaItem si = sc.item(name);
					// A coded item gets an extra name_text entry holding the display text next to
					// the raw value.
					if(si.isCodedValue())
						jsonRec.put(name+"_text", si.getDisplayValue(v));
				}
			}
		} catch (Exception e) {
			// Any failure while querying or reading rows is rewrapped as a Spring
			// DataAccessException, which execute reports as 501; the finally block closes the
			// session either way.
			throw new DataRetrievalFailureException( e.getMessage());
		} finally {
			if (ss.isOpen())
				ss.close();
		}
	}
	
	// 得到满足条件的记录条数
	private long getRecordCount(Schema sc, String where,Context ctx) {
		long max = 0;
		WebApplicationContext  wac =(WebApplicationContext) ctx.get(Context.APP_CONTEXT);
		SessionFactory sf = (SessionFactory)wac.getBean("mySessionFactory");
		HibernateTemplate ht = new HibernateTemplate(sf);
		SchemaItem keyField = sc.getKey();
		String key;
		// count(*) is used when the schema has no key item, otherwise the key field is counted, as
		// in select count(id) from Person followed by the where text.
		if (keyField == null)
			key = "*";
		else
			key = keyField.getId();
		StringBuffer hql = new StringBuffer();
		hql.append( "select count(" ).append( key ).append( ") from ").append(sc.getId()).append(where);
		try {
			List ls = ht.find(hql.toString());
			max = (Long) ls.iterator().next();
		} catch (Exception e) {
			logger.error("get[ " + sc.getId() + " ] count falied:" + e.getMessage());
			throw new DataRetrievalFailureException(e.getMessage());
		}
		return max;
	}
	
	//去除jsonSc中不显示字段和保密字段
	private List<String> getFields(JSONObject jsonSc){
		List<String> fields = new ArrayList<String>();
		JSONArray items = jsonSc.optJSONArray("items");
		int colCount = items.length();
		for (int i = 0; i < colCount; i++) {
			JSONObject it = items.optJSONObject(i);
			String acValue = it.optString("acValue","0000");
			boolean noList = it.optBoolean("noList");
			// An item is dropped when marked noList or when the fourth character of acValue is 0.
			// items is present here because getCnd turns a refused schema into where 1=2, so the
			// count is zero and doQuery returns before filter would remove the items.
			if(noList || acValue.charAt(3)=='0')
				continue;
			fields.add(it.optString("id"));
		}
		return fields;
	}

	// 装载记录列表集合
	private String buildHQL(String entryName,List<String> fields, String where,String sortInfo) {
		StringBuffer hql = new StringBuffer();	
		String sort="";	
		int colCount = fields.size();
		for (int i = 0; i < colCount; i++) {
			String f = fields.get(i);
			// Each field gets a leading comma and the alias a, and the first comma is cut off at
			// the end. Fields id and name on Person with no sort give select a.id,a.name from
			// Person a followed by the where text.
			hql.append(",");
			hql.append("a.");
			hql.append(f);
		}
		// sortInfo must not be null; an empty string means no order by clause.
		if(!sortInfo.equals(""))
			sort=" order by "+sortInfo;
		hql.append(" from ").append(entryName).append(" a ").append(where).append(sort);
		return new StringBuilder("select ").append(hql.substring(1)).toString();
	}

	// 得到用户查询智能条件
	private String getCnd(Schema sc, JSONArray queryCnd,Context ctx) {
		User user = (User) ctx.get("user.instance");
		AuthorizeResult result = user.authorize("storage",sc.getId());//得到用户对某个schema的授权
		if (result.getResult() == AuthorizeResult.NO)
			return " where 1=2";
		JSONArray cnd = queryCnd;
		int count = result.conditionCount();
		// With grant conditions, the filter becomes an and array holding the request's cnd, if
		// any, then the exp of each condition whose target is query. Conditions with another
		// target or no exp are skipped.
		if(count>0){
			cnd = new JSONArray();
			cnd.put("and");
			if(queryCnd!=null)
				cnd.put(queryCnd);
			for (int i = 0; i < count; i++) {
				Condition c = result.getCondition(i);
				if (c.target().equals("query")) {
					JSONArray exp = c.json().optJSONArray("exp");
					if(exp != null){
						cnd.put(exp);
					}
				}
			}
		}
		String cnds="";
		// With no request cnd and no conditions, the query has no where clause.
		if (cnd != null)
			cnds = new StringBuilder(" where ").append(ExpRunner.toString(cnd,ctx)).toString();
		return cnds;
	}
}
