package ctd.util;

import org.springframework.web.context.WebApplicationContext;

/**
 * Static holder for the Spring context. get() returns null until set() has been called.
 */
public class AppContextHolder {
	private static WebApplicationContext was;
	public static void set(WebApplicationContext ws){
		was=ws;
	}
	public static WebApplicationContext get(){
		return was;
	}
}
