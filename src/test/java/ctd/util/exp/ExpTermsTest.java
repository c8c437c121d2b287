/*
 * Registers standard expression terms under short names, then runs JSON-array expressions through
 * ExpRunner and checks the string results. Each array names a term first and passes the remaining
 * elements to it as arguments.
 */
package ctd.util.exp;

import static org.junit.Assert.assertEquals;

import ctd.util.PyConverter;
import ctd.util.context.Context;
import ctd.util.exp.standard.DATE;
import ctd.util.exp.standard.DATETIME;
import ctd.util.exp.standard.DIV;
import ctd.util.exp.standard.IN;
import ctd.util.exp.standard.NE;
import ctd.util.exp.standard.NUM;
import ctd.util.exp.standard.PY;
import ctd.util.exp.standard.REF;
import ctd.util.exp.standard.STR;

import java.text.SimpleDateFormat;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExpTermsTest {

	@BeforeClass
	public static void register() {
		ExpRunner.register("s", new STR());
		ExpRunner.register("in", new IN());
		ExpRunner.register("date", new DATE());
		ExpRunner.register("dt", new DATETIME());
		ExpRunner.register("py", new PY());
		ExpRunner.register("$", new REF());
		ExpRunner.register("d", new NUM());
		ExpRunner.register("div", new DIV());
		ExpRunner.register("ne", new NE());
	}

	@Test
	public void inTestsMembership() {
		Context ctx = new Context();
		// in checks whether the evaluated first argument occurs in the literal list.
		assertEquals("true", ExpRunner.run("[\"in\",[\"s\",\"b\"],[\"a\",\"b\"]]", ctx));
		assertEquals("false", ExpRunner.run("[\"in\",[\"s\",\"c\"],[\"a\",\"b\"]]", ctx));
	}

	@Test
	public void textAndSignsAreKept() {
		Context ctx = new Context();
		ctx.put("name", "O'Neil");
		// toString renders the referenced value as a quoted literal and doubles the embedded
		// single quote.
		assertEquals("'O''Neil'", ExpRunner.toString("['$','%name']", ctx));
		assertEquals("true", ExpRunner.run("['ne',['s','a'],['s','b']]", ctx));
		assertEquals("false", ExpRunner.run("['ne',['s','a'],['s','a']]", ctx));
		// div returns a floating-point result, so 6 divided by -2 prints as -3.0.
		assertEquals("-3.0", ExpRunner.run("['div',['d','6'],['d','-2']]", ctx));
	}

	@Test
	public void dateTermsRunToMilliseconds() throws Exception {
		Context ctx = new Context();
		// Parsed in the default time zone, as the date term does, so the two millisecond values
		// match.
		long day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-31").getTime();
		assertEquals(String.valueOf(day), ExpRunner.run("[\"date\",\"2024-01-31\"]", ctx));
		// One hour after midnight adds 3600000 ms.
		assertEquals(String.valueOf(day + 3600000), ExpRunner.run("[\"dt\",\"2024-01-31 01:00:00\"]", ctx));
		// A date that cannot be parsed runs to 0.
		assertEquals("0", ExpRunner.run("[\"date\",\"bad\"]", ctx));
	}

	@Test
	public void pinyinFirstLetters() {
		// Each character is reduced to the first letter of its pinyin.
		assertEquals("zhrmghg", ExpRunner.run("[\"py\",[\"s\",\"中华人民共和国\"]]", new Context()));
		// ASCII letters and digits are kept as they are, and only the Chinese character is
		// converted.
		assertEquals("a1z", PyConverter.getFirstLetter("a1早"));
	}
}
