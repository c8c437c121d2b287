/*
 * Keeps a process-wide registry of dictionaries. setDictionaryHome loads the index file
 * Dictionaries.xml. getDic then finds a dic element by id, reads its definition file through
 * getDicDefine, creates the class named there and caches the instance. Because the cache and index
 * are static, setDictionaryHome must run before getDic returns anything. reload drops one cached
 * entry so the next getDic rebuilds it, reloadAll empties the cache and rereads the index, and
 * registerDic puts entries straight into the cache with no file.
 */
package ctd.util.dictionary;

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
 * 字典集定义与获取类
 *
 */
@SuppressWarnings("unchecked")
public class Dictionaries {

	private static Log logger = LogFactory.getLog(Dictionaries.class);
	private static HashMap<String, Dictionary> cache = new HashMap<String, Dictionary>();
	private static Element define;
	private static String dicHome;

	/**
	 * 内部字典定义文件 Dictionaries.xml ，作为初始化的配置文件。
	 * 
	 * @param path
	 */
	public static void setDictionaryHome(String path) {
		// dicHome is stored before the load is checked, so reloadAll retries the same path even
		// after a failed load.
		dicHome = path;
		String filename = dicHome + "/Dictionaries.xml";
		Document doc = XMLHelper.getDocument(filename);
		if (doc == null) {
			logger.error("init failed,can't get dictionaries define from "
					+ path);
			return;
		}
		define = doc.getRootElement();

		define.addAttribute("filename", filename);

	}

	/**
	 * 获取定义节点
	 * 
	 * @return
	 */
	public static Element getDefineElement() {
		return define;
	}

	/**
	 * 获取字典
	 * @param id
	 * @return
	 */
	public static synchronized Dictionary getDic(String id) {
		if (define == null)
			return null;
		Dictionary dic = cache.get(id);

		if (dic == null) {
			Document doc = getDicDefine(id);
			if (doc != null) {
				Element el = doc.getRootElement();
				String cls = el.attributeValue("class");
				try {
					// The class needs a public no-argument constructor; if creation fails, dic
					// stays null, nothing is cached and null is returned, so the next call tries
					// again.
					dic = (Dictionary) Class.forName(cls).newInstance();
				} catch (Exception e) {
					logger.fatal("can't init dic for[" + id + "]:"
							+ e.getMessage());

				}
				if (dic != null) {
					dic.setDefineDoc(doc);
					cache.put(id, dic);
				}
			} else {
				logger.error("dic [" + id + "] load failed.");
			}
		}

		return dic;
	}

	/**
	 * 释放指定字典缓存，下次获取时重新载入
	 * @param id
	 */
	public static synchronized void reload(String id) {
		if (cache.containsKey(id))
			cache.remove(id);
	}

	/**
	 * 重新加载内部字典定义文件 Dictionaries.xml ，更新配置并重新载入
	 */
	public static synchronized void reloadAll() {
		cache = new HashMap<String, Dictionary>();
		setDictionaryHome(dicHome);
	}

	public static Document getDicDefine(String id) {
		if (Dictionaries.define == null)
			return null;
		Element el = (Element) Dictionaries.define
				.selectSingleNode("dic[@id='" + id + "']");
		if (el == null)
			return null;

		// The definition file defaults to <id>.xml under dicHome: id "gender" with no define
		// attribute reads dicHome/gender.xml.
		String filename = dicHome
				+ "/"
				+ el.attributeValue("define", id + ".xml");

		File file = new File(filename);
		Document doc = XMLHelper.getDocument(filename);

		if (doc == null)
			return null;

		Element define = doc.getRootElement();

		Date dt = new Date(file.lastModified());
		DateFormat datetimeFormat = SimpleDateFormat.getDateTimeInstance();
		define.addAttribute("lastModi", datetimeFormat.format(dt));
		// class defaults to XMLDictionary, and lastModi records the file's modification time in
		// the default locale's date-time format.
		define.addAttribute("class", el.attributeValue("class",
				"ctd.util.dictionary.XMLDictionary"));
		define.addAttribute("filename", filename);

		return doc;
	}

	/**
	 * 注册到 Dictionaries(Runtime, 重启后就会消失)
	 * @param id
	 * @param doc
	 */
	public static void registerDic(String id, Document doc) {
		// The document is wrapped in an XMLDictionary that lives only in the cache, so reload or
		// reloadAll drops it and getDic then looks for a file definition instead.
		Dictionary dic = new XMLDictionary();
		dic.setDefineDoc(doc);
		registerDic(id, dic);
	}

	/**
	 * 注册字典
	 * @param id
	 * @param dic
	 */
	public static synchronized void registerDic(String id, Dictionary dic) {
		cache.put(id, dic);
	}
}
