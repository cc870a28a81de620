// Stand-in for the maker's stat server, on the JDK's com.sun.net.httpserver only (no other deps):
// feedback posts are printed and kept, update checks are answered from a versions file, the apks
// it names are served, promotion sign-ups answer "repeat" for a number already seen, else "ok".
// Run on its own:  java stubs/test/java/stubs/server/StubServer.java PORT VERSIONS_FILE
// and start the app with -Dprivacy.server=http://127.0.0.1:PORT (ServerConfig's paths below).
// VERSIONS_FILE is a JSON array of flat objects, e.g.
//   [{"versionCode": 2, "versionName": "1.1", "description": "Faster lock", "url": "app-2.apk"}]
// where "url" names a file next to VERSIONS_FILE; it is answered as this server's /apk/ address.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

	public static final String FEEDBACK = "/userstatnew/comments.php";
	public static final String UPDATE = "/userstatnew/update.php";
	public static final String ATTEND = "/userstatnew/attend.php";
	public static final String APK = "/apk/";

	private static final Pattern ENTRY = Pattern.compile("\\{[^{}]*\\}");
	private static final Pattern CODE = Pattern.compile("\"versionCode\"\\s*:\\s*(\\d+)");
	private static final Pattern URL = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]*)\"");

	public final HttpServer server;
	/** The feedback posts received, each as its decoded form fields. */
	public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final Set<String> attended = Collections.synchronizedSet(new HashSet<String>());
	private final File versionsFile;

	private StubServer(int port, File versionsFile) throws IOException {
		this.versionsFile = versionsFile.getAbsoluteFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(FEEDBACK, ex -> {
			Map<String, String> form = form(ex);
			System.out.println("feedback: " + form);
			feedback.add(form);
			answer(ex, 200, "ok");
		});
		server.createContext(UPDATE, ex -> answer(ex, 200, newerVersions(form(ex).get("versionCode"))));
		server.createContext(ATTEND, ex -> {
			String number = form(ex).get("phonenum");
			answer(ex, 200, attended.add(number) ? "ok" : "repeat");
		});
		server.createContext(APK, ex -> {
			String name = ex.getRequestURI().getPath().substring(APK.length());
			File apk = new File(this.versionsFile.getParentFile(), name);
			if (name.contains("/") || name.contains("..") || !apk.isFile()) {
				answer(ex, 404, "not found");
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			ex.sendResponseHeaders(200, apk.length());
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(apk.toPath(), out);
			}
		});
		server.start();
	}

	/** Starts the stand-in on 127.0.0.1:port (0 picks a free port). */
	public static StubServer start(int port, File versionsFile) throws IOException {
		return new StubServer(port, versionsFile);
	}

	/** The address to give the app: -Dprivacy.server=address(). */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The versions file's entries newer than callerCode, newest first, their apks served here. */
	private String newerVersions(String callerCode) throws IOException {
		long caller = callerCode == null ? 0 : Long.parseLong(callerCode.trim());
		String text = new String(Files.readAllBytes(versionsFile.toPath()), StandardCharsets.UTF_8);
		List<String> entries = new ArrayList<String>();
		Matcher entry = ENTRY.matcher(text);
		while (entry.find()) {
			String json = entry.group();
			if (code(json) > caller) {
				Matcher url = URL.matcher(json);
				if (url.find() && !url.group(1).startsWith("http")) {
					json = json.substring(0, url.start(1)) + address() + APK + url.group(1) + json.substring(url.end(1));
				}
				entries.add(json);
			}
		}
		entries.sort((a, b) -> Long.compare(code(b), code(a)));
		return "[" + String.join(",", entries) + "]";
	}

	private static long code(String entry) {
		Matcher code = CODE.matcher(entry);
		return code.find() ? Long.parseLong(code.group(1)) : 0;
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return fields;
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java StubServer.java PORT VERSIONS_FILE");
			System.exit(2);
		}
		StubServer stub = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("stat server stand-in on " + stub.address() + "; start the app with -Dprivacy.server=" + stub.address());
	}
}
