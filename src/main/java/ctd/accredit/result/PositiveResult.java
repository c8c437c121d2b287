/*
 * Stateless full-rights result: YES, value "1111" and no conditions. unite returns itself, so once
 * any role grants full access, combining it with other results cannot narrow it.
 */
package ctd.accredit.result;

import ctd.accredit.condition.Condition;
import ctd.accredit.list.AccreditList;

import java.util.ArrayList;
import java.util.List;

/**
 * 完全授权 (YES, "1111"), 没有条件; 与任何结果合并仍为完全授权
 */
public class PositiveResult implements AuthorizeResult {

	/**
	 * The context list is not kept; getContextList always returns null.
	 */
	public void setContextList(AccreditList conList) {
	}

	public AccreditList getContextList() {
		return null;
	}

	public int getResult() {
		return YES;
	}

	public int conditionCount() {
		return 0;
	}

	public List<Condition> getAllConditions() {
		return new ArrayList<Condition>();
	}

	public Condition getCondition(int i) {
		return null;
	}

	public String getAuthorizeValue() {
		return "1111";
	}

	public AuthorizeResult unite(AuthorizeResult rtr) {
		return this;
	}
}
