/*
 * Lets configuration objects carry a position index that SortComparator sorts by.
 */
package ctd.core.config;

public interface Sortable {
	public void setIndex(int n);
	public int getIndex();
}
