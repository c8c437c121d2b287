package ctd.accredit.list;

import ctd.accredit.result.AuthorizeResult;

import java.util.HashSet;

/**
 * 应用白名单: 列出的编号及其下级("app" 之下的 "app.module", "app.module.action")得到授权,
 * 列出的编号的上级也得到授权, 以便能显示到其所在的应用与模块
 */
public class ApplicationWhiteList implements AccreditList {
	private HashSet<String> ids = new HashSet<String>();

	/**
	 * condition is the listed id; param, its define node, is not needed here.
	 */
	public void add(String condition, Object param) {
		ids.add(condition);
	}

	public AuthorizeResult authorize(String param) {
		for (String id : ids) {
			if (id.equals(param) || param.startsWith(id + ".") || id.startsWith(param + "."))
				return AuthorizeResult.PositiveResult;
		}
		return AuthorizeResult.NegativeResult;
	}
}
