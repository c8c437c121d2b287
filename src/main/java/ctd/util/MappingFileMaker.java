/*
 * Writes a .hbm.xml mapping file for one schema entry by feeding the parsed schema XML into a
 * FreeMarker template. makeData builds the template model from the schema home. makeMappingFile
 * gets the FreeMarker configuration and the mapping home from the Spring context kept in
 * AppContextHolder, so that holder must be set before it is called. The outcome is returned as a
 * boolean, and failures are logged.
 */
package ctd.util;

import ctd.core.schema.SchemaController;
import ctd.util.context.Context;

import freemarker.ext.dom.NodeModel;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.xml.sax.SAXException;

public class MappingFileMaker {
	private static Log logger = LogFactory.getLog(MappingFileMaker.class);

	public static HashMap<String, Object> makeData(String catalog,
			String entryName) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		String schemaHome = SchemaController.getSchemaHome();
		// The home is joined without a separator, so it must end with one: home "/s/" and entry
		// "user" give "/s/user.xml".
		File file = new File(schemaHome + entryName + ".xml");
		try {
			NodeModel m = NodeModel.parse(file);
			data.put("doc", m);
			data.put("catalog", catalog);
		} catch (SAXException e) {
			logger.error("Parse Schema XML[" + entryName + "] Failed:"
					+ e.getMessage());
		} catch (IOException e) {
			logger.error("Read Schema XML[" + entryName + "] Failed:"
					+ e.getMessage());
		} catch (ParserConfigurationException e) {
			logger.error("ParseConfig Schema XML[" + entryName + "] Failed:"
					+ e.getMessage());
		}

		return data;
	}

	public static boolean makeMappingFile(String catalog, String entryName) {
		WebApplicationContext wac=AppContextHolder.get();
		Configuration cfg=(Configuration) wac.getBean("freemarkerConfig");
		if(cfg==null){
			logger.error("Get freemarkerConfig instance failed");
			return false;
		}
		Context ctx=(Context) wac.getBean("staticInitContext");
		// Reads the real path that SystemInitialize stored under this key.
		String mappingHome=ctx.value("server.mappingHome");
		try {
			Template t=cfg.getTemplate("mappingMeaker.ftl");

			File file = new File(mappingHome, entryName + ".hbm.xml");
			// No charset is given, so the file is written in the platform default encoding, and an
			// existing file with the same name is overwritten.
			Writer out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file)));
			try {
				t.process(makeData(catalog, entryName), out);
			} catch (TemplateException e) {
				logger.error("Process MappingFile template failed:"+e.getMessage());
				// The finally block still closes the file, which may be left partly written.
				return false;
			} finally {
				out.close();
			}
		} catch (IOException e) {
			logger.error("Process MappingFile template IO failed:"+e.getMessage());
			return false;
		}
		
		
		return true;
	}

	public static void main(String[] args) {
	}
}
