/*
 * Builds a dictionary from a database table through Hibernate. setDefineDoc reads the entry, key,
 * text, search and filter attributes from the definition, and loads every row with one HQL query
 * into items, keyed by the key column's string form. Extra columns named by child elements are
 * kept as item properties. getSlice either returns every loaded item or, given query text, runs a
 * like query and maps the matching keys back to loaded items. reloadDicsByEntryName evicts cached
 * dictionaries bound to one table so they are rebuilt on next use.
 */
package ctd.util.dictionary;

import ctd.util.AppContextHolder;
import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.web.context.WebApplicationContext;

/**
 * 表格字典
 */
public class TableDictionary implements Dictionary {

	private static Log logger = LogFactory.getLog(TableDictionary.class);

	HashMap<String, DictionaryItem> items; // 字典集合

	private Element define; // 字典定义
	private String fileName; // 定义文件名

	private String entryName; // 表名
	private String keyField; // 键字段
	private String textField; // 内容字段
	private String searchField; // 参与查询的字段
	private String where = ""; // 条件
	private boolean queryOnly;

	/**
	 * 设置定义文档
	 */
	public void setDefineDoc(Document doc) {

		// items is replaced first, so each early return below leaves an empty dictionary rather
		// than the old items.
		items = new HashMap<String, DictionaryItem>();

		fileName = doc == null ? fileName : doc.getRootElement().attributeValue("filename");
		if (doc == null) {
			logger.error("init failed,can't get dic define from" + fileName);
			return;
		}

		this.define = doc.getRootElement();
		if (define == null)
			return;
		entryName = define.attributeValue("entry", "");

		keyField = define.attributeValue("keyField", "id");

		textField = define.attributeValue("textField", "text");

		// searchField defaults to the text field, so plain queries match on text.
		searchField = define.attributeValue("searchField", textField);

		String filter = define.attributeValue("filter", "");

		// The filter attribute is a JSON array expression rendered by ExpRunner against an empty
		// Context; where keeps the leading " where ", which query strips later.
		if (filter.length() > 0) {
			try {
				where = " where " + ExpRunner.toString(new JSONArray(filter), new Context());
			} catch (JSONException e) {
				logger.fatal("get filter error:" + e.getMessage());
			}
		}

		// With queryOnly true, getSlice returns null when no query text is given instead of
		// listing every item.
		queryOnly = Boolean.parseBoolean(define.attributeValue("queryOnly", "false"));

		if (entryName.length() == 0) {
			logger.error("init failed,can't find [entry] from table dic file "
					+ fileName);
			return;
		}

		List ls = define.elements();

		String[] propFields = new String[ls.size()];
		StringBuffer props = new StringBuffer();
		Element el = null;
		String fld = "";

		// Each child element adds its field attribute as an extra select column; index i pairs
		// with row column i+2 when the items are built.
		for (int i = 0; i < ls.size(); i++) {

			el = (Element) ls.get(i);
			fld = el.attributeValue("field");
			propFields[i] = fld;
			props.append(",").append(fld);
		}

		WebApplicationContext wac = AppContextHolder.get();

		if (wac == null) {
			logger
					.error("init failed,WebApplicationContext is null,table dic file "
							+ fileName);
			return;
		}

			SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
			Session ss = sf.openSession();
			
			try{

			StringBuffer sql = new StringBuffer();

			// Example: keyField code, textField name, one child field py, entry Dept and a filter
			// rendered as a=1 give "select code,name,py from Dept where a=1".
			sql.append("select ").append(keyField).append(",").append(
					textField).append(props).append(" from ").append(entryName)
					.append(where);

			Query q = ss.createQuery(sql.toString());
			
			String key, text;
			
			List records = q.list();

			int rowCount = records.size();
			Object[] r = null;
			
			for (int i = 0; i < rowCount; i++) {
				r = (Object[]) records.get(i);
				// Key and text go through String.valueOf, so a null column becomes the text
				// "null"; a repeated key replaces the earlier row's item.
				key = String.valueOf(r[0]);
				text = String.valueOf(r[1]);
				DictionaryItem item = new DictionaryItem(key, text);

				for (int j = 0; j < propFields.length; j++) {
					// Null extra columns are skipped, so getProperty returns an empty string for
					// them.
					if (r[j + 2] != null)
						item.setProperty(propFields[j], String.valueOf(r[j + 2]));
				}
				items.put(key, item);
			}
			
			} catch(Exception e) {
				// Rows added before the failure stay in items; the finally block closes the
				// session whether or not the query succeeds.
				logger.error("init failed,from table dic file " + fileName
						+ ", db error \r " + e.getMessage());
			} finally {
				if (ss.isOpen())
					ss.close();
			}
			

	}

	/**
	 * 表格字典目前不支持扩展属性取值
	 */
	public String getPropEx(String key, String propName) {
		return null;
	}

	/**
	 * 取得字典的切片
	 */
	public List<DictionaryItem> getSlice(String parentKey, int sliceType,
			String queryText, int start, int limit) {
		// Non-empty query text always goes to the database; parentKey and sliceType play no part
		// here.
		if (queryText != null && queryText.length() != 0) {
			return query(queryText, start, limit);
		} else if (!queryOnly){
			List ls = new ArrayList();
			// Every loaded item is copied into a new list in HashMap order, ignoring start and
			// limit.
			ls.addAll(items.values());
			return ls;
		}
		
		return null;
	}

	/**
	 * 获取文本内容
	 */
	public String getText(String key) {
		if (items.containsKey(key)) {
			return items.get(key).getText();
		}
		return "";
	}

	/**
	 * 查询 字典中key或者text中包含指定内容的项
	 * 
	 * @param qs
	 * @return
	 */
	private List<DictionaryItem> query(String qs, int start, int limit) {

		WebApplicationContext wac = AppContextHolder.get();
		if (wac == null)
			return null;


			SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
			Session ss = sf.openSession();
			
			List ls = new ArrayList();
			
			StringBuffer sql = new StringBuffer();

			String curSF = searchField;
			// A leading dot switches the search to the key column: ".01" searches keyField for
			// "01".
			if (qs.startsWith(".")) {
				curSF = keyField;
				qs = qs.substring(1);
			}
				
			try {
			
			sql.append("select ").append(keyField).append(" from ").append(
				entryName).append(" where ").append(curSF)
				.append(" like :qs");
			
			// substring(7) drops the seven characters of " where " so the filter can be joined
			// with and.
			if (where.length() > 0)
				sql.append(" and ").append(where.substring(7));

			Query q = ss.createQuery(sql.toString());
			// Bound as text, for a numeric key too, and wrapped for a contains match: "ab" is "%ab%".
			q.setString("qs", "%" + qs + "%");
			
			// Paging applies only when limit is positive, with start as the zero-based first row.
			if (limit > 0) {
				q.setFirstResult(start);
				q.setMaxResults(limit);
			}
			
			List records = q.list();
			

			int rowCount = records.size();
		
			Object r = null;
			
			for (int i = 0; i < rowCount; i++) {
				
				r = records.get(i);
				String key = String.valueOf(r);
				// Only keys already present in items are returned, so rows added to the table
				// after loading stay out until the dictionary is reloaded.
				if (items.containsKey(key)) {
					ls.add(items.get(key));
				}
			}
			
			return ls;
			
			} catch (Exception e) {
				logger.error("query failed from table dic:" + e.getMessage());
			} finally {
				if (ss.isOpen())
					ss.close();
			}
		
		// On a query failure the empty list is returned; null comes only when there is no
		// application context.
		return ls;

	}

	public HashMap<String, DictionaryItem> items() {
		return items;
	}
	
	/**
	 * 重新加载定义了关联该表的字典
	 * @param entryName
	 */
	public static void reloadDicsByEntryName(String entryName) {
		Element define = Dictionaries.getDefineElement();
		// For each TableDictionary entry in the index, the definition file is reread to compare
		// its entry attribute, and each matching id is evicted so the next getDic reloads it from
		// the table.
		List<Element> els = define.selectNodes("dic[@class='ctd.util.dictionary.TableDictionary']");
		String id;
		Document doc;
		for (Element e : els) {
			id = e.attributeValue("id");
			doc = Dictionaries.getDicDefine(id);
			if (doc == null)continue;
			Element root = doc.getRootElement();
			if (entryName.equals(root.attributeValue("entry"))) {
				Dictionaries.reload(id);
				logger.info("dic[" + id + "] reload.");
			}
		}
	}
	

}
