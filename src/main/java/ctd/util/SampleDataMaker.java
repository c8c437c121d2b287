/*
 * Produces random sample values and assembles them into JSON records shaped by a schema. One
 * static Random and two static date formats are shared by all generators: the formats parse the
 * bounds and format the results. makeSampleJsonData walks the schema items in index order and
 * binds each new record into a shared context as "r", so expressions and min/max settings can read
 * fields already filled in that record. Dictionary picks are drawn once per dictionary id, one per
 * record, and taken by record number. main registers the expression functions, points schema and
 * dictionary loading at a folder, and prints ten records.
 */
package ctd.util;

import ctd.core.schema.Schema;
import ctd.core.schema.SchemaController;
import ctd.core.schema.SchemaItem;
import ctd.util.context.Context;
import ctd.util.context.JSONContext;
import ctd.util.dictionary.Dictionaries;
import ctd.util.dictionary.Dictionary;
import ctd.util.dictionary.DictionaryItem;
import ctd.util.exp.ExpRunner;
import ctd.util.exp.standard.AND;
import ctd.util.exp.standard.CONCAT;
import ctd.util.exp.standard.DATE;
import ctd.util.exp.standard.DATETIME;
import ctd.util.exp.standard.DEC;
import ctd.util.exp.standard.DIV;
import ctd.util.exp.standard.EQ;
import ctd.util.exp.standard.GE;
import ctd.util.exp.standard.GT;
import ctd.util.exp.standard.IN;
import ctd.util.exp.standard.LE;
import ctd.util.exp.standard.LT;
import ctd.util.exp.standard.MUL;
import ctd.util.exp.standard.NUM;
import ctd.util.exp.standard.OR;
import ctd.util.exp.standard.REF;
import ctd.util.exp.standard.STR;
import ctd.util.exp.standard.SUM;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SampleDataMaker {
	/**
	 * Unseeded, so every run gives different data.
	 */
	private static Random rand = new Random();
	/**
	 * Surname pool; a few entries are two characters long, so a generated name can start with a
	 * two-character surname.
	 */
	private static String [] surNames = new String[]{"李","王","张","刘","陈","杨","赵","黄","周","吴","徐","孙","胡","朱","高",
		"林","何","郭","马","罗","梁","宋","郑","谢","韩","唐","冯","于","董","萧","程","曹","袁","邓",
		"许","傅","沈","曾","彭","吕","苏","卢","蒋","蔡","贾","丁","魏","薛","叶","阎","余","潘","杜","戴",
		"夏","钟","汪","田","任","姜","范","方","石","姚","谭","廖","邹","熊","金","陆","郝","孔","白",
		"崔","康","毛","邱","秦","江","史","顾","侯","邵","孟","龙","万","段","章","钱","汤","尹","黎",
		"易","常","武","乔","贺","赖","龚","文","欧阳","慕容","东方","诸葛","公冶","夏侯","皇甫","尉迟",
		"司马","司空","令狐","轩辕"};
	
	/**
	 * Given-name characters drawn from when makeName is asked for a male name.
	 */
	private static String [] maleNames = new String[]{"小","均","军","君","刚","峰","锋","华","飞","宇","亮","杰","波","启",
		"星","阳","光","京","津","海","广","成","功","顺","利","富","贵","安","康","长","寿","发","财",
		"恒","源","祥","德","强","富","友","学","柯","腾","达","年","万","满","辉","晖","建","新","文",
		"武","彬","全","烨","晔","\u7180"};
	
	private static String [] femaleNames = new String[]{"雪","红","洁","娜","嫣","丽","艳","菲","晓","妹","小","霞","芳","琴",
		"绯","燕","茵","惠","慧","玉","蓉","\u7eeb","素","芬","丹","晶","颖","盈","敏","美","靓","清","茜","乐",
		"君","凡",};
	
	/**
	 * Cached once because surNames is never reassigned.
	 */
	private static int surNamesCount = surNames.length;
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private static SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Result lies in [min, min+|max-min|), so the upper bound is excluded: makeInt(1,3) gives 1 or
	 * 2. With max below min, as in makeInt(5,2), the result is nextInt(3)+5, so 5 to 7.
	 */
	public static int makeInt(int min,int max){
		return rand.nextInt(Math.abs(max-min))+min;
	}
	
	public static int makeInt(){
		return rand.nextInt();
	}
	
	/**
	 * Returns [0,max); Random.nextInt throws IllegalArgumentException unless max is positive.
	 */
	public static int makeInt(int max){
		return rand.nextInt(max);
	}
	
	public char makeLetter(){
		// The range 65 to 90 covers the ASCII codes of 'A' to 'Z'.
		return (char)makeInt(65,91);
	}
	
	public static long makeLong(){
		return rand.nextLong();
	}
	
	public static double makeDouble(int min,int max,int scale){
		// Subtracts a fraction in [0,1) from an int in [min,max): with min 1 and max 3 the value
		// falls in (0,2], then it is rounded half-up to scale places.
		double value = makeInt(min,max) - rand.nextDouble();
		return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	public static double makeDouble(int max){
		// The int lies in [0,max), so after the fraction is taken off the value falls in (-1,
		// max-1] before rounding to two places.
		double value = makeInt(max) -rand.nextDouble();
		return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	public static double makeDouble(int min,int max){
		return makeDouble(min, max, 2);
	}
	
	public static double makeDouble(double min,double max){
		// Casting truncates toward zero, so 2.9 becomes 2 before the int overload runs.
		int intMin = (int)min;
		int intMax = (int)max;
		return makeDouble(intMin,intMax,2);
	}
	
	public static String makeDateStr(String min,String max){
		Date dt = makeDate(min,max);
		return dateFormat.format(dt);
	}
	
	public static Date makeDate(Date min,Date max){
		GregorianCalendar cdr1 = new GregorianCalendar();
		GregorianCalendar cdr2 = new GregorianCalendar();
		cdr1.setTime(min);
		cdr2.setTime(max);
		long offset = cdr2.getTimeInMillis() - cdr1.getTimeInMillis();
		// Whole days only; the part of a day left over is dropped.
		long offsetDays = offset/(24*60*60*1000);
		// Adds 0 to offsetDays-1 days to min and keeps min's time of day: bounds ten days apart
		// give min plus 0 to 9 days.
		cdr1.add(Calendar.DATE, rand.nextInt((int)offsetDays));
		return cdr1.getTime();
	}
	
	public static Date makeDate(String min,String max) {
		Date start;
		if (min == null || max == null)
			return new Date();
		try {
			start = dateFormat.parse(min);
			Date end = dateFormat.parse(max);
			return makeDate(start, end);
		} catch (ParseException e) {
			// Missing or unparseable bounds fall back to the current time instead of throwing.
			return new Date();
		}
	}
	
	public static String makeDatetimeStr(String min,String max){
		Date dt = makeDatetime(min,max);
		return datetimeFormat.format(dt);
	}
	
	public static Date makeDatetime(Date min,Date max){
		GregorianCalendar cdr1 = new GregorianCalendar();
		GregorianCalendar cdr2 = new GregorianCalendar();
		cdr1.setTime(min);
		cdr2.setTime(max);
		long offset = cdr2.getTimeInMillis() - cdr1.getTimeInMillis();
		// Adds a random millisecond count in [0, offset); the span is cast to int, so it has to
		// fit in an int for nextInt to get the intended bound.
		cdr1.add(Calendar.MILLISECOND, rand.nextInt((int)offset));
		return cdr1.getTime();
	}
	
	public static Date makeDatetime(String min,String max) {
		Date start;
		if (min == null || max == null)
			return new Date();
		try {
			// Bounds must match yyyy-MM-dd HH:mm:ss; otherwise the ParseException branch returns
			// the current time.
			start = datetimeFormat.parse(min);
			Date end = datetimeFormat.parse(max);
			return makeDatetime(start, end);
		} catch (ParseException e) {
			return new Date();
		}
	}
	
	public static String makeName(boolean male){
		// The name is one surname followed by one or two given-name characters, because
		// makeInt(1,3) returns 1 or 2.
		StringBuffer name = new StringBuffer(surNames[rand.nextInt(surNamesCount)]);
		String [] secNames = male ? maleNames : femaleNames;
		int secNamesCount = secNames.length;
		int size = makeInt(1,3);
		for(int i=0;i<size;i++){
			name.append(secNames[rand.nextInt(secNamesCount)]);
		}
		return name.toString();
	}
	
	public static String makeName(){
		// Picks the male or female pool at random.
		return makeName(rand.nextBoolean());
	}
	
	
	/**
	 * Samples size items from the dictionary slice with replacement, so duplicates can occur.
	 * Returns null when the dictionary is unknown or the slice is empty. The array length equals
	 * size, so callers can index it by record number.
	 */
	public static DictionaryItem[] makeDicItem(String dicId,String parentKey,int sliceType,int size){
		Dictionary dic = Dictionaries.getDic(dicId);
		if(dic == null) return null;
		List<DictionaryItem> items = dic.getSlice(parentKey,sliceType,"",0,-1);
		int count = items.size();
		if(count == 0) return null;
		DictionaryItem [] dicItems = new DictionaryItem[size];
		for(int i=0;i<size;i++){
			dicItems[i] = items.get(rand.nextInt(items.size())); 
		}
		return dicItems;
	}
	
	public static DictionaryItem[] makeDicItem(String dicId,int size){
		// An empty parent key with SLICE_ALL_LEAF draws from the leaves of the whole dictionary.
		return makeDicItem(dicId, "", Dictionary.SLICE_ALL_LEAF, size);
	}
	
	public static DictionaryItem[] makeDicItem(String dicId,String parentKey,int size){
		return makeDicItem(dicId, parentKey, Dictionary.SLICE_ALL_LEAF, size);
	}
	
	/**
	 * 生成示例数据集
	 * @param schema
	 * @param size
	 */
	public static JSONArray makeSampleJsonData(Schema schema,int size){
		HashMap<String,SchemaItem> items = schema.getAllItems();
		Object [] unorderedItems = items.values().toArray();
		SchemaItem [] schemaItems = new SchemaItem[unorderedItems.length];
		for(int i=0;i<unorderedItems.length;i++){
			SchemaItem schemaItem = (SchemaItem)unorderedItems[i];
			// getIndex is used as an array slot, so indexes must run 0..n-1 without gaps or
			// repeats; this also makes items fill in declared order.
			schemaItems[schemaItem.getIndex()] = schemaItem;
		}
		// One context serves all records; only its "r" entry changes per record.
		Context ctx = new Context();
		JSONArray records = new JSONArray();
		SchemaItem keyItem = schema.getKey();
		// Caching by dicId alone means items that share a dictionary id reuse the first item's
		// picks, even if their parent key or slice type differ.
		HashMap<String,DictionaryItem[]> dicCache = new HashMap<String,DictionaryItem[]>();
		for(int i=0;i<size;i++){
			JSONObject record = new JSONObject();
			records.put(record);
			// Bound before any field is set, so later items in the same record can read earlier
			// ones.
			ctx.putCtx("r", new JSONContext(record));
			for(int j=0;j<schemaItems.length;j++){
				SchemaItem schemaItem = schemaItems[j];
				if(schemaItem == keyItem){
					try {
						// The key item gets a 1-based sequence number instead of random data.
						record.put(schemaItem.getId(), (i+1));
					} catch (JSONException e) {}
					continue;
				}
				if(schemaItem.isCodedValue()){
					String dicId = schemaItem.getProperty("_dicId");
					DictionaryItem [] dicItems = null;
					if(dicCache.containsKey(dicId)){
						dicItems = dicCache.get(dicId);
					}else{
						String parentKey = schemaItem.getProperty("_dicParentKey");
						String slice = schemaItem.getProperty("_dicSliceType");
						if(parentKey != null){
							if(slice == null) dicItems = makeDicItem(dicId,parentKey,size);
							else dicItems = makeDicItem(dicId,parentKey,Integer.valueOf(slice).intValue(),size);
						}else{
							dicItems = makeDicItem(dicId,size);
						}
						// A null result is cached as well, so a missing dictionary is looked up
						// once only.
						dicCache.put(dicId, dicItems);
					}
					if(dicItems != null){
						// i is always below size, which is the array length.
						DictionaryItem dicItem = dicItems[i];
						try {
							record.put(schemaItem.getId(), dicItem.getKey());
							// The display text sits beside the key under the id plus "_text".
							record.put(schemaItem.getId()+"_text", dicItem.getText());
						} catch (JSONException e) {}
					}
				}else{
					// Stays the empty string when no case below assigns a value, e.g. a numeric
					// item with only min set.
					Object value = "";
					if(schemaItem.isEvalValue()){
						value = ExpRunner.run(schemaItem.exp(), ctx);
						//处理double
						if(schemaItem.getStaticType() != 1){
							// The result goes through String.valueOf into BigDecimal, so it must
							// read as a number whenever the static type is not 1; it is then
							// rounded half-up to two places.
							value = (new BigDecimal(String.valueOf(value))).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
						}
						try {
							record.put(schemaItem.getId(), value);
						} catch (JSONException e) {}
					}else{
						String min = schemaItem.getProperty("min");
						String max = schemaItem.getProperty("max");
						// Bounds pass through ConfigValueParser with the context, which holds the
						// current record, before they are used.
						if(min != null) min = ConfigValueParser.parser(min,ctx);
						if(max != null) max = ConfigValueParser.parser(max,ctx);
						// Case 2 gives an int, 3 a long, 6 and 11 a double, 8 a datetime string, 9
						// a date string, and 1 a name only when meta is "name"; any other code
						// keeps the empty string.
						switch(schemaItem.getStaticType()){
						case 2:
							if(min == null && max != null){
								// Double.valueOf then intValue truncates, so a max of "10.7"
								// yields makeInt(10), a value from 0 to 9.
								value = makeInt(Double.valueOf(max).intValue());
							}
							else if(min != null && max != null){
								value = makeInt(Double.valueOf(min).intValue(),Double.valueOf(max).intValue());
							}
							break;
						case 3:
							// min and max are ignored; any long value may appear.
							value = makeLong();
							break;
						case 6:
						case 11:
							if(min == null && max != null){
								// Only max given: the value falls in (-1, max-1] with two
								// decimals.
								value = makeDouble(Double.valueOf(max).intValue());
							}
							else if(min != null && max != null){
								value = makeDouble(Double.valueOf(min).intValue(),Double.valueOf(max).intValue());
							}
							break;
						case 8:
							// Dates use the raw min/max strings rather than the context-parsed
							// ones. Missing bounds or a parse failure yield the current time.
							min = schemaItem.getProperty("min");
							max = schemaItem.getProperty("max");
							value = makeDatetimeStr(min, max);
							break;
						case 9:
							min = schemaItem.getProperty("min");
							max = schemaItem.getProperty("max");
							// Uses the yyyy-MM-dd pattern, so the raw bounds must have that form.
							value = makeDateStr(min,max);
							break;
						case 1:
							// Other string items, or a missing meta property, keep the empty
							// string.
							if(schemaItem.hasProperty("meta") 
									&& schemaItem.getProperty("meta").equals("name")){
								value = makeName();
							}
							break;
						}
						try {
							record.put(schemaItem.getId(), value);
						} catch (JSONException e) {}
					}
				}
			}
		}
		return records;
	}
	
	/**
	 * 目前返回空的示例数据Map
	 * @param schema
	 */
	public static HashMap makeSampleHashMapData(Schema schema){
		HashMap map = new HashMap();
		return map;
	}
	
	public static void main(String [] args){
		// Functions must be registered before any schema expression is run; each is stored under
		// the short name an expression uses to call it.
		ExpRunner.register("eq", new EQ());
		ExpRunner.register("and", new AND());
		ExpRunner.register("or", new OR());
		ExpRunner.register("dt", new DATETIME());
		ExpRunner.register("date", new DATE());
		ExpRunner.register("dec", new DEC());
		ExpRunner.register("sum", new SUM());
		ExpRunner.register("mul", new MUL());
		ExpRunner.register("div", new DIV());
		ExpRunner.register("s", new STR());
		ExpRunner.register("d", new NUM());
		ExpRunner.register("$", new REF());
		ExpRunner.register("gt", new GT());
		ExpRunner.register("ge", new GE());
		ExpRunner.register("lt", new LT());
		ExpRunner.register("le", new LE());
		ExpRunner.register("in", new IN());
		ExpRunner.register("concat", new CONCAT());
		// args: the configuration folder, ending with a separator, and the schema id
		String base = args[0];
		// Schemas and dictionaries load from the "schema" and "dictionary" subfolders of args[0];
		// args[1] picks the schema.
		SchemaController.setSchemaHome(base+"schema");
		Dictionaries.setDictionaryHome(base+"dictionary");
		Schema schema = SchemaController.getSchema(args[1]);
		// Prints the ten generated records as JSON array text.
		System.out.println(makeSampleJsonData(schema, 10));
	}
}
