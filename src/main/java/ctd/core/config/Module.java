/*
 * Describes one module element. The constructor builds its Action objects in document order and
 * parses the initArgs/arg children into typed values. Application sets the index and owning
 * application after construction, and getFullId depends on that link. json() merges the element's
 * attributes with the parsed init args.
 */
package ctd.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供模块在程序运行期间的描述信息。
 *
 */
public class Module implements Sortable {
	private static Log logger = LogFactory.getLog(Module.class);
	private Element define;
	private HashMap<String,Object> initArgs=new HashMap<String, Object>();
	
	private HashMap<String,Action> actions=new HashMap<String, Action>();
	/**
	 * 模块编号ID
	 */
	private String id;
	
	private String fullId;
	
	/**
	 * 模块所在系统应用
	 */
	private Application application;
	
	private int index;
	
	/**
	 * Read from the type attribute with a default of 0, which equals MAIN_TYPE. A non-numeric
	 * value makes Integer.parseInt throw during construction.
	 */
	private int type; 
	
	/**
	 * 主模块类型
	 */
	public final static int MAIN_TYPE = 0;
	/**
	 * 子模块类型
	 */
	public final static int SUB_TYPE = 1;
	
	public void setIndex(int n){
		this.index=n;
	}
	public void setApp(Application app){
		this.application=app;
	}
	public int getIndex(){
		return this.index;
	}
	public int getType(){
		return type;
	}
	public String getFullId(){
		return this.application.getId()+"."+this.id;
	}
	/**
	 * 构造一个模块的信息
	 * @param define 该模块的配置节点
	 */
	@SuppressWarnings("unchecked")
	public Module(Element define){
		this.define=define;
		this.id=define.attributeValue("id");
		this.type = Integer.parseInt(define.attributeValue("type","0"));
		if(define==null)return;
		List<Element> els=define.elements("action");
		int n=els.size();
		for(int i=0;i<n;i++){
			Element el=els.get(i);
			String id=el.attributeValue("id");
			Action ac=new Action(el);
			// Each action gets this module as its owner, so Action.getFullId can build
			// app.module.action. A repeated action id replaces the earlier one.
			ac.setModule(this);
			ac.setIndex(i);
			actions.put(id, ac);
		}
		els=define.selectNodes("initArgs/arg");
		Iterator<Element> it=els.iterator();
		while(it.hasNext()){
			Element el=it.next();
			String name=el.attributeValue("name");
			// Arguments without a type stay strings. int and double are parsed and throw on bad
			// text. jo and ja values that fail to parse as JSON keep the raw text.
			String type=el.attributeValue("type","str");
			String s=el.getText();
			Object v=s;
			if(type.equals("int"))v=Integer.parseInt(s);
			if(type.equals("double"))v=Double.parseDouble(s);
			if(type.equals("jo")){
				try{
					v=new JSONObject(s);
				}catch(JSONException e){
					
				}
			}
			if(type.equals("ja")){
				try{
					v=new JSONArray(s);
				}catch(JSONException e){
					
				}
			}
			// An arg repeated by name keeps only its last value.
			this.initArgs.put(name, v);
		}
		
	}
	public Action getAction(String id){
		if(this.actions.containsKey(id)){
			return this.actions.get(id);
		}
		return null;
	}
	public HashMap<String,Action> getAllActions(){
		return this.actions;
	}
	public List<Action> getAllActionsList(){
		Comparator<Sortable> c = new SortComparator();
		List<Action> ls = new ArrayList<Action>();
		ls.addAll(this.actions.values());
		Collections.sort(ls,c);
		return ls;
	}
	/**
	 * 获取模块的编号ID
	 * @return ID
	 */
	public String getId(){
		return this.id;
	}
	
	public JSONObject json(){
		JSONObject json = new JSONObject();
		try{
			List<Attribute> attrs= define.attributes();
			Iterator<Attribute> it = attrs.iterator();
			while(it.hasNext()){
				Attribute attr = it.next();
				json.put(attr.getName(), attr.getText());
			}
			// Init args are added after the attributes, so an arg with the same name as an
			// attribute overwrites it in the JSON.
			Iterator<String> it1 = this.initArgs.keySet().iterator();
			while(it1.hasNext()){
				String name = it1.next();
				json.put(name, this.initArgs.get(name));
			}
		}catch(JSONException e){
			
		}
		return json;
	}
}
