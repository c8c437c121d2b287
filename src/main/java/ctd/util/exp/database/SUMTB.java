/*
 * Sums one field over the rows of a table whose key column equals the current record's key, using
 * a Hibernate query, and returns the total as a string. run reads the key column name, its value
 * and its data type from the context's "r." values. toString does not query; it only renders a
 * readable form from array items 1 (table) and 2 (field).
 */
package ctd.util.exp.database;

import ctd.util.context.Context;
import ctd.util.exp.Expression;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.web.context.WebApplicationContext;

public class SUMTB extends Expression {
	public SUMTB() {
		this.symbol = "sum";
	}
	
	public String run(JSONArray jsonExp, Context ctx) {
		WebApplicationContext wac = (WebApplicationContext)ctx.get(Context.APP_CONTEXT);
		SessionFactory sf = (SessionFactory)wac.getBean("mySessionFactory");
		HibernateTemplate ht = new HibernateTemplate(sf);

		String fKeyName = ctx.value("r.$keyName");
		String sumEntry = jsonExp.optString(1);
		String sumField = jsonExp.optString(2);
		String pKeyValue = ctx.value("r." + fKeyName);
		// An empty key value returns "0" before any query is built or run.
		if (pKeyValue.equals("")){
			return "0";
		}
		StringBuffer sb = new StringBuffer("select");
		sb.append(" sum(").append(sumField).append(") from ").append(sumEntry).append(" where ").append(fKeyName)
		.append(" = ");
		List ls;
		if (ctx.value("r.$keyDataType").equals("string")){
			// string keys are bound as a query parameter
			sb.append("?");
			ls = ht.find(sb.toString(), pKeyValue);
		}else{
			// Non-string keys are parsed as a BigDecimal and written in plain form, so " 1E3"
			// becomes "1000"; a non-numeric value throws NumberFormatException here.
			sb.append(new BigDecimal(pKeyValue.trim()).toPlainString());
			ls = ht.find(sb.toString());
		}
		// An aggregate sum query yields one row, and sum over no matching rows is null, which is
		// mapped to "0" below.
		Object sum = ls.iterator().next();
		if (sum==null)
			return "0";
		else
			return String.valueOf(sum);
	}

	public String toString(JSONArray jsonExp, Context ctx) {
		String sumEntry = jsonExp.optString(1);
		String sumField = jsonExp.optString(2);
		return new StringBuilder("sum(").append(sumField).append(").fromTable(").append(sumEntry).append(")").toString();
	}
}
