/*
 * Describes one field of a schema from its item element. The constructor collects attributes into
 * a property map, turns an optional dic child into a dictionary reference and reads an optional
 * set child into assignment settings. getTypeValue and getStaticType defer to TypeValueUtil.
 * getDisplayValue maps stored codes to dictionary text, and json() produces the field description.
 */
package ctd.core.schema;

import ctd.util.dictionary.Dictionaries;
import ctd.util.dictionary.Dictionary;
import ctd.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表结构（Schema）上的一个项目（数据表中的字段）的描述信息。
 * 
 *
 */
public class SchemaItem {
	private static Log logger = LogFactory.getLog(SchemaItem.class);
	/**
	 * 如果该项目通过某个表达式计算出来，描述该表达式
	 */
	JSONArray exp;
	
	/**
	 * 基本属性信息表，是每个属性的信息
	 */
	HashMap<String,String> props;
	/**
	 * 是否由服务器端来计算值，也就是exp属性
	 */
	boolean assignOnServer;
	/**
	 * 是否可记录可以更新
	 */
	boolean canUpdate;
	
	boolean noList;
	/**
	 * 如果存在字典，引用字典的相关属性
	 * 
	 */
	JSONObject dic;
	/**
	 * 项目的编号ID
	 */
	String id;
	/**
	 * 项目的别名
	 */
	String alias;
	/**
	 * 项目的类型（字符，数字等）
	 */
	String type;
	String assignType;
	int index;

	/**
	 * 构造一个表结构（Schema）上的某个项目的描述信息
	 * @param define 该项目的配置文档
	 * @param index 项目序号
	 */
	public SchemaItem(Element define,int index) {
		if (define == null)
			return;
		
		this.index=index;
		id = define.attributeValue("id");
		type = define.attributeValue("type", "string");
		// update defaults to true and noList to false, so an item is updatable and listed unless
		// told otherwise.
		canUpdate = Boolean.parseBoolean(define.attributeValue("update","true"));
		noList = Boolean.parseBoolean(define.attributeValue("noList","false"));
		props = new HashMap<String, String>();
		Element el = define.element("dic");
		
		if (el != null) {
			dic = new JSONObject();
			
			String dicId = el.attributeValue("id", "");
			// Without a dic id, an empty dic element reuses the item id. A dic element with
			// children becomes an inline dictionary: it is removed from the item, wrapped in its
			// own document and registered under the parent element name plus the item id, e.g.
			// table_sex for item sex under a table element.
			if(dicId.equals("")){
				int n = el.elements().size();
				if(n==0){
					dicId = id;
				}else{
					dicId = define.getParent().getName()+"_"+id;
					define.remove(el);
					Document doc = DocumentHelper.createDocument(el);
					Dictionaries.registerDic(dicId, doc);
				}
			}
			
			// json() skips every key starting with an underscore, so _dicId stays internal.
			props.put("_dicId",dicId);
			try{
				dic.put("id", dicId);
			} catch (JSONException ex) {  
			}
			XMLHelper.ConvertAttrs(el,props,"_dic");
			XMLHelper.ConvertAttrs(el,dic,"");
		}
		el = define.element("set");
		if (el != null) {
			assignType = el.attributeValue("type", "exp");
			// run defaults to server, so a set element without run marks the item as evaluated on
			// the server.
			assignOnServer = el.attributeValue("run", "server").equals("server");
			
			XMLHelper.ConvertAttrs(el,props,"_assign");
			if(assignType.equals("exp")) {
				try{
				  // Only the default exp type parses the element text as a JSON array; bad JSON is
				  // logged and exp stays null.
				  exp = new JSONArray(el.getText());
				}catch(JSONException ex){
					logger.fatal("Exp json exception:"+ex.toString());
				}
			}
		}		
		// The item's own attributes are converted last, after the dic and set attributes.
		XMLHelper.ConvertAttrs(define,props,"");
	}

	/**
	 * 判断项目是否具有某个属性
	 * @param name 属性名
	 * @return 是（true）否（false）包含某种属性
	 */
	public boolean hasProperty(String name){
		return props.containsKey(name);
	}
	/**
	 * 获取项目的某个属性的值
	 * @param name 属性的名称
	 * @return 属性的值
	 */
	public String getProperty(String name){
		return props.get(name);
	}
	/**
	 * 获取项目的某个属性的值
	 * @param name 属性的名称
	 * @param def 默认值
	 * @return 属性的值
	 */
	public String getProperty(String name, String def) {
		if (!this.hasProperty(name))
			return def;
		return this.props.get(name);
	}

	public int getIndex(){
		return this.index;
	}
	public void setIndex(int i){
		this.index=i;
	}
	
	/**
	 * 获取项目的编号ID
	 * @return ID
	 */
	public String getId(){
		return this.id;
	}
	/**
	 * 获取项目的类型
	 * @return 类型
	 */
	public String getType(){
		return this.type;
	}
	/**
	 * 获得项目类型的值
	 * @return 所对应的静态类型
	 */
	public int getStaticType(){
		return TypeValueUtil.getStaticType(type);
	}
	/**
	 * 返回项目表达式
	 * @return JSON格式的表达式
	 */
	public JSONArray exp(){
		return this.exp;
	}
	/**
	 * 项目能否修改
	 * @return 是（true）否（false）可以修改该项目
	 */
	public boolean canUpdate(){
		return this.canUpdate;
	}
	/**
	 * 能否显示在列表中
	 * @return 是（true）否（false）显示在列表中
	 */
	public boolean canList(){
		return !this.noList;
	}
	/**
	 * 项目是否在服务器端测算
	 * @return 是（true）否（false）服务器端测算
	 */
	public boolean isEvalValue(){
		return this.assignOnServer;
	}
	
	/**
	 * 项目是否为编码值(字典引用)
	 * @return 是（true）否（false）编码值
	 */
	public boolean isCodedValue(){
		return dic!=null;
	}
	/**
	 * 项目对应的字典
	 * @return 字典
	 */
	public String getRefDic(){
		if(!isCodedValue())
			return null;
		return dic.optString("id");
	}
	/**
	 * 获取在页面的现实值
	 * @param v 值
	 * @return 所对应的显示文本
	 */
	public String getDisplayValue(Object v){
		// Without a dictionary reference, or when the dictionary is not found, the value is shown
		// as is, so null becomes the text null.
		if(dic==null)return String.valueOf(v);
		Dictionary d = Dictionaries.getDic(dic.optString("id"));
		if(d==null)return String.valueOf(v);
		String key = String.valueOf(v);
		String text = "";
		// A comma-separated value is translated part by part and rejoined, e.g. 1,3 gives the
		// texts of 1 and 3 joined by a comma. substring(1) cuts the leading comma the loop adds.
		if(key.indexOf(",")!=-1){
			String[] keys = key.split(",");
			StringBuffer sb = new StringBuffer();
			for(String s:keys){
				sb.append(",").append(d.getText(s));
			}
			text = sb.substring(1);
		}else{
		    text = d.getText(key);
		}
		
		return text;
	}
	/**
	 * 将字符串值转换为项目类型对应的值
	 * @param v 字符串值
	 * @return 相应类型的值
	 */
	public Object getTypeValue(String v){
		return TypeValueUtil.typeValue(type, v);
	}
	
	/**
	 * 获取项目的JSON格式说明信息
	 * @return json对象
	 */
	public JSONObject json(){
		JSONObject json = new JSONObject();
		try{
			Set keys = this.props.keySet();
			Iterator<String> it = keys.iterator();
			while(it.hasNext()){
				String key = it.next();
				if(key.charAt(0)=='_')continue;
				json.put(key, this.props.get(key));
			}
			if(dic!=null){
				json.put("dic", dic);
			}
			// evalOnServer appears only when true; false is expressed by leaving it out.
			if(assignOnServer){
				json.put("evalOnServer", true);
			}
		}catch(JSONException e){
		}
		return json;
	}
}
