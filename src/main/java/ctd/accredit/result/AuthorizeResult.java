/*
 * Outcome of an authorization check: getResult gives NO, YES or UNDERCONDITION, and a result can
 * carry conditions and an AccreditList context. User.authorize folds per-role results together
 * with unite.
 */
package ctd.accredit.result;

import ctd.accredit.condition.Condition;
import ctd.accredit.list.AccreditList;

import java.util.List;

public interface AuthorizeResult {
	final static int UNDERCONDITION = 2;
	final static int YES = 1;
	final static int NO = 0;
	/**
	 * Shared instances for plain deny and grant outcomes.
	 */
	final static AuthorizeResult NegativeResult = new NegativeResult();
	final static AuthorizeResult PositiveResult = new PositiveResult();
	

	/**
	 * 设置授权上下文
	 * @param conList  
	 */
	public void setContextList( AccreditList conList );
	/**
	 * 返回授权上下文
	 */
	public AccreditList getContextList();
	/**
	 * 返回权限测试结果
	 */
	public int getResult();
	
	/**
	 * 返回条件数量
	 */
	public int conditionCount();

	/**
	 * 获取所有条件
	 */
	public List<Condition> getAllConditions();

	/**
	 * 获取一个条件
	 * @param i
	 */
	public Condition getCondition( int i );
	
	/**
	 * 字符串的授权值
	 */
	public String getAuthorizeValue();
	
	/**
	 * 合并两个授权结果
	 * @param rtr
	 */
	public AuthorizeResult unite( AuthorizeResult rtr );
	
}
