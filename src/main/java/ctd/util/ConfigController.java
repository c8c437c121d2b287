/*
 * Loads an XML root file whose child elements map ids to further XML files, and parses those files
 * on request. setRootFile must run first, and it keeps the file name and root element in static
 * fields, so every instance and the static getChildDoc share them. The id cache can be cleared for
 * one id or all at once.
 */
package ctd.util;

import ctd.util.xml.XMLHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class ConfigController {
	private static Log logger = LogFactory.getLog(ConfigController.class);
	private static HashMap<String, Object> cache = new HashMap<String, Object>();
	private static String rootFileName;
	private static Element define;
	public void setRootFile(String fileName) {
		rootFileName = fileName;
		Document doc = XMLHelper.getDocument(rootFileName);
		// On failure the earlier root element, if any, stays in place, while the file name has
		// already been replaced.
		if (doc == null) {
			logger.error("init failed,can't get config file from:"
					+ rootFileName);
			return;
		} else {
			define = doc.getRootElement();
		}

	}
	
	public void resetRootFile(){
		setRootFile(rootFileName);
	}
	
	public void reload(String id){
		if(cache.containsKey(id)){
			cache.remove(id);
		}
	}
	
	public void reloadAll(){
		cache = new HashMap<String, Object>();
	}

	static Document getChildDoc(String id) {
		if(define==null){
			return null;
		}
		Element el = (Element) define.selectSingleNode("*[@id='" + id + "']");
		if (el == null)
			return null;
		int p = rootFileName.lastIndexOf("/");
		// keep the trailing separator so child file names resolve inside the root's directory
		String rootHome = rootFileName.substring(0, p + 1);
		// With root "conf/app.xml" and an element with id="db" and no file attribute, this gives
		// "conf/db.xml"; if the root name has no slash the result is just "db.xml".
		String filename = rootHome
				+ el.attributeValue("file", id + ".xml");
		File file=new File(filename);
		Document doc = XMLHelper.getDocument(filename);
		if (doc == null) {
			return null;
		} else {
			Element define = doc.getRootElement();
			Date dt=new Date(file.lastModified());
			DateFormat datetimeFormat=SimpleDateFormat.getDateTimeInstance();
			// The file's modification time is stamped on the returned root as lastModi, in the
			// default locale's date-time style.
			define.addAttribute("lastModi", datetimeFormat.format(dt));
			return doc;
		}
	}
}
