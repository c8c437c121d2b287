/*
 * Issues ids one above the last, starting after init's value.
 */
package ctd.util.resource;

public class FileIdGenerator {
	private static int id;
	
	public static void init(int i){
		id = i;
	}

	public static synchronized int generateId() {
		return ++id;
	}
}
