/*
 * Checks the config layer: a root file that names child XML documents looked up by id, and
 * ConfigValueParser turning a config string into a value.
 */
package ctd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;
import ctd.util.exp.standard.STR;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void rootFileNamesItsChildDocuments() {
		// getChildDoc is static, so loading the root file through a throwaway instance sets up the
		// lookups below; an id that is not listed gives null.
		new ConfigController().setRootFile(ConfigTest.class.getResource("/config/root.xml").getPath());
		assertEquals("User One", ConfigController.getChildDoc("u1").getRootElement().attributeValue("name"));
		assertNotNull(ConfigController.getChildDoc("second").getRootElement().attributeValue("lastModi"));
		assertNull(ConfigController.getChildDoc("nosuch"));
	}

	@Test
	public void configValuesComeFromTheContextOrAnExpression() {
		ExpRunner.register("s", new STR());
		Context ctx = new Context();
		ctx.put("unit", "kg");
		// A leading # reads the key from the context, braces run the enclosed expression,
		// unparseable braces give an empty string, and other text is returned as it is.
		assertEquals("kg", ConfigValueParser.parser("#unit", ctx));
		assertEquals("x", ConfigValueParser.parser("{[\"s\",\"x\"]}", ctx));
		assertEquals("", ConfigValueParser.parser("{[bad}", ctx));
		assertEquals("plain", ConfigValueParser.parser("plain", ctx));
	}
}
