package ctd.util.dictionary;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;

public interface Dictionary {

	/**
	 * Passed as sliceType to getSlice; TableDictionary ignores it.
	 */
	public static final int SLICE_ALL = 0;
	public static final int SLICE_ALL_LEAF = 1;
	public static final int SLICE_ALL_FOLDER = 2;

	/**
	 * Each implementation decides how to use these values together with parentKey.
	 */
	public static final int SLICE_CHILD_ALL = 3;
	public static final int SLICE_CHILD_LEAF = 4;
	public static final int SLICE_CHILD_FOLDER = 5;
	
	/**
	 * 定义字典
	 * @param doc
	 */
	public void setDefineDoc(Document doc);

	/**
	 * 得到字典文本内容
	 * @param key
	 * @return
	 */
	public String getText(String key);
	
	/**
	 * 得到字典内容的扩展信息
	 * @param key
	 * @param propName
	 * @return
	 */
	public String getPropEx(String key, String propName);

	/**
	 * 取得字典的切片
	 * @param parentKey
	 * @param sliceType
	 * @param queryText
	 * @param start
	 * @param limit
	 * @return
	 */
	public List<DictionaryItem> getSlice(String parentKey, int sliceType,
			String queryText, int start, int limit);

	/**
	 * 完整内容集合
	 * @return
	 */
	public HashMap<String, DictionaryItem> items();
}
