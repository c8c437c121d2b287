/*
 * Takes condition and parameter entries through add and answers authorize queries with an
 * AuthorizeResult.
 */
package ctd.accredit.list;

import ctd.accredit.result.AuthorizeResult;

/**
 * 授权配置文档，用于核定是否有权限
 */
public interface AccreditList {
	public void add( String condition , Object param );
	
	public AuthorizeResult authorize(String param);
}
