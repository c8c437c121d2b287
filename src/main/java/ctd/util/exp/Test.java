/*
 * Command-line check that registers the standard operators under short names, then runs one 'py'
 * expression over a string literal and prints the result.
 */
package ctd.util.exp;

import ctd.util.context.Context;
import ctd.util.exp.standard.AND;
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
import ctd.util.exp.standard.PY;
import ctd.util.exp.standard.REF;
import ctd.util.exp.standard.STR;
import ctd.util.exp.standard.SUM;

public class Test {
	/**
	 * Example: "x/app/a/b" leaves "a/b", which becomes "a.b"; with one segment, as in "x/app/a",
	 * "a" comes back unchanged. Without "app/", indexOf gives -1, so the text from index 3 on is
	 * used.
	 */
	public static String getUrl(String url){
		int p = url.indexOf("app/");
		String offset= url.substring(p+4);
		String[] s = offset.split("/");
		if(s.length>1){
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<s.length;i++){
				sb.append("." + s[i]);
			}
			return sb.substring(1);
		}
		else
			return offset;
	}
	public static void main(String args[]) {

		// Registration must come before run, since an unregistered name makes run return null.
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
		
		ExpRunner.register("py", new PY());

		// The org.json parser accepts single-quoted strings, so this text parses into a nested
		// array.
		String ex = "['py',['s','中华人民共和国']]";
		String s = ExpRunner.run(ex, new Context());
		
		System.out.println(s);
	}

}
