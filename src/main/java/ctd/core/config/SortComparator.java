/*
 * Orders Sortable objects by ascending index, e.g. 0 before 2; equal indexes compare equal.
 */
package ctd.core.config;

import java.util.Comparator;

public class SortComparator implements Comparator<Sortable>{
	public int compare(Sortable o1,Sortable o2){
		int v1=o1.getIndex();
		int v2=o2.getIndex();
		return (v1<v2)?-1:((v1==v2)?0:1);
	}
}
