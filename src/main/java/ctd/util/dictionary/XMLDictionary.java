/*
 * Loads a dom4j document of nested item elements into a map from key to DictionaryItem, then
 * answers key lookups and tree slices. setDefineDoc walks every item in document order. It fills
 * in missing keys on the elements themselves, copies extra attributes as properties, marks items
 * that have child elements as folders and records the parent's key. getSlice picks one of six
 * XPath queries by slice type; each builds its path with getXPath, runs it against the kept root
 * element, and maps each matched element back to its map entry through the key attribute.
 * setDefineDoc must therefore run first; until then every slice returns null.
 */
package ctd.util.dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class XMLDictionary implements Dictionary{
	private static Log logger = LogFactory.getLog(XMLDictionary.class);
	
	/**
	 * Keyed by each item's key; an item whose key repeats an earlier one replaces that entry.
	 * items() hands out this same live map.
	 */
	HashMap<String, DictionaryItem> items = new HashMap<String, DictionaryItem>();
	/**
	 * Root element used by every slice query; it stays null until setDefineDoc gets a non-null
	 * document with a root.
	 */
	private Element define;
	
	public void setDefineDoc(Document doc){
		// A null document only logs, so any map and root from an earlier call stay in place.
		if(doc==null){
			logger.error("init failed,can't get dic define");
			return;
		}

		this.define = doc.getRootElement();
		if(this.define==null)
			return;
		
		// The "//item" path matches items at any depth in document order, which fixes the position
		// count used for fallback keys.
		List els = this.define.selectNodes("//item");
		Iterator it = els.iterator();
		int count = 0;
		while( it.hasNext()) {			
			Element el = (Element) it.next();
			count++;
			// A missing key falls back to the item's 1-based position in that order, e.g. the
			// third item becomes "3", and is set on the element, where the slices look it up.
			String key = el.attributeValue("key",String.valueOf(count));
			el.addAttribute("key", key);
			// A missing text attribute becomes the empty string.
			String text = el.attributeValue("text","");
			DictionaryItem item = new DictionaryItem(key,text);
			List attrs = el.attributes();
			Iterator attrIt = attrs.iterator();			
			while(attrIt.hasNext()){
				Attribute atr = (Attribute)attrIt.next();
				String name = atr.getName();
				// Key and text are held by the item itself, so the properties keep only the other
				// attributes.
				if(name.equals("key")||name.equals("text"))
					continue;
				item.setProperty(name, atr.getStringValue());
			}
			
			// Any child element counts, not only items; leaves get no folder property at all.
			if(el.elements().size()>0)
				item.setProperty("folder", "true");
			
			// A top-level item gets its root element's key, or "" if the root has none; an element
			// with no parent element gets no parent property.
			Element parent = el.getParent();
			if(parent!=null){
				String pKey = parent.attributeValue("key","");
				item.setProperty("parent", pKey);
			}
			
			items.put(key, item);
		}
	}
	
	/**
	 * Unknown keys give null, while a known key whose property is null comes back as the text
	 * "null" through String.valueOf.
	 */
	public String getPropEx(String key,String propName){
		if(!items.containsKey(key))
			return null;
		return String.valueOf(items.get(key).getProperty(propName));
	}
	/**
	 * start and limit are not used, and any unlisted slice type falls back to all items under the
	 * parent.
	 */
	public List<DictionaryItem> getSlice(String parentKey,int sliceType,String query,int start,int limit){
		switch(sliceType){
			case SLICE_ALL:
				return this.getAllItems(parentKey, query);
			case SLICE_ALL_LEAF:
				return this.getAllLeaf(parentKey, query);
			case SLICE_ALL_FOLDER:
				return this.getAllFolder(parentKey, query);
			case SLICE_CHILD_ALL:
				return this.getAllChild(parentKey, query);
			case SLICE_CHILD_LEAF:
				return this.getChildLeaf(parentKey, query);
			case SLICE_CHILD_FOLDER:
				return this.getChildFolder(parentKey, query);
				
			default:
				return this.getAllItems(parentKey, query);
		}
	}
	
//==========================
//	private - utils
//==========================	
	/*
	 * 将字符串转为XPath字面量,含单引号时用concat拼接
	 */
	private static String xpathLiteral(String value){
		// Example: a'b"c holds both quote kinds, so it splits on the single quote into "a" and
		// "b\"c" and becomes concat('a',"'",'b"c'); the -1 limit keeps a trailing empty part, so a
		// final quote still appears.
		if(value.indexOf('\'')<0)
			return "'"+value+"'";
		if(value.indexOf('"')<0)
			return "\""+value+"\"";
		StringBuilder sb = new StringBuilder("concat(");
		String[] parts = value.split("'", -1);
		for(int i=0;i<parts.length;i++){
			if(i>0)
				sb.append(",\"'\",");
			sb.append("'").append(parts[i]).append("'");
		}
		sb.append(")");
		return sb.toString();
	}
	
	private String getXPath(String query,String exCnd){

		String xpath = "item";
		if(query!=null&&query.length()>0){
			String p = "@text";
			if(query.startsWith(".")){
				p = "@key";
				query = query.substring(1);
			}
			xpath = "item[contains("+p+"," + xpathLiteral(query)+")";
			if(exCnd!=null)
				xpath += " and "+exCnd;
			xpath += "]";
		}else{
			if(exCnd!=null)
				xpath += "["+exCnd+"]";
		}
			
		return xpath;
	}	
	
	private List<DictionaryItem> getAllItems(String parentKey,String query){
		if (define==null)
			return null;
		
		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();

		List els = null;
		String xpath = getXPath(query,null);
		
		// With a parent key, the path matches descendants at any depth below every item carrying
		// that key; without one, it matches all items in the document.
		if(parentKey!= null&&parentKey.length()>0)
			els = define.selectNodes("//item[@key="+xpathLiteral(parentKey)+"]//" + xpath);			
		else
			els = define.selectNodes("//" + xpath);
		
		if(els == null) return ls;
		
		Iterator it = els.iterator();
		while( it.hasNext()) {
			Element el = (Element) it.next();
			// setDefineDoc wrote a key onto every item element, so the lookup finds its entry;
			// elements that share a key both yield the same item.
			ls.add(this.items.get(el.attributeValue("key")));
		}		
		return ls;
	}
	
	/*
	 * 某个节点下的直接子节点
	 */
	private List<DictionaryItem> getAllChild(String parentKey,String query){
		// Without a parent key, the relative path runs from the root element, so only the root's
		// direct item children match.
		if (define==null)
			return null;
		
		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();

		List els = null;		
		String xpath = getXPath(query,null);
		
		if(parentKey!= null&&parentKey.length()>0)
			els = define.selectNodes("//item[@key="+xpathLiteral(parentKey)+"]/" + xpath);
		else
			els = define.selectNodes( xpath);
		if(els == null) return ls;
		Iterator it = els.iterator();
		while( it.hasNext()) {
			Element el = (Element) it.next();
			ls.add(this.items.get(el.attributeValue("key")));
		}		
		return ls;
	}	
	
	
	
	/*
	 * 返回下所有的叶子节点
	 */
	private List<DictionaryItem> getAllLeaf(String parentKey,String query){
		if (define==null)
			return null;
		
		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
		List els = null;
		String xpath = getXPath(query,"count(./*) = 0");
		
		if(parentKey!= null&&parentKey.length()>0)
			els = define.selectNodes("//item[@key="+xpathLiteral(parentKey)+"]//" + xpath);
		else
			els = define.selectNodes("//" + xpath);
		
		if(els == null) return ls;
		Iterator it = els.iterator();
		while( it.hasNext()) {
			Element el = (Element) it.next();
			ls.add(this.items.get(el.attributeValue("key")));
		}		
		return ls;
	}	
	
	/*
	 * 返回下所有的目录节点
	 */
	private List<DictionaryItem> getAllFolder(String parentKey,String query){
		if (define==null)
			return null;
		
		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
		List els = null;
		
		String xpath = getXPath(query,"count(./*) > 0");

		if(parentKey!= null&&parentKey.length()>0)
			els = define.selectNodes("//item[@key="+xpathLiteral(parentKey)+"]//" + xpath);
		else
			els = define.selectNodes("//" + xpath);
		
		if(els == null) return ls;
		Iterator it = els.iterator();
		while( it.hasNext()) {
			Element el = (Element) it.next();
			ls.add(this.items.get(el.attributeValue("key")));
		}		
		return ls;
	}	
	
	/*
	 * 返回下所有的子目录
	 */
	private List<DictionaryItem> getChildFolder(String parentKey,String query){
		if (define==null)
			return null;
		
		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
		List els = null;
		
		// Direct children only: a single "/" after the parent, or the root's own children when no
		// parent is given.
		String xpath = getXPath(query,"count(./*) > 0");

		if(parentKey!= null&&parentKey.length()>0)
			els = define.selectNodes("//item[@key="+xpathLiteral(parentKey)+"]/" + xpath);
		else
			els = define.selectNodes(xpath);
		
		if(els == null) return ls;
		Iterator it = els.iterator();
		while( it.hasNext()) {
			Element el = (Element) it.next();
			ls.add(this.items.get(el.attributeValue("key")));
		}		
		return ls;
	}	
	
	/*
	 * 返回下所有的子叶节点
	 */
	private List<DictionaryItem> getChildLeaf(String parentKey,String query){
		if (define==null)
			return null;
		
		List<DictionaryItem> ls = new ArrayList<DictionaryItem>();
		List els = null;
		// Leaf test as in getAllLeaf, limited to direct children.
		String xpath = getXPath(query,"count(./*) = 0");
		
		if(parentKey!= null&&parentKey.length()>0)
			els = define.selectNodes("//item[@key="+xpathLiteral(parentKey)+"]/" + xpath);
		else
			els = define.selectNodes(xpath);
		
		if(els == null) return ls;
		Iterator it = els.iterator();
		while( it.hasNext()) {
			Element el = (Element) it.next();
			ls.add(this.items.get(el.attributeValue("key")));
		}		
		return ls;
	}	
	
	/**
	 * Unknown keys give "" here, where getPropEx gives null.
	 */
	public String getText(String key){
		if(this.items.containsKey(key))
			return this.items.get(key).getText();
		else
			return "";	
	}
	
	/**
	 * Changes made to the returned map change what every lookup and slice returns.
	 */
	public HashMap<String, DictionaryItem> items(){
		return this.items;
	}

}
