/*
 * Answers context lookups from one bound User. The names userId, userName and instance give the
 * user's id, name or the object itself, "prop.x" reads user property x, and "role.x" reads
 * property x from the first role in list order that has it.
 */
package ctd.util.context;

import ctd.accredit.Role;
import ctd.accredit.User;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 提供用户信息的上下文类，特征: 绑定当前用户
 *
 */
public class UserContext extends Context {

	private User user;
	
	/**
	 * 构建上下文
	 * @param user
	 */
	public UserContext(User user) {
		this.user = user;
	}

	
	@Override
	public Object get(String name, JSONObject arg) {
		
		// A null user makes every name resolve to null.
		if (user == null)
			return null;
		
		if (name.equals("userId"))
			return user.getId();
		
		if (name.equals("userName"))
			return user.getName();
		
		if (name.equals("instance"))
			return user;
		
		int p = name.indexOf(".");

		String pkName = "";
		
		// A dotted name with any other prefix, or a role name no role holds, falls through to
		// null.
		if (p > -1) {

			pkName = name.substring(0, p);
			
			String prop = "";
			
			if (pkName.equals("prop")) {
				prop = name.substring(p+1);
				return user.getProperty(prop);
			}
			
			if (pkName.equals("role")) {
				prop = name.substring(p+1);
				List<Role> roles = user.getRoles();
				for (Iterator<Role> it = roles.iterator(); it.hasNext(); ) {
					Role r = it.next();
					if (r.hasProperty(prop))
						return r.getProperty(prop);
				}
			}
		}
		
		return null;
	}
	
}
