/*
 * Describes one action element of a module. The constructor reads its id, name and script
 * attributes. Module sets the owning module and the action's position afterwards. json() exposes
 * every attribute of the element as text.
 */
package ctd.core.config;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供在程序运行期间，使用到的某个action的描述信息
 *
 */
public class Action implements Sortable {
	private static Log logger = LogFactory.getLog(Action.class);
	/**
	 * 配置文件节点
	 */
	private Element define;
	
	/**
	 * 模块内的id
	 */
	private String id;
	/**
	 * 所属模块
	 */
	private Module module;
	
	/**
	 * 名称
	 */
	private String name;
	/**
	 * 服务处理的脚本，交给哪个服务来处理请求
	 */
	private String script;
	private int index;
	
	/**
	 * 构造一个Action说明
	 * @param define Action配置节点
	 */
	public Action(Element define){
		this.define=define;
		this.id=define.attributeValue("id");
		// When no name attribute is given, the name falls back to the id.
		this.name=define.attributeValue("name", id);
		this.script=define.attributeValue("script");
	}
	public void setIndex(int n){
		this.index=n;
	}
	public int getIndex(){
		return this.index;
	}
	public void setModule(Module m){
		this.module=m;
	}
	/**
	 * Needs setModule first. It joins the module's full id and this id, e.g. app sys, module m1
	 * and action save give sys.m1.save.
	 */
	public String getFullId(){
		return this.module.getFullId()+"."+this.id;
	}
	/**
	 * 获取Action编号ID
	 * @return ID
	 */
	public String getId(){
		return this.id;
	}
	
	public JSONObject json(){
		JSONObject json= new JSONObject();
		try{
			List<Attribute> attrs=this.define.attributes();
			Iterator<Attribute> it=attrs.iterator();
			while(it.hasNext()){
				Attribute attr=it.next();
				json.put(attr.getName(),attr.getText());
			}
		}catch(JSONException e){
			
		}
		return json;
	}
}
