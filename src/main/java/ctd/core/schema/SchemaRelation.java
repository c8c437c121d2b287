/*
 * Records one link from a schema to another. Summary updates are stored as from, to and func, and
 * join conditions as parent and child, each kept in insertion order as Properties. The linked
 * schema is looked up by name through SchemaController each time it is asked for.
 */
package ctd.core.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 表结构之间的关联: type 为 parent 或 children, entryName 为关联表结构的编号
 */
public class SchemaRelation {
	private String entryName;
	private List<Properties> updates = new ArrayList<Properties>();
	private List<Properties> joins = new ArrayList<Properties>();

	public SchemaRelation(String type, String entryName) {
		this.entryName = entryName;
	}

	/**
	 * from: 本表项目, to: 关联表项目, func: 汇总函数(sum, count...)
	 */
	public void addUpdate(String from, String to, String func) {
		// setProperty rejects a null value because Properties is a Hashtable, so a null from, to
		// or func throws here.
		Properties p = new Properties();
		p.setProperty("from", from);
		p.setProperty("to", to);
		p.setProperty("func", func);
		updates.add(p);
	}

	public void addJoinCondition(String parent, String child) {
		Properties p = new Properties();
		p.setProperty("parent", parent);
		p.setProperty("child", child);
		joins.add(p);
	}

	public List<Properties> getUpdates() {
		return updates;
	}

	public List<Properties> getJoinConditions() {
		return joins;
	}

	public Schema getEntrySchema() {
		// Resolved by name on each call rather than held, so the schema that SchemaController
		// currently returns is used.
		return SchemaController.getSchema(entryName);
	}
}
