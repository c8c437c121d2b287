/*
 * End-to-end tests of the storage services against the embedded web app, sent as JSON calls by the
 * shared admin and clerk clients. They cover schema loading with per-role rights, save, load and
 * update with summaries pushed to the parent, conditional and paged queries, removal with
 * children, the table dictionary, uploads, mapping-file generation, sample data and concurrent
 * date conversion. One server is started for the class, and the tests create their own orders and
 * check them through the ids they get back. withSchema edits a schema file of the served copy,
 * reloads it for a block of calls, then restores and reloads it. Region 0201 is used only by the
 * query test, so its counts hold in any test order.
 */
package ctd.core.service;

import static ctd.WebApp.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ctd.WebApp;
import ctd.core.schema.Schema;
import ctd.core.schema.SchemaController;
import ctd.core.schema.TypeValueUtil;
import ctd.servlet.FileUploader;
import ctd.util.SampleDataMaker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dom4j.DocumentHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class StorageTest {
	/**
	 * The clients already exist when the class loads, but they only send requests after
	 * WebApp.start has set the base URL.
	 */
	static WebApp.Client admin = WebApp.admin;
	static WebApp.Client clerk = WebApp.clerk;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	static int createOrder(String customer, String region, String status) throws Exception {
		// An empty orderId asks the server for a new key, which comes back in the saved body.
		JSONObject res = admin.call("{'serviceId':'simpleSave','schema':'Orders','body':{'orderId':'','customer':'"
				+ customer + "','region':'" + region + "','status':'" + status + "','secret':'s'}}");
		assertEquals(200, code(res));
		return res.getJSONObject("body").getInt("orderId");
	}

	/**
	 * The whole response is returned because callers read both the saved line and the parent
	 * summary under "update".
	 */
	static JSONObject createLine(int orderId, String qty, String price) throws Exception {
		return admin.call("{'serviceId':'simpleSave','schema':'OrderLine','body':{'lineId':'','orderId':'" + orderId
				+ "','unit':'kg','qty':'" + qty + "','price':'" + price + "'}}");
	}

	/** Runs the calls with a schema file of the served copy changed, then puts the file back. */
	static void withSchema(String id, String regex, String replacement, Callable<?> calls) throws Exception {
		// Only the served copy under WebApp.root is edited; src/main/webapp is left alone.
		File file = new File(WebApp.root, "WEB-INF/config/schema/" + id + ".xml");
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		String changed = text.replaceAll(regex, replacement);
		// Fails when the pattern matches nothing, so a changed schema file cannot silently turn
		// the test into a run against the unchanged schema.
		assertFalse(changed.equals(text));
		Files.write(file.toPath(), changed.getBytes("UTF-8"));
		SchemaController.reload(id);
		try {
			calls.call();
		} finally {
			// Restored and reloaded in finally, so later tests see the original schema even when
			// the calls throw.
			Files.write(file.toPath(), text.getBytes("UTF-8"));
			SchemaController.reload(id);
		}
	}

	@Test
	public void schemaLoaderShowsEachRolesRights() throws Exception {
		JSONObject body = admin.call("{'serviceId':'schemaLoader','id':'Orders'}").getJSONObject("body");
		// admin has full rights on the schema and on item 10.
		assertEquals("1111", body.getString("acValue"));
		assertEquals("1111", body.getJSONArray("items").getJSONObject(10).getString("acValue"));
		body = clerk.call("{'serviceId':'schemaLoader','id':'Orders'}").getJSONObject("body");
		// clerk may only query, item 10 ("secret") is closed to it, and item 4 is queryable under
		// a condition that carries an expression.
		assertEquals("0001", body.getString("acValue"));
		JSONArray items = body.getJSONArray("items");
		assertEquals("secret", items.getJSONObject(10).getString("id"));
		assertEquals("0000", items.getJSONObject(10).getString("acValue"));
		assertEquals("0001", items.getJSONObject(4).getString("acValue"));
		assertTrue(items.getJSONObject(4).getJSONArray("conditions").getJSONObject(0).has("exp"));
		// An unknown schema id gives response code 404.
		assertEquals(404, code(admin.call("{'serviceId':'schemaLoader','id':'None'}")));
	}

	@Test
	public void saveSetsServerItemsAndUpdatesTheParent() throws Exception {
		int id = createOrder("张三", "0101", "1");
		JSONObject rec = admin.call("{'serviceId':'simpleLoad','schema':'Orders','pkey':'" + id + "'}").getJSONObject("body");
		// Server-set items: customerPy holds the pinyin initials ("张三" gives "zs"), owner holds
		// the logged-on user, and the coded items come back with their dictionary text.
		assertEquals("zs", rec.getString("customerPy"));
		assertEquals("admin", rec.getString("owner"));
		assertEquals("Beijing", rec.getJSONObject("region").getString("text"));
		assertEquals("Open", rec.getJSONObject("status").getString("text"));
		// Line amounts are 2 × 3.5 = 7 and 1 × 10 = 10, so the order total becomes 17 and its
		// lineCount becomes 2.
		createLine(id, "2", "3.5");
		JSONObject res = createLine(id, "1", "10");
		assertEquals("10.0", res.getJSONObject("body").getString("amount"));
		assertEquals(17.0, res.getJSONObject("update").getJSONObject("Orders").getDouble("total"), 0);
		assertEquals(2, res.getJSONObject("update").getJSONObject("Orders").getInt("lineCount"));
		// The update sends owner "other", but the reload still shows "admin", while customerPy is
		// recomputed to "ls" for "李四".
		res = admin.call("{'serviceId':'simpleSave','op':'update','schema':'Orders','body':{'orderId':'" + id
				+ "','customer':'李四','owner':'other','region':'0101','status':'1'}}");
		assertEquals("UpdateSuccess", res.getString("x-response-msg"));
		assertEquals("17.0", res.getJSONObject("body").getString("lineTotal"));
		rec = admin.call("{'serviceId':'simpleLoad','schema':'Orders','pkey':'" + id + "'}").getJSONObject("body");
		assertEquals("ls", rec.getString("customerPy"));
		assertEquals("admin", rec.getString("owner"));
		// A key that does not exist gives 504 for both load and update, while a save without
		// orderId still succeeds.
		assertEquals(504, code(admin.call("{'serviceId':'simpleLoad','schema':'Orders','pkey':'999'}")));
		assertEquals(504, code(admin.call("{'serviceId':'simpleSave','op':'update','schema':'Orders','body':{'orderId':'999'}}")));
		assertEquals(200, code(admin.call("{'serviceId':'simpleSave','schema':'Orders','body':{'customer':'NoKey'}}")));
		// an update without a function takes no column of the parent's select
		withSchema("OrderLine", "(<update from=\"amount\")", "<update from=\"unit\" to=\"remark\"/>$1", () -> {
			// A third line of 1 × 3 makes the total 7 + 10 + 3 = 20 and the count 3, even with the
			// extra function-less update placed ahead of the amount update.
			JSONObject update = createLine(id, "1", "3").getJSONObject("update").getJSONObject("Orders");
			assertEquals(20.0, update.getDouble("total"), 0);
			assertEquals(3, update.getInt("lineCount"));
			return null;
		});
	}

	@Test
	public void queryPagesAndAppliesConditions() throws Exception {
		createOrder("Ann", "0101", "1");
		createOrder("Bob", "0201", "1");
		createOrder("Cid", "0201", "2");
		// Bob and Cid are in region 0201; with one record per page, page 2 is expected to hold
		// Cid.
		JSONObject res = admin.call("{'serviceId':'simpleQuery','schema':'Orders','pageSize':1,'pageNo':2,"
				+ "'cnd':['eq',['$','region'],['s','0201']]}");
		assertEquals(2, res.getInt("totalCount"));
		JSONObject rec = res.getJSONArray("body").getJSONObject(0);
		assertEquals("Cid", rec.getString("customer"));
		// Status 2 shows as "Closed", and remark is never in the query output.
		assertEquals("Closed", rec.getString("status_text"));
		assertFalse(rec.has("remark"));
		String q = "{'serviceId':'simpleQuery','schema':'Orders','cnd':";
		// The condition joins "C" and "id" into "Cid".
		res = admin.call(q + "['eq',['$','customer'],['concat',['s','C'],['s','id']]]}");
		assertEquals("Cid", res.getJSONArray("body").getJSONObject(0).getString("customer"));
		assertEquals(2, admin.call(q + "['in',['$','region'],['0201','0301']]}").getInt("totalCount"));
		// In the JSON this is 'O\'Neil', so a customer name with an apostrophe is both saved and
		// matched.
		createOrder("O\\'Neil", "0301", "1");
		assertEquals(1, admin.call(q + "['eq',['$','customer'],['s','O\\'Neil']]}").getInt("totalCount"));
		// The lookahead marks every item noList except customer and remark, and remark is already
		// absent from query output, so the record holds only customer.
		withSchema("Orders", "<item id=\"(?!customer\"|remark\")", "<item noList=\"true\" id=\"", () -> {
			JSONObject one = admin.call(q + "['eq',['$','customer'],['s','Cid']]}").getJSONArray("body").getJSONObject(0);
			assertEquals("{\"customer\":\"Cid\"}", one.toString());
			return null;
		});
		createOrder("王五", "0101", "1");
		// py turns the stored "王五" into "ww" before comparing.
		res = admin.call(q + "['eq',['py',['$','customer']],['s','ww']]}");
		assertEquals("王五", res.getJSONArray("body").getJSONObject(0).getString("customer"));
		// clerk's query returns only region 0101 rows and never the secret item, following its
		// role's storage condition and item rights.
		res = clerk.call("{'serviceId':'simpleQuery','schema':'Orders'}");
		JSONArray body = res.getJSONArray("body");
		assertTrue(body.length() > 0);
		for (int i = 0; i < body.length(); i++) {
			assertEquals("0101", body.getJSONObject(i).getString("region"));
			assertFalse(body.getJSONObject(i).has("secret"));
		}
	}

	@Test
	public void removeChecksRightsAndTakesTheChildren() throws Exception {
		// Lines of 2 × 2 = 4 and 1 × 1 = 1.
		int id = createOrder("Dan", "0102", "1");
		int line = createLine(id, "2", "2").getJSONObject("body").getInt("lineId");
		int other = createLine(id, "1", "1").getJSONObject("body").getInt("lineId");
		// clerk is refused on both schemas, with a different code for each.
		assertEquals(406, code(clerk.call("{'serviceId':'simpleRemove','schema':'Orders','pkey':'" + id + "'}")));
		assertEquals(405, code(clerk.call("{'serviceId':'simpleRemove','schema':'OrderLine','pkey':'" + line + "'}")));
		// getBackRecord returns the removed line, and the order total drops from 5 to 1.
		JSONObject res = admin.call("{'serviceId':'simpleRemove','schema':'OrderLine','pkey':'" + line + "','getBackRecord':true}");
		assertEquals(4.0, res.getJSONObject("body").getDouble("amount"), 0);
		assertEquals(1.0, res.getJSONObject("update").getJSONObject("Orders").getDouble("total"), 0);
		// Removing the order also removes its remaining line, and a second removal of the same key
		// gives 504.
		assertEquals(200, code(admin.call("{'serviceId':'simpleRemove','schema':'Orders','pkey':'" + id + "'}")));
		assertEquals(504, code(admin.call("{'serviceId':'simpleLoad','schema':'OrderLine','pkey':'" + other + "'}")));
		assertEquals(504, code(admin.call("{'serviceId':'simpleRemove','schema':'Orders','pkey':'" + id + "'}")));
		// a child relation whose items differ: the lines whose qty is the order's id
		int parent = createOrder("Fay", "0101", "1");
		int kept = createOrder("Gus", "0101", "1");
		// This line belongs to order "kept", but its qty equals the id of order "parent". Once the
		// join uses qty, removing "parent" takes this line with it.
		int taken = createLine(kept, String.valueOf(parent), "1").getJSONObject("body").getInt("lineId");
		withSchema("Orders", "child=\"orderId\"", "child=\"qty\"", () -> {
			assertEquals(200, code(admin.call("{'serviceId':'simpleRemove','schema':'Orders','pkey':'" + parent + "'}")));
			return null;
		});
		assertEquals(504, code(admin.call("{'serviceId':'simpleLoad','schema':'OrderLine','pkey':'" + taken + "'}")));
	}

	@Test
	public void tableDictionaryReloadsAfterDicTableServices() throws Exception {
		// A fresh client without a session reads the dictionary, so /orders.dic answers without
		// logon.
		WebApp.Client c = new WebApp.Client();
		int before = new JSONObject(c.get("/orders.dic")).getJSONArray("items").length();
		JSONObject res = admin.call("{'serviceId':'dicTableSave','schema':'Orders','body':{'orderId':'','customer':'Eve Ng','region':'0101','status':'1'}}");
		String id = String.valueOf(res.getJSONObject("body").getInt("orderId"));
		admin.call("{'serviceId':'dicTableSave','schema':'Orders','body':{'orderId':'','customer':'Evan','region':'0101','status':'2'}}");
		JSONArray items = new JSONObject(c.get("/orders.dic")).getJSONArray("items");
		// Two saves grow the dictionary by only one item, and the search for "Ev" finds only the
		// first order.
		assertEquals(before + 1, items.length());
		items = new JSONObject(c.request("POST", "/orders.dic?sliceType=0", "application/x-www-form-urlencoded",
				"query=Ev&start=0&limit=5".getBytes())).getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals(id, items.getJSONObject(0).getString("key"));
		assertEquals("0101", items.getJSONObject(0).getString("region"));
		String keys = new JSONObject(c.request("POST", "/orders.dic", "application/x-www-form-urlencoded",
				("query=." + id).getBytes())).getJSONArray("items").toString();
		assertTrue(keys.contains("\"key\":\"" + id + "\""));
		// %20 encodes the space in "Eve Ng".
		assertEquals(id, new JSONObject(c.get("/orders.dic?query=Eve%20Ng")).getJSONArray("items").getJSONObject(0).getString("key"));
		admin.call("{'serviceId':'dicTableRemove','schema':'Orders','pkey':'" + id + "'}");
		// dicTableRemove brings the dictionary back to its starting size.
		assertEquals(before, new JSONObject(c.get("/orders.dic")).getJSONArray("items").length());
	}

	static JSONObject upload(WebApp.Client c, String field, String value, String... files) throws Exception {
		// Builds the multipart body by hand: an optional form field, then each string as a text
		// file part named f0, f1 and so on, then the closing boundary. An empty string gives a
		// file part of size zero.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String b = "----b0undary";
		if (field != null)
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n" + value + "\r\n").getBytes());
		for (int i = 0; i < files.length; i++)
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"f" + i + "\"; filename=\"f" + i
					+ ".txt\"\r\nContent-Type: text/plain\r\n\r\n" + files[i] + "\r\n").getBytes());
		body.write(("--" + b + "--\r\n").getBytes());
		return new JSONObject(c.request("POST", "/upload", "multipart/form-data; boundary=" + b, body.toByteArray()));
	}

	@Test
	public void uploadStoresFilesForALoggedOnUser() throws Exception {
		// Without logon the code is 401, and for clerk it is 402, both reported in exceptionCode.
		assertEquals(401, upload(new WebApp.Client(), null, null, "x").getInt("exceptionCode"));
		assertEquals(402, upload(clerk, null, null, "x").getInt("exceptionCode"));
		// The empty middle file is rejected with "file size zero" and uses no id, so the third
		// file gets first + 1.
		JSONArray body = upload(admin, "folderId", "7", "one", "", "two").getJSONArray("body");
		int first = body.getJSONObject(0).getInt("fileId");
		assertEquals("file size zero", body.getJSONObject(1).getString("exception"));
		assertEquals(first + 1, body.getJSONObject(2).getInt("fileId"));
		// A given fileId is stored as that id. After the id generator is set up again, the next
		// upload is expected to get 41, one past it.
		body = upload(admin, "fileId", "40", "forty").getJSONArray("body");
		assertEquals(40, body.getJSONObject(0).getInt("fileId"));
		new FileUploader().initIdGenerator();
		assertEquals(41, upload(admin, null, null, "next").getJSONArray("body").getJSONObject(0).getInt("fileId"));
	}

	@Test
	public void makeMappingFileWritesIntoTheMappingHome() throws Exception {
		File file = new File(WebApp.root, "WEB-INF/config/mapping/OrderLine.hbm.xml");
		// Deleted first, so the checks read freshly written output.
		file.delete();
		assertEquals(200, code(admin.call("{'serviceId':'makeMappingFile','entryName':'OrderLine','catalog':'ctd'}")));
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(text.contains("<id name=\"lineId\" type=\"int\"><generator class=\"native\"/></id>"));
		assertTrue(text.contains("<property name=\"lineDate\" type=\"date\"/>"));
		// A missing entryName gives 401, and an entry name that cannot be used gives 500.
		assertEquals(401, code(admin.call("{'serviceId':'makeMappingFile','catalog':'ctd'}")));
		assertEquals(500, code(admin.call("{'serviceId':'makeMappingFile','entryName':'no/such','catalog':'ctd'}")));
	}

	@Test
	public void sampleDataFollowsTheSchema() throws Exception {
		JSONArray records = SampleDataMaker.makeSampleJsonData(SchemaController.getSchema("OrderLine"), 5);
		// Each sample record follows the OrderLine schema: keys count from 1, coded items take
		// listed values, qty lies between 1 and 9, price is at most qty, amount equals qty ×
		// price, and dates fall in 2024.
		assertEquals(5, records.length());
		for (int i = 0; i < 5; i++) {
			JSONObject r = records.getJSONObject(i);
			assertEquals(i + 1, r.getInt("lineId"));
			assertTrue(r.getString("unit").matches("kg|box"));
			assertTrue(r.getString("place").matches("0101|0102"));
			int qty = r.getInt("qty");
			assertTrue(qty >= 1 && qty < 10);
			assertTrue(r.getDouble("price") <= qty);
			assertEquals(qty * r.getDouble("price"), r.getDouble("amount"), 0.01);
			assertTrue(r.getString("lineDate").startsWith("2024-"));
		}
		// A date item with nothing to guide it gets today's date as yyyy-MM-dd.
		Schema bare = new Schema(DocumentHelper.parseText("<schema id='B'><item id='k' type='int' pkey='true'/><item id='d' type='date'/></schema>"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				SampleDataMaker.makeSampleJsonData(bare, 1).getJSONObject(0).getString("d"));
	}

	@Test
	public void dateValuesConvertOnSeveralThreadsAtOnce() throws Exception {
		// The formatter is used only on the test thread to build expected values. Each worker
		// compares 2000 conversions of its own string, so any interference between threads shows
		// up as a mismatch.
		DateFormat text = DateFormat.getDateInstance();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> runs = new ArrayList<Future<Boolean>>();
		for (int t = 0; t < 4; t++) {
			// 86400000 ms is one day, so thread t formats a date 365 × (t + 20) days after the
			// epoch, four distinct dates in all.
			Date day = new Date(86400000L * 365 * (t + 20));
			String s = text.format(day);
			Date expected = text.parse(s);
			runs.add(pool.submit(() -> {
				for (int i = 0; i < 2000; i++)
					if (!expected.equals(TypeValueUtil.typeValue("date", s)))
						return false;
				return true;
			}));
		}
		// get waits for each worker and rethrows anything it threw.
		for (Future<Boolean> run : runs)
			assertTrue(run.get());
		pool.shutdown();
	}
}
