/*
 * Parses an inline schema item with a nested dic element into a SchemaItem. The test then checks
 * the copied attributes, the dictionary the item registers and the lookups against it.
 */
package ctd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ctd.core.schema.SchemaItem;
import ctd.util.dictionary.Dictionaries;
import ctd.util.xml.XMLHelper;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class XMLHelperTest {

	@Test
	public void attributesAreCopiedUnderPrefixedKeys() throws Exception {
		Element el = DocumentHelper.parseText("<schema id=\"P\"><item id=\"sex\" alias=\"Sex\">"
				+ "<dic parentKey=\"k\" sliceType=\"3\"><item key=\"1\" text=\"M\" code=\"m\"/><item text=\"F\"/></dic></item></schema>")
				.getRootElement().element("item");
		// The dictionary home must be set before SchemaItem is built.
		Dictionaries.setDictionaryHome(XMLHelperTest.class.getResource("/config").getPath());
		SchemaItem si = new SchemaItem(el, 0);
		// Attributes of the dic element are copied onto the item as properties named _dic plus the
		// attribute name with its first letter in capitals, for example parentKey becomes
		// _dicParentKey.
		assertEquals("k", si.getProperty("_dicParentKey"));
		assertEquals("3", si.getProperty("_dicSliceType"));
		assertEquals("Sex", si.getProperty("alias"));
		// The inline dictionary is registered as schema_sex and can be fetched by that name
		// through Dictionaries.
		assertEquals("schema_sex", si.getRefDic());
		assertEquals("k", si.json().getJSONObject("dic").getString("parentKey"));
		assertEquals("M", si.getDisplayValue("1"));
		assertEquals("m", Dictionaries.getDic("schema_sex").getPropEx("1", "code"));
		// A key that is not in the dictionary gives null, not an error.
		assertNull(Dictionaries.getDic("schema_sex").getPropEx("9", "code"));
		// The second entry has no key attribute, yet it is still listed second in the full slice.
		assertEquals("F", Dictionaries.getDic("schema_sex").getSlice(null, 0, null, 0, 0).get(1).getText());
		assertNull(XMLHelper.getDocument("no/such/file.xml"));
	}
}
