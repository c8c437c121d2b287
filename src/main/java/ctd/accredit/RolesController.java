/*
 * Loads a role index from RolesList.xml under a home directory and serves Role objects built
 * lazily from each role's own XML file, cached by id. setRolesHome must succeed first; until then
 * getRole, getChildRoles and getRoleDefine return null. getRole finds the index entry through
 * findRoleElement, reads the role file via getRoleDefine, which stamps the root with lastModi and
 * filename, and caches the Role; reload and reloadAll discard cached roles.
 */
package ctd.accredit;

import ctd.util.xml.XMLHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class RolesController {
	private static Log logger = LogFactory.getLog(RolesController.class);
	
	private static HashMap<String, Role> cache = new HashMap<String, Role>();
	
	/**
	 * Root of the index; null until a load succeeds, and a failed later load leaves the previous
	 * root in place.
	 */
	private static Element define;
	
	private static String roleHome;
	
	public static void setRolesHome( String path ) {
		roleHome = path;
		String filename = roleHome + "/RolesList.xml";
		Document doc = XMLHelper.getDocument( filename);
		if (doc == null) {
			logger.error("init failed,can't get RoleList define from" + path );
			return;
		}
		define = doc.getRootElement();
		define.addAttribute("filename", filename);
	}
	public static Element getDefineElement() {
		return define;
	}
	
	public static Role getRole( String id ) {
		if (define == null || id==null )
			return null;
		// A cache hit skips the file, so edits on disk appear only after reload or reloadAll.
		Role role = cache.get(id);
		if (role == null){
			Document doc = getRoleDefine(id);
			if (doc != null) {
				role = new Role(id);
				role.setRoleDefineDoc(doc);  
				cache.put( id, role);
			}else{
				// A missing role is not cached, so every later call repeats the lookup.
				logger.fatal("role id[" + id + "] not found." );				
			}
		}
		return role;
	}
	public static List<Role> getChildRoles(String id){
		if ( define == null || id==null )
			return null;
		List<Role> roles = new  ArrayList<Role>();
		
		List nodes = define.elements("role");
		Iterator it = nodes.iterator();
		while (it.hasNext()) {
			Element el = (Element)it.next();
			// Children are index entries whose parent attribute equals id exactly, in index order;
			// an entry whose file fails to load adds null.
			if (!id.equals(el.attributeValue("parent")))
				continue;
			String sid = el.attributeValue("id");
			roles.add(getRole(sid));
		}
		return roles;
	}
	public static Role createRoleByDefineXML( Document define ) {
		Role role = new Role(define.getRootElement().attributeValue("id"));
		role.setRoleDefineDoc(define);
		return role;
	}
	public static Role cloneRole( Role role, String id, String name ) {
		Role r = new Role(id);
		r.name = name;
		r.props.putAll(role.props);
		r.accredits.putAll(role.accredits);
		return r;
	}

	public static Document getRoleDefine( String id ) {
		if (RolesController.define == null)
			return null;
		Element el = findRoleElement(String.valueOf(id));
		if (el == null)
			return null;
		String filename = roleHome+"/";
		// Without a define attribute the file defaults to the id, e.g. id admin gives
		// roleHome/admin.xml.
		filename += el.attributeValue("define", id +".xml");
		File file = new File(filename);
		Document doc = XMLHelper.getDocument( filename);
		if ( doc == null )
			return null;
		Element define = doc.getRootElement();
		
		Date dt = new Date(file.lastModified());
	    DateFormat datetimeFormat =
	         SimpleDateFormat.getDateTimeInstance();
	    define.addAttribute("lastModi", datetimeFormat.format(dt));
	    define.addAttribute("filename", filename);
		return doc;
	}

	private static Element findRoleElement( String id ) {
		Iterator it = RolesController.define.elements("role").iterator();
		while (it.hasNext()) {
			Element el = (Element) it.next();
			if (id.equals(el.attributeValue("id")))
				return el;
		}
		return null;
	}

	public static void reload( String id ) {
		if (cache.containsKey(id)) {
			cache.remove(id);
		}
	}
	public static void reloadAll() {
		// The cache is replaced before the index is reread, so later getRole calls rebuild against
		// the new index.
		cache = new HashMap<String,Role>();
		setRolesHome( roleHome );
	}
}
