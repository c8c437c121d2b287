/*
 * Runs the startup wiring once, at servlet init: it fetches the Spring web context, publishes it
 * through AppContextHolder and reads settings from the staticInitContext bean. It then fetches a
 * series of controller beans in a fixed order, and for each one it turns a context-relative home
 * setting into a real file-system path and passes it to that controller's static setter. A missing
 * setting is logged and skipped, so startup goes on with that home left unset.
 */
package ctd.servlet;

import ctd.accredit.RolesController;
import ctd.accredit.UsersController;
import ctd.core.config.AppConfigController;
import ctd.core.schema.SchemaController;
import ctd.util.AppContextHolder;
import ctd.util.context.Context;
import ctd.util.dictionary.Dictionaries;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SystemInitialize extends HttpServlet {

	private static final long serialVersionUID = -8260076694457868119L;

	private static Log logger = LogFactory.getLog(SystemInitialize.class);
	
	private static WebApplicationContext wac;

	public void init(ServletConfig cfg) throws ServletException {
		ServletContext servletContext = cfg.getServletContext();
		// Throws IllegalStateException when no root web application context is registered, which
		// stops init before anything is set.
		wac = WebApplicationContextUtils
				.getRequiredWebApplicationContext(servletContext);
		// Published before any bean is fetched, so code reached while those beans are created can
		// already read the context from the holder.
		AppContextHolder.set(wac);
		Context ctx = (Context)wac.getBean("staticInitContext");
		logger.info("StaticInitContext init...");
		// The returned bean is not used; fetching it makes the container create it before the
		// settings that follow are applied.
		wac.getBean("expRunner");
		logger.info("ExpRunner init...");
		wac.getBean("appConfigController");
		String appHome = ctx.value("server.appConfigHome");
		if (appHome != null) {
			AppConfigController.setAppHome(servletContext.getRealPath(appHome));
			logger.info("appConfig init...");
		} else
			logger.error("'server.appConfigHome' setting missing...");

		wac.getBean("rolesController");
		String rolesHome = ctx.value("server.accredit.rolesHome");
		if (rolesHome != null) {
			RolesController.setRolesHome(servletContext.getRealPath(rolesHome));
			logger.info("Roles init...");
		} else
			logger.error("'server.accredit.rolesHome' setting missing...");

		wac.getBean("usersController");
		String usersHome = ctx.value("server.accredit.usersHome");
		if (usersHome != null) {
			UsersController.setUsersHome(servletContext.getRealPath(usersHome));
			logger.info("User init...");
		} else
			logger.error("'server.accredit.usersHome' setting missing...");

		wac.getBean("dictionaries");
		String dicHome = ctx.value("server.dictionaryHome");
		if (dicHome != null){
			Dictionaries.setDictionaryHome(servletContext.getRealPath(dicHome));
			logger.info("dictionaries init...");
		}else{
			logger.error("'server.dictionaryHome' setting missing...");
		}

		wac.getBean("schemaController");
		String schemaHome = ctx.value("server.schemaHome");
		if (schemaHome != null){
			SchemaController.setSchemaHome(servletContext.getRealPath(schemaHome));
			logger.info("schemas init...");
		}else{
			logger.error("'server.schemaHome' setting missing...");
		}
		
		String mappingHome = ctx.value("server.mappingHome");
		if (mappingHome != null){
			// The relative value is replaced by its real path in the shared context, which is
			// where MappingFileMaker later reads server.mappingHome.
			ctx.put("server.mappingHome", servletContext.getRealPath(mappingHome));
		}else{
			logger.error("'server.mappingHome' setting missing...");
		}
	}

}
