/*
 * Stateless "no rights" result: NO, value "0000", no conditions and no context list. unite returns
 * the other result, so NO adds nothing when a user's roles are combined.
 */
package ctd.accredit.result;

import ctd.accredit.condition.Condition;
import ctd.accredit.list.AccreditList;

import java.util.ArrayList;
import java.util.List;

/**
 * 没有授权 (NO, "0000"); 与其他结果合并时取另一结果
 */
public class NegativeResult implements AuthorizeResult {

	public void setContextList(AccreditList conList) {
	}

	public AccreditList getContextList() {
		return null;
	}

	public int getResult() {
		return NO;
	}

	public int conditionCount() {
		return 0;
	}

	public List<Condition> getAllConditions() {
		// A new empty list on each call, so a caller that adds to it changes nothing shared.
		return new ArrayList<Condition>();
	}

	public Condition getCondition(int i) {
		return null;
	}

	public String getAuthorizeValue() {
		return "0000";
	}

	public AuthorizeResult unite(AuthorizeResult rtr) {
		return rtr;
	}
}
