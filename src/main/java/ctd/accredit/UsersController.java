/*
 * Loads a user index from UsersList.xml under a home directory and serves User objects built from
 * each user's own XML file, cached by id. getUser finds the entry via findUserElement, reads the
 * file through getUserDefine, which stamps lastModi and filename on the root, and builds the User,
 * whose roles come from RolesController; if that index is not loaded, the roles are null entries.
 * Users whose status property is removed are never returned.
 */
package ctd.accredit;

import ctd.util.xml.XMLHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * 用户数据加载管理类
 */
public class UsersController {
	
private static Log logger = LogFactory.getLog(UsersController.class);
	
	private static HashMap<String, User> cache = new HashMap<String, User>();
	
	private static Element define;
	
	private static String userHome;
	
	public static void setUsersHome( String path ) {
		userHome = path;
		String filename = userHome + "/UsersList.xml";
		Document doc = XMLHelper.getDocument( filename);
		if (doc == null) {
			logger.error("init failed,can't get UsersList define from" + path );
			return;
		}
		define = doc.getRootElement();
		define.addAttribute("filename", filename);
	}
	public static Element getDefineElement() {
		return define;
	}
	/**
	 * getUser:根据用户ID取得用户对象. <br/>
	 * @param id
	 * @return User
	 */
	public static User getUser( String id ) {
		if (define == null || id==null )
			return null;
		User user = cache.get(id);
		if (user == null){
			Document doc = getUserDefine(id);
			// A missing user is not cached and each later call repeats the lookup.
			if (doc == null){
				logger.fatal( "user[" + id + "] not found." );
				return null;
			}else{
				user = new User(id);
				user.setUserDefineDoc(doc);
			}
			cache.put( id, user);
		}
		// Checked on every call, cache hits included; a removed user is evicted, so each later
		// call rereads its file and, while it still says removed, returns null again.
		if("removed".equals(user.getProperty("status"))){
			cache.remove(id);
			return null;
		}
		return user;
	}
	
	public static User createUserByDefineXML( Document define ) {
		User user = new User(define.getRootElement().attributeValue("id"));
		user.setUserDefineDoc(define);
		return user;
	}
	/**
	 * Copies password, role list entries and properties; the clone is not cached.
	 */
	public static User cloneUser( User user, String id, String name  ) {
		User u = new User(id);
		u.name = name;
		u.password = user.password;
		u.roles.addAll(user.roles);
		u.props.putAll(user.props);
		return u;
	}

	public static Document getUserDefine( String id ) {
		if (UsersController.define == null)
			return null;

		Element el = findUserElement(String.valueOf(id));
		if (el == null)
			return null;
		
		String filename = userHome+"/";
		filename += el.attributeValue("define", id +".xml");
		File file = new File(filename);
		Document doc = XMLHelper.getDocument( filename);
		if ( doc == null )
			return null;
		Element define = doc.getRootElement();
		
		Date dt = new Date(file.lastModified());
	    DateFormat datetimeFormat = SimpleDateFormat.getDateTimeInstance();
	    define.addAttribute("lastModi", datetimeFormat.format(dt));
	    define.addAttribute("filename", filename);
		return doc;
	}

	private static Element findUserElement( String id ) {
		Iterator it = UsersController.define.elements("user").iterator();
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
	/**
	 * reloadAll:(重新加载所有缓存的用户). <br/>
	 */
	public static void reloadAll() {
		// Only user state is reset; roles cached in RolesController stay.
		cache = new HashMap<String,User>();
		setUsersHome( userHome );
	}


}
