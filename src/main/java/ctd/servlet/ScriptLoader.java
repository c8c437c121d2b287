/*
 * Serves JavaScript files from a directory set by the "basePath" init parameter: GET returns the
 * single file named by the last URL segment, and POST joins several files listed in a "classes"
 * header into one response. init must run first, because it fills the static base path and
 * resource controller that both handlers and isInsideBase read, and it registers the js content
 * type that POST reuses. Each requested name passes isInsideBase before the controller is asked
 * for the file.
 */
package ctd.servlet;

import ctd.util.resource.BinaryFile;
import ctd.util.resource.ResourceFile;
import ctd.util.resource.ResourceFileController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptLoader extends HttpServlet implements Servlet {
	
	private static final long serialVersionUID = -8260076694457868118L;
	
	private static ResourceFileController oResController;
	
	private static String sResBasePath;
	
	private static Log log = LogFactory.getLog(ScriptLoader.class);
	
	public void init(ServletConfig oCfg) throws ServletException {
		String sCfgPath = oCfg.getInitParameter("basePath");
		// getRealPath turns the context-relative setting into a file-system path, which becomes
		// the root for both file lookups and the containment check.
		String sBasePath = oCfg.getServletContext().getRealPath(sCfgPath);		
		sResBasePath = sBasePath;
		oResController = new ResourceFileController(sBasePath);
		ResourceFile.setContentTypeMapping("js", "application/x-javascript;charset=gb2312");
		log.info("inited..");
	}
	
	public void doGet(HttpServletRequest oRequest, HttpServletResponse oResponse) {
		String sClsName = getClsName(oRequest.getRequestURI());
		try {
			// A name that fails the check gets the same 404 as a missing file, so the two cases
			// look alike to the client.
			if(!isInsideBase(sClsName)){
				oResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
				log.fatal("["+sClsName+"] script file not found.");
				return;
			}
			ResourceFile oResFile = oResController.getResourceFile(sClsName, BinaryFile.class);
			if(oResFile.exists()){
				oResponse.addHeader("content-type", oResFile.getContentType());
				oResFile.writeToStream(oResponse.getOutputStream());
			}else{
				oResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
				log.fatal("["+sClsName+"] script file not found.");
			}
		} catch (Exception e) {
			oResponse.setStatus(500);
			log.fatal(e);
		}
	}
	
	
	public void doPost(HttpServletRequest oRequest, HttpServletResponse oResponse) {
		String reqStr = oRequest.getHeader("classes");
		if( reqStr == null ){
			log.error("classes request header missing.");
			oResponse.setStatus(500);
			return;
		}
		// A header of "a.b&_c" yields the names "a.b" and "c", which become "a.b.js" and "c.js"
		// below.
		String[] classes = reqStr.split("&_");
		OutputStream outs = null;
		try {
			outs = oResponse.getOutputStream();
		} catch (IOException e) {
			log.error("get outputStream falied:"+e.toString());
			oResponse.setStatus(500);
		}
		// The 500 status was already set when the stream could not be obtained, so nothing more is
		// written.
		if( outs == null ) return;
		oResponse.addHeader("content-type", ResourceFile.getContentTypeMapping("js"));
		ResourceFile oResFile;
		int n = classes.length;
		for(int i=0; i<n; i++ ){
			try {
				String sClsName = classes[i]+".js";
				if(!isInsideBase(sClsName)){
					log.fatal("["+sClsName+"] script file not found.");
					continue;
				}
				oResFile = oResController.getResourceFile(sClsName, BinaryFile.class);
				if(oResFile.exists()){
					// A newline goes before each file so the end of one script never runs into the
					// start of the next.
					outs.write('\n');
					oResFile.writeToStream(outs, false);
				}else{
					log.fatal("["+sClsName+"] script file not found.");
				}
			} catch (Exception e) {
				// A failure on one name is logged and the loop goes on with the remaining names.
				log.error(e.toString());
				oResponse.setStatus(500);
			}
		}
		try {
			outs.close();
		} catch (IOException e) {
			log.fatal("write script file to stream error:"+e.getMessage());
		}
	}
	
	/**
	 * Both paths are made canonical so ".", ".." and symbolic links are resolved, then the target
	 * must start with the base plus a separator: with base /w/js, "../conf/x" becomes /w/conf/x
	 * and "../js2/a.js" becomes /w/js2/a.js, and both fail because neither starts with "/w/js/".
	 */
	private static boolean isInsideBase(String sName) throws IOException {
		File base = new File(sResBasePath == null ? "" : sResBasePath).getCanonicalFile();
		File target = new File(base, sName).getCanonicalFile();
		String sPrefix = base.getPath();
		if(!sPrefix.endsWith(File.separator)){
			sPrefix = sPrefix + File.separator;
		}
		return target.getPath().startsWith(sPrefix);
	}
	
	/**
	 * Returns the text after the last slash, so "/ctx/js/app.js" gives "app.js"; a URI with no
	 * slash gives the empty string.
	 */
	private String getClsName(String sReqUrl){
        int p = sReqUrl.lastIndexOf("/");
        String sCls = "";
        if( p > -1 ) sCls = sReqUrl.substring(p+1);
        return sCls;
	}
}
