package ctd.core.config;

import ctd.util.xml.XMLHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

/**
 * 提供系统获取应用程序配置文件中的类别信息。
 *
 */
public class AppConfigController {
	private static Log logger = LogFactory.getLog(AppConfigController.class);
	/**
	 * 缓存已经用过的Application对象，在reloadAll中要使用到该对象
	 */
	private static volatile HashMap<String,Application> cache = new HashMap<String,Application>();
	private static volatile Element define;
	private static String appHome;
	private static String title;
	/**
	 * 设置应用设置描述文件(Applications.xml)所在目录 
	 * @param path 配置存放路径 
	 */
	public static void setAppHome(String path){
		// Reads Applications.xml under the given directory. It caches one Application per app
		// element, keyed by id, with its position as the sort index; a repeated id replaces the
		// earlier one. The new define and cache replace the old ones only once the file is read,
		// so lookups meanwhile see the old ones; if the file can't be read, both are left unchanged.
		appHome = path;
		File file = new File(appHome+"/Applications.xml");
		Document doc = XMLHelper.getDocument(file);
		if(doc==null){
			logger.error("can't get define file from "+appHome);
			return;
		}
		Element define = doc.getRootElement();
		if(define==null)return;
		
		Date dt = new Date(file.lastModified());
		DateFormat datetimeFormat = SimpleDateFormat.getDateTimeInstance();
		// These two attributes exist only on the in-memory root, so callers of getDefineElement
		// see them among the file's own attributes.
		define.addAttribute("lastModi", datetimeFormat.format(dt));
		define.addAttribute("filename",file.getAbsolutePath());
		
		title = define.attributeValue("title","");
		
		HashMap<String,Application> apps = new HashMap<String,Application>();
		List<Element> els = define.elements("app");
		int n = els.size();
		for(int i=0;i<n;i++){
			Element el = els.get(i);
			String id = el.attributeValue("id");
			Application app = new Application(el);
			app.setIndex(i);
			apps.put(id,app);
		}
		cache = apps;
		AppConfigController.define = define;
	}
	
	public static Element getDefineElement(){
		return define;
	}
	
	public static String getTitle(){
		return title;
	}
	
	/**
	 * 根据模块ID查找模块
	 * @param id 模块ID
	 * @return 模块，找不到时返回null
	 */
	public static Module findModule(String id){
		// the id is bound as an XPath variable rather than concatenated into the expression
		XPath xpath = DocumentHelper.createXPath("//module[@id=$id]");
		SimpleVariableContext vars = new SimpleVariableContext();
		vars.setVariableValue("id", id);
		xpath.setVariableContext(vars);
		// The search covers the whole document, so the first module with this id in any app wins.
		// Its owning app is its parent element.
		Element el = (Element)xpath.selectSingleNode(define); 
		if(el==null)return null;
		String mId = el.attributeValue("id");
		String aId = el.getParent().attributeValue("id");
		// Relies on setAppHome having cached the parent app under this same id.
		return cache.get(aId).module(mId);
	}
	
	/**
	 * 获取所定义的应用类别
	 * @param id 应用类别ID
	 * @return 应用类别
	 */
	public static Application getApplication(String id){
		if(cache.containsKey(id)){
			return cache.get(id);
		}
		return null;
	}
	
	//reload application
	public static void reload(String id){
		// Any id rebuilds every application from the file.
		reloadAll();
	}
	
	//reload all application
	public static void reloadAll(){
		// setAppHome builds a new cache, so applications removed from the file no longer appear
		// after this rebuild.
		setAppHome(appHome);
	}
	
	public static HashMap<String,Application> getAll(){
		return cache;
	}
	
	public static List<Application> getAllApplicationList(){
		// Ordered by each application's position in Applications.xml.
		Comparator<Sortable> c = new SortComparator();
		List<Application> ls = new ArrayList<Application>();
		ls.addAll(cache.values());
		Collections.sort(ls,c);
		return ls;
	}
}
