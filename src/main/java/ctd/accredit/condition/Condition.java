/*
 * Contract for a rule read from an XML define element and run against a Context.
 */
package ctd.accredit.condition;

import ctd.util.context.Context;

import org.dom4j.Element;
import org.json.JSONObject;

public interface Condition {
	
	String run( Context ctx );
	Element getDefine();
	String getMessage();
	JSONObject json();
	String type();
	String target();
}
