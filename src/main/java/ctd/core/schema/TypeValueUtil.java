/*
 * Maps a schema field's type name to a numeric code and uses that code to choose how a string
 * value is turned into a Java object of that type.
 */
package ctd.core.schema;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * 该类提供关于表结构（Schema）中项目（Field）类型操作的Util函数
 * 
 */
public class TypeValueUtil {
	private static HashMap<String,Integer> types=new HashMap<String,Integer>();
	static{
		types.put("string", 1);
		types.put("int", 2);
		types.put("long", 3);
		types.put("short", 4);
		types.put("float", 5);
		types.put("double", 6);
		types.put("character", 7);
		types.put("timestamp", 8);
		types.put("date", 9);
		types.put("time", 10);
		types.put("bigDecimal", 11);
	}
	/**
	 * These use the default locale's patterns, so date text must match them. A SimpleDateFormat
	 * is not safe for threads, so each parse works on a copy.
	 */
	private static SimpleDateFormat datetimeFormat = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();
	private static SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
	private static SimpleDateFormat timeFormat = (SimpleDateFormat)SimpleDateFormat.getTimeInstance();
	/**
	 * 获取某种类型对应的类型编号
	 * @param name 类型的名称
	 * @return 该类型对应的编号
	 */
	public static int getStaticType(String name){
		// Looks up the code in the table, e.g. double gives 6.
		return types.get(name).intValue();
	}
	/**
	 * 将字符串型的value转化为对应的类型值
	 * @param type 名称
	 * @param value 字符串
	 * @return 对应值
	 */
	public static Object typeValue(String type,String value){
		Integer tp = types.get(type);
		// An unknown type name or a null value is returned unchanged.
		if(tp==null)return value;
		if(value==null)return value;
		// Empty text stays an empty string for string fields and becomes null for every other
		// type.
		if(value.equals("")){
			if(tp.intValue()==1)return value;
			return null;
		}
		Object v = null;
		switch(tp){
		case 1:		
			v = value;
			break;
		case 2:
			// Numeric parses throw NumberFormatException on malformed text.
			v = Integer.valueOf(value);
			break;
		case 3:
			v = Long.valueOf(value);
			break;
		case 4:
			v = Short.valueOf(value);
			break;
		case 5:
			v = Float.valueOf(value);
			break;
		case 6:
			v = Double.valueOf(value);
			break;
		case 7:
			// A character field keeps only the first character, so abc becomes a.
			v = value.charAt(0);
			break;
		case 8:
			try{
				// A date text that does not match the locale pattern leaves the result null.
				v = ((SimpleDateFormat)datetimeFormat.clone()).parse(value);
			}catch (Exception e) {
				
			}
			break;
		case 9:
			try{
				v = ((SimpleDateFormat)dateFormat.clone()).parse(value);
			}catch (Exception e) {
				
			}
			break;
		case 10:
			try{
				v = ((SimpleDateFormat)timeFormat.clone()).parse(value);
			}catch (Exception e) {
				
			}
			break;
		case 11:
			v=new BigDecimal(value);
			
		}	
		return v;
			
	}
}
