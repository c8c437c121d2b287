/*
 * Null yields null; any other define element becomes a JsonExpCondition.
 */
package ctd.accredit.condition;

import org.dom4j.Element;

public class ConditionFactory {

	public static Condition createCondition( Element define ){
		if ( define == null )
			return null;
		return new JsonExpCondition( define );
	}
}
