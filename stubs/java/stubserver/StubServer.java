package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the vendor's web servers (the hotline and feedback service, the version and
 * resource XMLs, the downloads), which can't be reached here. It serves the files of one folder
 * by request path, whatever the host, for GET and POST alike, and keeps every body posted to it.
 * Each request is answered on its own thread, so an answer that a client stopped reading holds
 * back no other request.
 * The app's own URLs reach it through the JVM's http.proxyHost/http.proxyPort (useAsProxy).
 */
public class StubServer implements HttpHandler {
	private final File root;
	private final HttpServer server;
	private final List<String> posted = Collections.synchronizedList(new ArrayList<String>());

	/** Starts serving root on a free port of this machine's loopback address. */
	public StubServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}
		File file = new File(root, exchange.getRequestURI().getPath());
		if (file.isFile()) {
			byte[] data = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, data.length);
			OutputStream os = exchange.getResponseBody();
			os.write(data);
			os.close();
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

	/** Sends every http:// request of this JVM through this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** The bodies posted so far, oldest first. */
	public List<String> getPosted() {
		return posted;
	}

	public void stop() {
		server.stop(0);
	}
}
