/*
 * Serves one HTML file as text/html on every GET. init resolves the templatePath init parameter to
 * a real path and loads that file into the static templateFile once. doGet answers 404 when the
 * file does not exist and 500 on any exception while writing.
 */
package ctd.servlet;

import ctd.util.resource.BinaryFile;
import ctd.util.resource.ResourceFile;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HTMLTemplateLoader extends HttpServlet implements Servlet {
	
	private static final long serialVersionUID = -8260076694457868118L;
	private static ResourceFile templateFile;
	private static String contentType = "text/html";
	private static Log logger = LogFactory.getLog(HTMLTemplateLoader.class);
	
	public void init(ServletConfig config) throws ServletException {
		String cfgPath = config.getInitParameter("templatePath");
		String templatePath = config.getServletContext().getRealPath(cfgPath);
		
		templateFile= new BinaryFile();
		templateFile.setFileName(templatePath);
		try {
			// A load failure is only logged. Requests still arrive, and doGet's exists() check
			// decides between sending the file and 404.
			templateFile.load();
		} catch (IOException e) {
			logger.error("HTMLTemplate File load Failed:"+e.getMessage());
		}
		logger.info("inited..");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			// No reload happens here, so the file content stays whatever templateFile holds after
			// init.
			if(templateFile.exists()){
				response.addHeader("content-type", contentType);
				templateFile.writeToStream(response.getOutputStream());
			}else{
				response.setStatus(404);
				logger.fatal("HTMLTemplate file not found.");
			}
		} catch (Exception e) {
			response.setStatus(500);
			logger.fatal(e);
		}
	}
}
