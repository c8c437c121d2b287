/*
 * Builds a table schema from an XML document. Each item child becomes a SchemaItem numbered in
 * document order. The first item with a pkey attribute supplies the primary key and its generator.
 * The relations/relation children become SchemaRelation objects, split into parent and child lists
 * with their update and join rules. json() turns the schema into a JSON object whose items array
 * follows the item numbering.
 */
package ctd.core.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供应用所需要的决策——表结构信息 
 *
 */
public class Schema {
	private static Log logger = LogFactory.getLog(Schema.class);
	/**
	 * 表结构的项目列表
	 */
	private HashMap<String,SchemaItem> items=new HashMap<String,SchemaItem>();
	
	private List<SchemaRelation> parents = new ArrayList<SchemaRelation>();
	
	private List<SchemaRelation> children = new ArrayList<SchemaRelation>();
	/**
	 * 表结构的编号ID
	 */
	private String id;
	/**
	 * 表结构的别名
	 */
	private String alias;
	// 主键
	private String key;
	// 缺省排序
	private String sortInfo;
	// 主键生成器
	private String keyGenerator;
	
	/**
	 * 构造一个表结构说明
	 * @param doc 该表结构的配置文档
	 */
	@SuppressWarnings("unchecked")
	public Schema(Document doc) {
		Element define=doc.getRootElement();
		if(define==null){
			logger.error("init schema["+id+"]failed");
			return;
		}
		List<Element> els = define.elements("item");
		int index = 0;
		// Item ids key the map. A repeated id keeps only the later item, although both use up an
		// index.
		for (Element el : els) {
			String id = el.attributeValue("id");
			SchemaItem item = new SchemaItem(el,index);
			items.put(id, item);
			index++;
		}
		id = define.attributeValue("id");
		alias = define.attributeValue("alias",id);
		// Only the first item carrying pkey counts; without one, key and keyGenerator stay null.
		Element el = (Element)define.selectSingleNode("item[@pkey]");
		if (el != null) {
			key = el.attributeValue("id");
			keyGenerator = el.attributeValue("generator","auto");
		}
		// The sort attribute defaults to the primary key id, so a schema with neither leaves
		// sortInfo null.
		sortInfo = define.attributeValue("sort", key);
		
		els = define.selectNodes("relations/relation");
		for(Element rel:els){
			// Any type other than parent, including a missing one, goes into the child list.
			String type = rel.attributeValue("type","children");
			String entryName = rel.attributeValue("entryName");
			SchemaRelation sr = new SchemaRelation(type,entryName);
			if(type.equals("parent")){
				parents.add(sr);
			}else{
				children.add(sr);
			}
			
			// Reassigning els here does not disturb the enclosing loop, whose iterator was taken
			// from the earlier list.
			els = rel.elements("update");
			for(Element update:els){
				sr.addUpdate(update.attributeValue("from"),update.attributeValue("to"),update.attributeValue("func",""));
			}
			
			els = rel.elements("join");
			for(Element join:els){
				sr.addJoinCondition(join.attributeValue("parent"), join.attributeValue("child"));
			}
		}
	}

	public String getSortInfo(){
		return sortInfo;
	}
	
	/**
	 * 获取某个项目
	 * @param id 项目编号ID
	 * @return 项目描述信息
	 */
	public SchemaItem item(String id){
		if(this.items.containsKey(id)){
			return this.items.get(id);
		}
		return null;
	}
	public String getId(){
		return this.id;
	}
	public SchemaItem getKey(){
		return this.items.get(key);
	}
	/**
	 * 获取表结构所有的项目
	 * @return 缓存的项目Map，键为Item的ID
	 */
	public HashMap<String,SchemaItem> getAllItems(){
		return this.items;
	}
	
	public List<SchemaRelation> getParentRelations(){
		return this.parents;
	}
	public List<SchemaRelation> getChildRelations(){
		return this.children;
	}
	
	/**
	 * 获得表结构的JSON对象描述信息
	 * @return JSON描述信息
	 */
	public JSONObject json(){
		JSONObject json = new JSONObject();
		try{
			json.put("id", id);
			json.put("alias", alias);
			JSONArray jsonItems=new JSONArray();
			JSONArray jsonRules=new JSONArray();
			json.put("pkey", key);
			json.put("keyGenerator", keyGenerator);
			json.put("items", jsonItems);
			json.put("rules", jsonRules);
			Collection<SchemaItem> c=items.values();
			Iterator<SchemaItem> it=c.iterator();
			while(it.hasNext()){
				SchemaItem si=it.next();
				// Putting at the item's index places it at its document position. With a repeated
				// id, the earlier slot stays null. The rules array is always written empty.
				jsonItems.put(si.getIndex(), si.json());
			}
		}catch(JSONException ex){
		}
		
		return json;
	}
}
