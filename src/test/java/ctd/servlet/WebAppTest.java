/*
 * Drives the running web application end to end through shared HTTP clients, checking logon, the
 * JSON service dispatcher, the application and module locators, context reload, dictionary slices,
 * script serving, the HTML template page and server expressions. WebApp.start runs once before any
 * test, and the admin and clerk clients are shared by every test in the class. The tests that
 * check status codes read them with WebApp.code or from the client's last HTTP status. The reload
 * test edits a config file on disk and must restore it, since other tests expect the original
 * application title.
 */
package ctd.servlet;

import static ctd.WebApp.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ctd.WebApp;
import ctd.util.context.Context;
import ctd.util.exp.ExpRunner;
import ctd.util.resource.ScriptFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class WebAppTest {
	/**
	 * Static, so the session state of these two clients carries over between tests in whatever
	 * order JUnit runs them.
	 */
	static WebApp.Client admin = WebApp.admin;
	static WebApp.Client clerk = WebApp.clerk;

	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the whole class, before the first test; every client below talks to this
		// single running instance.
		WebApp.start();
	}

	@Test
	public void logonChecksPasswordAndFiltersApplications() throws Exception {
		WebApp.Client c = new WebApp.Client();
		// A wrong password answers 501, while both an unknown user and the user named gone answer
		// 504.
		assertEquals(501, code(c.logon("admin", "wrong")));
		assertEquals(504, code(c.logon("nobody", "x")));
		assertEquals(504, code(c.logon("gone", "gone")));
		JSONObject res = c.logon("admin", "admin");
		assertEquals(201, code(res));
		assertEquals("Proofs and algorithms", res.getString("title"));
		assertEquals("Head office", res.getString("dept"));
		JSONArray apps = res.getJSONArray("body");
		// Admin sees two applications, and the first one holds a single module whose pageSize is
		// 20.
		assertEquals(2, apps.length());
		assertEquals(1, apps.getJSONObject(0).getJSONArray("modules").length());
		assertEquals(20, apps.getJSONObject(0).getJSONArray("modules").getJSONObject(0).getInt("pageSize"));
		res = new WebApp.Client().logon("clerk", "clerk");
		apps = res.getJSONArray("body");
		// Clerk's view is filtered down to one application with only the orders module and its two
		// actions.
		assertEquals(1, apps.length());
		JSONArray modules = apps.getJSONObject(0).getJSONArray("modules");
		assertEquals(1, modules.length());
		assertEquals("orders", modules.getJSONObject(0).getString("id"));
		assertEquals(2, modules.getJSONObject(0).getJSONArray("actions").length());
		// With forConfig true and deep false, the logon service returns applications without their
		// modules key.
		res = clerk.call("{'serviceId':'logon','uid':'clerk','psw':'clerk','forConfig':true,'deep':false}");
		assertFalse(res.getJSONArray("body").getJSONObject(0).has("modules"));
	}

	@Test
	public void dispatcherAnswersItsErrorCodes() throws Exception {
		WebApp.Client c = new WebApp.Client();
		// A non-JSON content type is refused with 501 in the x-response-code header before any
		// service is looked up.
		c.request("POST", "/x.jsonRequest", "text/plain", "{}".getBytes());
		assertEquals("501", c.conn.getHeaderField("x-response-code"));
		// Valid JSON that names no serviceId answers 401.
		c.request("POST", "/x.jsonRequest", "application/json", "{'a':1}".getBytes());
		assertEquals("401", c.conn.getHeaderField("x-response-code"));
		// A fresh client that never logged on gets 403.
		assertEquals(403, code(c.call("{'serviceId':'simpleQuery','schema':'Orders'}")));
		// Clerk lacks the right to reload, so the answer is 402.
		assertEquals(402, code(clerk.call("{'serviceId':'reloadContext'}")));
		// An unknown bean name and a bean that is not a service give two distinct failure
		// messages.
		assertEquals("LookupServiceBeanFailed", admin.call("{'serviceId':'noSuchService'}").getString("x-response-msg"));
		assertEquals("ServiceCastFailed", admin.call("{'serviceId':'expRunner'}").getString("x-response-msg"));
		// schemaLoader called with no further fields answers 405.
		assertEquals(405, code(admin.call("{'serviceId':'schemaLoader'}")));
	}

	@Test
	public void applicationAndModuleLocators() throws Exception {
		JSONObject res = admin.call("{'serviceId':'appConfigLocator','id':'sys'}");
		assertEquals(200, code(res));
		assertEquals("users", res.getJSONObject("body").getJSONArray("modules").getJSONObject(0).getString("id"));
		assertEquals(1, clerk.call("{'serviceId':'appConfigLocator','id':'biz'}").getJSONObject("body")
				.getJSONArray("modules").length());
		// A missing id answers 401, and an id with no matching application answers 404; the module
		// locator below follows the same rule.
		assertEquals(401, code(admin.call("{'serviceId':'appConfigLocator'}")));
		assertEquals(404, code(admin.call("{'serviceId':'appConfigLocator','id':'zz'}")));
		res = clerk.call("{'serviceId':'moduleConfigLocator','id':'orders'}");
		assertEquals(200, code(res));
		assertEquals("Orders", res.getJSONObject("body").getString("schema"));
		assertEquals(2, res.getJSONObject("body").getJSONArray("actions").length());
		// Clerk's filtered configuration has no users module, so this answers 402 instead of 404.
		assertEquals(402, code(clerk.call("{'serviceId':'moduleConfigLocator','id':'users'}")));
		assertEquals(404, code(clerk.call("{'serviceId':'moduleConfigLocator','id':'zz'}")));
		assertEquals(401, code(clerk.call("{'serviceId':'moduleConfigLocator'}")));
	}

	@Test
	public void reloadContextRereadsTheFiles() throws Exception {
		File apps = new File(WebApp.root, "WEB-INF/config/Applications.xml");
		String text = new String(Files.readAllBytes(apps.toPath()), "UTF-8");
		// Renames the title on disk so that the reload can be seen through a later logon.
		Files.write(apps.toPath(), text.replace("Proofs and algorithms", "Renamed").getBytes("UTF-8"));
		try {
			assertEquals(200, code(admin.call("{'serviceId':'reloadContext'}")));
			assertEquals("Renamed", new WebApp.Client().logon("admin", "admin").getString("title"));
			// Writes unparseable XML; the following check expects the locator to keep answering
			// 200 with the previously loaded configuration.
			Files.write(apps.toPath(), "<apps".getBytes("UTF-8"));
			admin.call("{'serviceId':'reloadContext'}");
			assertEquals(200, code(admin.call("{'serviceId':'appConfigLocator','id':'sys'}")));
		} finally {
			// Restores the file and reloads even when an assertion fails, because the logon and
			// template tests expect the original title.
			Files.write(apps.toPath(), text.getBytes("UTF-8"));
			admin.call("{'serviceId':'reloadContext'}");
		}
	}

	@Test
	public void dictionarySlices() throws Exception {
		WebApp.Client c = new WebApp.Client();
		// Slice types 0 to 3 give 6, 4, 2 and 3 items from the same region dictionary.
		assertEquals(6, new JSONObject(c.get("/region.dic?sliceType=0")).getJSONArray("items").length());
		assertEquals(4, new JSONObject(c.get("/region.dic?sliceType=1")).getJSONArray("items").length());
		assertEquals(2, new JSONObject(c.get("/region.dic?sliceType=2")).getJSONArray("items").length());
		assertEquals(3, new JSONObject(c.get("/region.dic?sliceType=3")).getJSONArray("items").length());
		// Type 4 under parentKey 01 lists two items, the first with code BJ, while type 5 under
		// the same parent lists none.
		JSONArray items = new JSONObject(c.get("/region.dic?sliceType=4&parentKey=01")).getJSONArray("items");
		assertEquals(2, items.length());
		assertEquals("BJ", items.getJSONObject(0).getString("code"));
		assertEquals(0, new JSONObject(c.get("/region.dic?sliceType=5&parentKey=01")).getJSONArray("items").length());
		// A query filters the type 0 slice down to two items; with query .02 on type 1, the second
		// item has key 0201.
		assertEquals(2, new JSONObject(c.get("/region.dic?sliceType=0&query=jin")).getJSONArray("items").length());
		assertEquals("0201", new JSONObject(c.get("/region.dic?sliceType=1&query=.02")).getJSONArray("items")
				.getJSONObject(1).getString("key"));
		c.get("/nothing.dic");
		// status holds the HTTP status of the last request, here 404 for a dictionary that does
		// not exist.
		assertEquals(404, c.status);
	}

	@Test
	public void scriptsAreServedFromTheBasePathOnly() throws Exception {
		WebApp.Client c = new WebApp.Client();
		assertTrue(c.get("/script/demo.hello.js").contains("demo.hello = function"));
		c.get("/script/demo.missing.js");
		assertEquals(404, c.status);
		// A file placed outside the script directory; the joined request below names it through
		// ../ and must not return its text.
		Files.write(new File(WebApp.root, "WEB-INF/outside.js").toPath(), "secret".getBytes());
		// The classes value lists several script names separated by &_; the response concatenates
		// the scripts that resolve and skips the one that leaves the base path.
		String joined = c.request("POST", "/script/x", null, null, "classes", "demo.hello&_../outside&_demo.util");
		assertTrue(joined.contains("demo.hello = function") && joined.contains("demo.util = {"));
		assertFalse(joined.contains("secret"));
		c.request("POST", "/script/x", null, null);
		// A POST with no classes parameter answers 500.
		assertEquals(500, c.status);
		File utf8 = new File(WebApp.root, "WEB-INF/script/demo/zh.js");
		Files.write(utf8.toPath(), "var s = '中华';".getBytes("UTF-8"));
		ScriptFile script = new ScriptFile();
		script.setFileName(utf8.getPath());
		script.load();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		script.writeToStream(out);
		// ScriptFile reads the file as UTF-8, keeps the multibyte characters intact and adds a
		// newline after the line.
		assertEquals("var s = '中华';\n", out.toString("UTF-8"));
	}

	@Test
	public void templatePageAndItsAbsence() throws Exception {
		// The served page has the application title filled into its title element.
		assertTrue(new WebApp.Client().get("/index.html").contains("<title>Proofs and algorithms</title>"));
		MockServletConfig cfg = new MockServletConfig(new MockServletContext("file:" + WebApp.root));
		// Points a standalone loader at a template that does not exist, so doGet answers 404
		// instead of a page.
		cfg.addInitParameter("templatePath", "/WEB-INF/template/missing.html");
		HTMLTemplateLoader loader = new HTMLTemplateLoader();
		loader.init(cfg);
		MockHttpServletResponse res = new MockHttpServletResponse();
		loader.doGet(new MockHttpServletRequest(), res);
		assertEquals(404, res.getStatus());
	}

	@Test
	public void expressionsReachTheServerDateAndUserContexts() throws Exception {
		Context ctx = new Context();
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)),
				ExpRunner.run("['$','server.date.year']", ctx));
		// server.date.month is 1-based, so it is compared with Calendar.MONTH plus one.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1),
				ExpRunner.run("['$','server.date.month']", ctx));
		// Both paths are made canonical, so relative segments or links in the configured mapping
		// home do not break the equality.
		assertEquals(new File(WebApp.root, "WEB-INF/config/mapping").getCanonicalPath(),
				new File(ExpRunner.run("['$','server.mappingHome']", ctx)).getCanonicalPath());
	}
}
