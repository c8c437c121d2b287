/*
 * Static holder for the Spring web context, which startup code sets and later helpers read.
 */
package ctd.util;

import org.springframework.web.context.WebApplicationContext;

public class AppContextHolder {
	private static WebApplicationContext wac;
	public static void set(WebApplicationContext wac){
		AppContextHolder.wac=wac;
	}
	public static WebApplicationContext get(){
		return wac;
	}
}
