/*
 * Stand-in for the book servers, which cannot be had here: the sign-in (authentication.php),
 * the registration count (bookdownload.php), the book files and the store page. It answers on
 * 127.0.0.1, http on port 80 and https on port 443, for the host names listed in stubs/hosts,
 * from a data folder (stubs/books): <dataDir>/<bookId>/password holds a book's password, the
 * rest of <dataDir>/<bookId>/ is served as the book; the store page is served from
 * <dataDir>/../shop/ and the https certificate is <dataDir>/../server.jks (password changeit).
 *
 * In tests: BookServer.start(new File("stubs/books")) ... BookServer.stop().
 * By hand, from the project folder: java stubs/src/stubserver/BookServer.java stubs/books
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BookServer {

	/** Host of the book base URLs that the sign-in answers. */
	public static final String CONTENTS_HOST = "www.ebook-portal.example";

	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	/** Registration counts, kept across runs in this file (relative to the working folder). */
	private static final File COUNT_FILE = new File("target", "bookserver-counts.properties");

	private static HttpServer sHttpServer;
	private static HttpsServer sHttpsServer;
	private static ExecutorService sExecutor;
	private static File sDataDir;
	private static final Properties sCounts = new Properties();

	public static synchronized void start(File dataDir) throws Exception {
		if (sHttpServer != null) {
			return;
		}
		sDataDir = dataDir.getCanonicalFile();
		loadCounts();

		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					dispatch(exchange);
				} finally {
					exchange.close();
				}
			}
		};
		SSLContext sslContext = sslContext(new File(sDataDir.getParentFile(), "server.jks"));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		sExecutor = Executors.newCachedThreadPool();
		http.createContext("/", handler);
		http.setExecutor(sExecutor);
		http.start();
		try {
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			https.createContext("/", handler);
			https.setExecutor(sExecutor);
			https.start();
			sHttpServer = http;
			sHttpsServer = https;
		} catch (Exception e) {
			// Frees port 80 again, so that a later start can bind it.
			http.stop(0);
			sExecutor.shutdownNow();
			sExecutor = null;
			throw e;
		}
	}

	public static synchronized void stop() {
		if (sHttpServer == null) {
			return;
		}
		sHttpServer.stop(0);
		sHttpsServer.stop(0);
		sExecutor.shutdownNow();
		sHttpServer = null;
		sHttpsServer = null;
		sExecutor = null;
	}

	/** Registrations counted so far for a book (bookdownload.php). */
	public static int count(String bookId) {
		synchronized (sCounts) {
			return Integer.parseInt(sCounts.getProperty(bookId, "0"));
		}
	}

	/** The base URL the sign-in answers for a book; it ends with "/". */
	public static String bookUrl(String bookId) {
		return "http://" + CONTENTS_HOST + "/books/" + bookId + "/";
	}

	public static void main(String[] args) throws Exception {
		File dataDir = new File(args.length > 0 ? args[0] : "stubs/books");
		start(dataDir);
		System.out.println("BookServer: http on 127.0.0.1:" + sHttpServer.getAddress().getPort()
				+ ", https on 127.0.0.1:" + sHttpsServer.getAddress().getPort() + ", data " + sDataDir);
	}

	private static SSLContext sslContext(File keyStoreFile) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		log(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (path.endsWith("/authentication.php")) {
			signIn(exchange);
		} else if (path.endsWith("/bookdownload.php")) {
			registration(exchange);
		} else if (path.startsWith("/books/")) {
			sendFile(exchange, sDataDir, path.substring("/books/".length()));
		} else if (path.startsWith("/shop/")) {
			sendFile(exchange, new File(sDataDir.getParentFile(), "shop"), path.substring("/shop/".length()));
		} else {
			sendText(exchange, 404, "not found");
		}
	}

	/** Contents_ID / Contents_PWD: the book's base URL, or "0" for a wrong id or password. */
	private static void signIn(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		String bookId = form.get("Contents_ID");
		if (isPasswordRight(bookId, form.get("Contents_PWD"))) {
			sendText(exchange, 200, bookUrl(bookId));
		} else {
			sendText(exchange, 200, "0");
		}
	}

	/** bid / pwd / device: counts one registration of the book and answers the count. */
	private static void registration(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		String bookId = form.get("bid");
		if (!isPasswordRight(bookId, form.get("pwd"))) {
			sendText(exchange, 200, "0");
			return;
		}
		int count;
		synchronized (sCounts) {
			count = count(bookId) + 1;
			sCounts.setProperty(bookId, String.valueOf(count));
			saveCounts();
		}
		sendText(exchange, 200, String.valueOf(count));
	}

	private static boolean isPasswordRight(String bookId, String password) throws IOException {
		if (bookId == null || password == null || bookId.isEmpty() || bookId.contains("/")
				|| bookId.contains("\\") || bookId.startsWith(".")) {
			return false;
		}
		File passwordFile = new File(sDataDir, bookId + "/password");
		if (!passwordFile.isFile()) {
			return false;
		}
		String stored = new String(Files.readAllBytes(passwordFile.toPath()), StandardCharsets.UTF_8).trim();
		return stored.equals(password);
	}

	/** Sends base/name as stored, with Content-Length; 404 when it is not there (or is a password file). */
	private static void sendFile(HttpExchange exchange, File base, String name) throws IOException {
		File file = new File(base, name).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(base.getCanonicalPath() + File.separator)
				|| file.getName().equals("password")) {
			sendText(exchange, 404, "not found");
			return;
		}
		long length = file.length();
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			in.transferTo(out);
		}
	}

	private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			form.put(name, value);
		}
		return form;
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".xml")) {
			return "text/xml; charset=UTF-8";
		} else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (lower.endsWith(".png")) {
			return "image/png";
		} else if (lower.endsWith(".html")) {
			return "text/html; charset=UTF-8";
		} else if (lower.endsWith(".css")) {
			return "text/css";
		} else if (lower.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (lower.endsWith(".mp4")) {
			return "video/mp4";
		} else if (lower.endsWith(".pdf")) {
			return "application/pdf";
		}
		return "application/octet-stream";
	}

	private static void loadCounts() throws IOException {
		synchronized (sCounts) {
			sCounts.clear();
			if (COUNT_FILE.isFile()) {
				try (InputStream in = new FileInputStream(COUNT_FILE)) {
					sCounts.load(in);
				}
			}
		}
	}

	private static void saveCounts() throws IOException {
		COUNT_FILE.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(COUNT_FILE)) {
			sCounts.store(out, "BookServer registration counts");
		}
	}

	private static void log(String message) {
		System.out.println("BookServer: " + message);
	}
}
