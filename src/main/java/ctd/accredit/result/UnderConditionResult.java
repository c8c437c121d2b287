/*
 * Conditional result: a per-position acValue string plus the conditions that limit it. The context
 * list is only stored and handed back. unite combines two conditional results into a new one and
 * leaves both inputs unchanged.
 */
package ctd.accredit.result;

import ctd.accredit.condition.Condition;
import ctd.accredit.list.AccreditList;

import java.util.ArrayList;
import java.util.List;

/**
 * 有条件授权 (UNDERCONDITION): 按位的 acValue 与条件列表
 */
public class UnderConditionResult implements AuthorizeResult {
	private AccreditList contextList;
	private String acValue;
	private List<Condition> conditions;

	public UnderConditionResult(String acValue, List<Condition> conditions) {
		this.acValue = acValue;
		// The list is stored as given, so later changes by the caller show through conditionCount
		// and getCondition.
		this.conditions = conditions;
	}

	public void setContextList(AccreditList conList) {
		this.contextList = conList;
	}

	public AccreditList getContextList() {
		return contextList;
	}

	public int getResult() {
		return UNDERCONDITION;
	}

	public int conditionCount() {
		return conditions.size();
	}

	public List<Condition> getAllConditions() {
		return conditions;
	}

	public Condition getCondition(int i) {
		return conditions.get(i);
	}

	public String getAuthorizeValue() {
		return acValue;
	}

	/**
	 * YES wins, NO gives way; two conditional results give each acValue position OR-ed and the
	 * conditions of both.
	 */
	public AuthorizeResult unite(AuthorizeResult rtr) {
		if (rtr.getResult() == YES)
			return rtr;
		if (rtr.getResult() == NO)
			return this;
		// Example: "0001" united with "0110" gives "0111", the value RightsTest expects for a user
		// with both roles. Positions beyond the shorter string keep this result's character.
		char[] v = acValue.toCharArray();
		String other = rtr.getAuthorizeValue();
		for (int i = 0; i < v.length && i < other.length(); i++) {
			if (other.charAt(i) == '1')
				v[i] = '1';
		}
		// A fresh list, so neither input's condition list is changed by the merge.
		List<Condition> all = new ArrayList<Condition>(conditions);
		all.addAll(rtr.getAllConditions());
		return new UnderConditionResult(new String(v), all);
	}
}
