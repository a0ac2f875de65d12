// Stand-in for the app's content server, which is not ours: it serves the sample feed in
// stubs/feed as plain files over HTTP on localhost, at the port of the address it is given
// (the app's IndexXML setting). Shared by the tests and the start (AppStart).
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

public class ContentServer {
	public static final File FEED = new File("stubs/feed");
	private final HttpServer server;

	private ContentServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** Serves stubs/feed at the host and port of indexUrl. */
	public static ContentServer start(String indexUrl) throws IOException {
		return new ContentServer(new URL(indexUrl).getPort());
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(FEED, path);
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".xml") ? "text/xml; charset=UTF-8"
				: name.endsWith(".png") ? "image/png" : "text/html; charset=UTF-8";
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
