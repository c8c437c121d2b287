/*
 * Maps each listed schema id or "schema.item" id to a prebuilt result while the role document is
 * read, then answers lookups from that map with one level of fallback. An item with full rights
 * and no conditions shares PositiveResult. Any other item gets its own UnderConditionResult, which
 * carries the acValue bits and the parsed conditions.
 */
package ctd.accredit.list;

import ctd.accredit.condition.Condition;
import ctd.accredit.condition.ConditionFactory;
import ctd.accredit.result.AuthorizeResult;
import ctd.accredit.result.UnderConditionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * 数据存储授权: 按表结构编号或 "表结构编号.项目编号" 授权, 项目未列出时取其表结构的授权。
 * acValue 按位: 0 删除, 1 修改, 2 新建, 3 查询
 */
public class StorageAccreditList implements AccreditList {
	private HashMap<String, AuthorizeResult> grants = new HashMap<String, AuthorizeResult>();

	/**
	 * condition is the listed id, param its define node holding acValue and condition children.
	 */
	public void add(String condition, Object param) {
		Element define = (Element) param;
		// An item without acValue means full rights.
		String acValue = define.attributeValue("acValue", "1111");
		List<Condition> cnds = new ArrayList<Condition>();
		for (Iterator it = define.elements("condition").iterator(); it.hasNext();) {
			cnds.add(ConditionFactory.createCondition((Element) it.next()));
		}
		// A repeated id replaces the earlier grant, so the last item listed wins.
		if (acValue.equals("1111") && cnds.isEmpty())
			grants.put(condition, AuthorizeResult.PositiveResult);
		else
			grants.put(condition, new UnderConditionResult(acValue, cnds));
	}

	public AuthorizeResult authorize(String param) {
		AuthorizeResult r = grants.get(param);
		// Only the last dot is cut off: "S.name" with no entry of its own falls back to "S", and
		// "S.a.b" falls back to "S.a", not to "S". The p > 0 test keeps an id starting with "."
		// from falling back to "".
		int p = param.lastIndexOf(".");
		if (r == null && p > 0)
			r = grants.get(param.substring(0, p));
		return r == null ? AuthorizeResult.NegativeResult : r;
	}
}
