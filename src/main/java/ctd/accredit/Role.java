/*
 * Reads a role definition document into a display name, free-form properties and three
 * authorization lists, then answers whether the role may use a given id under "apps", "service" or
 * "storage". setRoleDefineDoc fills the shared maps and must run before authorize can answer
 * anything but NO. Until then the lists are empty, so every lookup is negative. authorize picks
 * the list by resource name and delegates to it.
 */
package ctd.accredit;

import ctd.accredit.list.AccreditList;
import ctd.accredit.list.ApplicationWhiteList;
import ctd.accredit.list.StorageAccreditList;
import ctd.accredit.result.AuthorizeResult;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 角色: 由角色定义文件得到名称、扩充属性以及各资源(apps, service, storage)的授权列表
 * <pre>
 * &lt;role id="admin" name="..."&gt;
 *   &lt;proptities&gt;&lt;p name="..."&gt;...&lt;/p&gt;&lt;/proptities&gt;
 *   &lt;apps&gt;&lt;item id="app.module"/&gt;&lt;/apps&gt;
 *   &lt;service&gt;&lt;item id="simpleQuery"/&gt;&lt;/service&gt;
 *   &lt;storage&gt;&lt;item id="schema.item" acValue="0001"&gt;&lt;condition for="query"&gt;...&lt;/condition&gt;&lt;/item&gt;&lt;/storage&gt;
 * &lt;/role&gt;
 * </pre>
 */
public class Role {
	private static Log logger = LogFactory.getLog(Role.class);

	String id;
	String name;
	/**
	 * Filled from the p children of proptities; a repeated name keeps the last text, because put
	 * overwrites the earlier one.
	 */
	HashMap<String, String> props = new HashMap<String, String>();
	/**
	 * After a non-null document this holds an entry for each of the three resource names, even
	 * when a section is absent, because readList then returns the empty list it was given.
	 */
	HashMap<String, AccreditList> accredits = new HashMap<String, AccreditList>();

	public Role(String id) {
		this.id = id;
	}

	public String getRoleId() {
		return id;
	}

	public String getRoleName() {
		return name;
	}

	public boolean hasProperty(String name) {
		return props.containsKey(name);
	}

	public String getProperty(String name) {
		return props.get(name);
	}

	/**
	 * A null document is only logged, so the name stays null and every authorize call returns
	 * NegativeResult.
	 */
	public void setRoleDefineDoc(Document doc) {
		if (doc == null) {
			logger.error("init failed,can't init role[" + id + "]");
			return;
		}
		Element define = doc.getRootElement();
		// A role without a name attribute gets "", not null.
		name = define.attributeValue("name", "");
		Element pr = define.element("proptities");
		if (pr != null) {
			for (Iterator it = pr.elements("p").iterator(); it.hasNext();) {
				Element el = (Element) it.next();
				props.put(el.attributeValue("name"), el.getText());
			}
		}
		accredits.put("apps", readList(define.element("apps"), new ApplicationWhiteList()));
		// Services use the same whitelist as apps, so a dotted service id also matches its listed
		// ancestors and descendants.
		accredits.put("service", readList(define.element("service"), new ApplicationWhiteList()));
		accredits.put("storage", readList(define.element("storage"), new StorageAccreditList()));
	}

	private AccreditList readList(Element define, AccreditList list) {
		if (define == null)
			return list;
		for (Iterator it = define.elements("item").iterator(); it.hasNext();) {
			Element el = (Element) it.next();
			// Each item hands over both its id and its element: the storage list reads acValue and
			// conditions from the element, while the whitelist ignores it.
			list.add(el.attributeValue("id"), el);
		}
		return list;
	}

	/**
	 * 资源 resName 中 id 的授权结果; 未定义的资源或未列出的 id 为 NO
	 */
	public AuthorizeResult authorize(String resName, String id) {
		AccreditList list = accredits.get(resName);
		// Checking for a null id here keeps it away from the lists, which call startsWith and
		// lastIndexOf on it.
		if (list == null || id == null)
			return AuthorizeResult.NegativeResult;
		return list.authorize(id);
	}
}
