/*
 * Wraps one app element. The constructor builds a Module for every module child and gives each its
 * position and a back reference to this Application, so Module.getFullId can prefix the app id.
 * Modules are kept in a map by id, and getAllModulesList returns them in document order via
 * SortComparator. json() copies the element's attributes as text.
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供应用程序的信息，如名称
 *
 */
public class Application implements Sortable {
	private static Log logger = LogFactory.getLog(Application.class);
	private Element define;
	/**
	 * 子系统的编号ID
	 */
	private String id;
	/**
	 * 缓存该子系统下的功能模块
	 */
	private HashMap<String,Module> modules=new HashMap<String, Module>();
	private int index;

	public Application(Element define) {
		this.define = define;
		// A null element leaves the id null and the module map empty.
		if(define==null)return;
		this.id = define.attributeValue("id");
		List<Element> els = define.elements("module");
		int n = els.size();
		for (int i = 0; i < n; i++) {
			Element el = els.get(i);
			String id = el.attributeValue("id");
			Module module = new Module(el);
			module.setIndex(i);
			module.setApp(this);
			// A repeated module id replaces the earlier module in the map, so only the last one is
			// kept.
			modules.put(id, module);
		}
	}

	/**
	 * 获取子系统下的某个模块
	 * @param id 模块编号ID
	 * @return 该模块的说明
	 */
	public Module module(String id) {
		if (modules.containsKey(id)) {
			return modules.get(id);
		}
		return null;
	}
	/**
	 * 获取子系统的编号
	 * @return ID
	 */
	public String getId(){
		return this.id;
	}
	public void setIndex(int n){
		this.index=n;
	}
	public int getIndex(){
		return this.index;
	}
	/**
	 * 获取子系统下所有的模块
	 * @return 模块的HashMap缓存，键为模块编号ID
	 */
	public HashMap<String,Module> getAllModules(){
		return this.modules;
	}
	public List<Module> getAllModulesList(){
		// Sorting by index restores document order, which the HashMap does not keep.
		Comparator<Sortable> c = new SortComparator();
		List<Module> ls = new ArrayList<Module>();
		ls.addAll(this.modules.values());
		Collections.sort(ls,c);
		return ls;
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
		}catch(JSONException e){
			
		}
		return json;
	}
}
