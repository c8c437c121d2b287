/*
 * Holds a user built from an XML define document: id, name, password, resolved roles and extension
 * properties. setUserDefineDoc resolves each listed role id through RolesController.getRole, then
 * reads password, name and the proptities entries. authorize asks every role and merges the
 * partial results with unite; json exports id, name and non-null roles.
 */
package ctd.accredit;

import ctd.accredit.result.AuthorizeResult;

import java.util.ArrayList;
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
 * 以角色为基础的权限系统中，用户身份分配权限后得到的实体
 */
public class User {
	private static Log logger = LogFactory.getLog(User.class);
	
	/**
	 * 用户ID唯一
	 */
	String id;
	/**
	 * 用户名为用户给定名称，并不唯一
	 */
	String name;
	/**
	 * 密码
	 */
	String password;
	/**
	 * 用户拥有的角色列表，
	 * 授权功能遍历角色列表，取得该用户的权限列表 
	 */
	List<Role> roles;
	/**
	 * 扩展属性
	 */
	HashMap<String,String> props= new HashMap<>();
	
	public User( String id ){
		super();
		this.id = id;
		this.roles = new ArrayList<Role>();
	}

	public String getId() {
		return id;
	}
	public String getName() {
		return this.name;
	}
	public boolean hasProperty( String name ) {
		return props.containsKey(name);
	}
	public void setProperty( String name , String value ) {
		props.put(name, value);
	}
	public String getProperty( String name ) {
		return props.get(name);
	}
	public List<Role> getRoles(){
		return roles;
	}
	
	public void setUserDefineDoc( Document doc ) {
		if ( doc == null ) {
			logger.error( "init failed,can't init user[" + id+"]" );
			return;
		}
		Element define = doc.getRootElement();
		if (define == null)
			return;
		
		Element re = define.element("roles");
		List els = re.elements("role");
		Iterator it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			// Unknown ids resolve to null, so the role list can hold null entries.
			roles.add(RolesController.getRole(el.attributeValue("id")));
		}
		// Name defaults to the empty string when absent; without a password no logon is accepted.
		password = define.attributeValue("password");
		name = define.attributeValue("name", "");
		Element pr = define.element("proptities");//扩充属性
		if (pr == null)
			return;
		els = pr.elements("p");
		it = els.iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			// A repeated property name keeps the last value.
			props.put(el.attributeValue("name"), el.getText());
		}
	}
	
	public boolean validatePassword( String psw) { 
		// Comparison is exact and case-sensitive.
		return this.password != null && this.password.equals(psw);
	}
	
	/**
	 * 根据的某功能点查询用户功能权限，合并各角色的授权结果
	 * @param resName 功能点
	 * @param doId 操作ID
	 */
	public AuthorizeResult authorize(String resName, String doId) {
		AuthorizeResult result = null;
		
		Iterator<Role> itr = roles.iterator();
		while (itr.hasNext()) {
			Role role = itr.next();
			// One null role makes the whole answer null, even after other roles granted access.
			if (role == null)
				return null;
			AuthorizeResult part = role.authorize(resName, doId);
			// The first role's result is used as is and each later one folded in, so roles A, B, C
			// give a.unite(b).unite(c); no roles gives null.
			if (result == null)
				result = part;
			else
				result = result.unite(part);
		}
		return result;
	}
	
	public JSONObject json(){
		JSONObject json = new JSONObject();
		try {
			json.put("uid", id);
			json.put("name", getName());
			JSONArray roleArray = new JSONArray();
			Iterator<Role> itr = roles.iterator();
			while(itr.hasNext()){
				Role role = itr.next();
				// Null roles are skipped here, unlike in authorize.
				if (role == null)
					continue;
				JSONObject roleJson = new JSONObject();
				roleJson.put("id", role.getRoleId());
				roleJson.put("name", role.getRoleName());
				roleArray.put(roleJson);
			}
			json.put("role", roleArray);
		} catch (JSONException e) {
		}
		// A JSONException is ignored, so the object holds whatever keys were put before it.
		return json;
	}
	
	
}
