/*
 * Loads and caches Schema objects by id. getSchema reads the file from the schema directory on
 * first use and keeps the result until reload or reloadAll drops it. The synchronized methods
 * guard the shared cache.
 */
package ctd.core.schema;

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

/**
 * 提供系统获得应用表结构的类别信息 
 *
 */
public class SchemaController {
	private static Log logger = LogFactory.getLog(SchemaController.class);
	/**
	 * 缓存已经获得过的应用表结构类别信息。
	 */
	private static HashMap<String,Schema> cache=new HashMap<String,Schema>();
	private static String schemaHome;
	/**
	 * 设置表结构描述文件所在目录
	 * @param path 表结构描述文件存放路径
	 */
	public static void setSchemaHome(String path){
		// A trailing slash is added so ids can be appended directly.
		schemaHome = path+"/";
	}
	
	public static String getSchemaHome(){
		return schemaHome;
	}
	/**
	 * 根据给定的schema编号，返回一个Schema，如果缓存中没有，将变量入缓
	 * 存并且返回。如果文件中不存在，将返回null
	 * 
	 * @param id schema编号
	 * @return Schema类对象
	 */
	public static synchronized Schema getSchema(String id) {
		Schema schema = cache.get(id);
		if (schema == null) {
			Document doc = getSchemaDefine(id);
			if (doc != null) {
				// Only successful loads are cached, so a missing file is looked up again on the
				// next call.
				schema = new Schema(doc);
				cache.put(id, schema);
			}
			else {
				logger.fatal("schema id[" + id + "] not found or unreadable.");
			}
		}
		
		return schema;
	}
    
	public static synchronized void reload(String id){
		if(cache.containsKey(id)){
			cache.remove(id);
		}
	}
	//reload all schemas
	public static synchronized void reloadAll(){
		// reset
		cache = new HashMap<String,Schema>();
	}
	/**
	 * 获取某种应用程序id的表结构描述文档Document对象
	 * 
	 * @param id
	 *            应用程序id
	 * @return 表结构描述文件的Document对象；如果不存在，将返回null
	 */
	public static Document getSchemaDefine(String id) {
		Document doc=null;
		// A dotted id maps to subdirectories, e.g. sys.user reads sys/user.xml under the home. A
		// leading dot is not replaced, because indexOf must be above 0.
		if(id.indexOf(".")>0){
			id = id.replace('.', File.separatorChar);
		}
		try{
			File file = new File(schemaHome+id + ".xml");
			doc = XMLHelper.getDocument(file);
			Element define = doc.getRootElement();
			Date dt = new Date(file.lastModified());
			DateFormat datetimeFormat = SimpleDateFormat.getDateTimeInstance();
			define.addAttribute("lastModi", datetimeFormat.format(dt));
			define.addAttribute("filename",file.getAbsolutePath());
		}catch(Exception e){
			return null;
		}
		return doc;
	}

}
