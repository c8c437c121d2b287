package ctd.util.xml;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * XML 文档读取与属性复制工具
 */
public class XMLHelper {
	private static Log logger = LogFactory.getLog(XMLHelper.class);

	/**
	 * Null when the file is missing or can't be parsed.
	 */
	public static Document getDocument(File file) {
		if (file == null || !file.isFile())
			return null;
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			logger.error("read xml file[" + file + "] failed:" + e.getMessage());
			return null;
		}
	}

	public static Document getDocument(String filename) {
		return getDocument(new File(filename));
	}

	/**
	 * Copies every attribute of el into props. With a prefix the key is the prefix followed by the
	 * attribute name with its first letter upper-cased, e.g. "_dic" and "parentKey" give
	 * "_dicParentKey".
	 */
	public static void ConvertAttrs(Element el, HashMap<String, String> props, String prefix) {
		for (Iterator it = el.attributeIterator(); it.hasNext();) {
			Attribute attr = (Attribute) it.next();
			props.put(keyName(attr.getName(), prefix), attr.getValue());
		}
	}

	public static void ConvertAttrs(Element el, JSONObject json, String prefix) {
		for (Iterator it = el.attributeIterator(); it.hasNext();) {
			Attribute attr = (Attribute) it.next();
			try {
				json.put(keyName(attr.getName(), prefix), attr.getValue());
			} catch (JSONException e) {
			}
		}
	}

	private static String keyName(String name, String prefix) {
		if (prefix == null || prefix.length() == 0)
			return name;
		return prefix + name.substring(0, 1).toUpperCase() + name.substring(1);
	}
}
