/*
 * Test support that runs the web application in an embedded Jetty and gives the tests HTTP
 * clients. start copies src/main/webapp into a new temp directory, serves it on a free port,
 * records the base URL and logs on the two shared clients. It must run before any Client request,
 * because request builds its URL from base. Each Client holds one session cookie plus the status
 * and connection of its last request.
 */
package ctd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;

/**
 * The web application in an embedded Jetty, served from a copy of src/main/webapp so that jobs
 * writing files leave the sources as they are.
 */
public class WebApp {
	public static File root;
	public static String base;
	public static final Client admin = new Client();
	public static final Client clerk = new Client();

	public static void start() throws Exception {
		Path src = Paths.get("src/main/webapp");
		// A new directory on each start, so files written by one run never leak into another.
		Path dest = Files.createTempDirectory("ctd-webapp");
		try (Stream<Path> files = Files.walk(src)) {
			// Files.walk yields a directory before its contents, so each directory is created
			// before files are copied into it. The first path is src itself, which resolves to
			// dest, which already exists.
			for (Path p : (Iterable<Path>) files::iterator) {
				// The relative path is resolved as a string, so it is applied to dest regardless
				// of the file system it came from.
				Path to = dest.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to);
			}
		}
		root = dest.toFile();
		// Port 0 lets the system choose a free port; the real port is read back once the server
		// has started.
		Server server = new Server(0);
		server.setHandler(new WebAppContext(root.getPath(), "/"));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// admin and clerk log on separately and keep separate sessions.
		admin.logon("admin", "admin");
		clerk.logon("clerk", "clerk");
	}

	/**
	 * The service reports its outcome inside the JSON body, so this reads that field rather than
	 * the HTTP status.
	 */
	public static int code(JSONObject res) {
		return res.getInt("x-response-code");
	}

	/** One browser: keeps its session cookie. */
	public static class Client {
		String cookie;
		public int status;
		public HttpURLConnection conn;

		/**
		 * headers are name/value pairs; an odd count throws when the missing value is read.
		 */
		public String request(String method, String path, String contentType, byte[] body, String... headers)
				throws Exception {
			conn = (HttpURLConnection) new URL(base + path).openConnection();
			conn.setRequestMethod(method);
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
			if (contentType != null)
				conn.setRequestProperty("Content-Type", contentType);
			for (int i = 0; i < headers.length; i += 2)
				conn.setRequestProperty(headers[i], headers[i + 1]);
			if (body != null) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
			}
			// getResponseCode sends the request and waits for the reply.
			status = conn.getResponseCode();
			String set = conn.getHeaderField("Set-Cookie");
			if (set != null)
				cookie = set.split(";")[0];
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// Replies with status 400 and above are read from the error stream, which may be null,
			// giving an empty string.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0;)
					buf.write(b, 0, n);
				in.close();
			}
			return buf.toString("UTF-8");
		}

		public String get(String path) throws Exception {
			return request("GET", path, null, null);
		}

		/** A JSON service call through the Dispatcher. */
		public JSONObject call(String json) throws Exception {
			// The reply is parsed as a JSON object, so a reply that is not JSON makes the call
			// throw.
			return new JSONObject(request("POST", "/service.jsonRequest", "application/json", json.getBytes("UTF-8")));
		}

		public JSONObject logon(String uid, String psw) throws Exception {
			// Built by concatenation, so a uid or password containing a quote breaks the request
			// JSON.
			return call("{\"serviceId\":\"logon\",\"uid\":\"" + uid + "\",\"psw\":\"" + psw + "\",\"forConfig\":true}");
		}
	}
}
