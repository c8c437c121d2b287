package ctd.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 汉字拼音首字母转换
 */
public class PyConverter {

	/**
	 * Each Chinese character gives the first letter of its pinyin, e.g. "中华" gives "zh"; other
	 * characters are kept as they are.
	 */
	public static String getFirstLetter(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c);
			if (py != null && py.length > 0)
				sb.append(py[0].charAt(0));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
