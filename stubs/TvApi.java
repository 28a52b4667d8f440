/*
 * Stand-in for the channel API under PlayUrlInfo.domain, which can't be had here.
 * Run from the project's root: java stubs/TvApi.java 8000
 * Serves the files under stubs/tvapi/ by their path (the query is ignored); .jsp pages go out
 * as text/html, and "Range: bytes=N-" is answered with 206 and the bytes from N.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TvApi {
	static final Path ROOT = Paths.get("stubs", "tvapi").toAbsolutePath().normalize();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", TvApi::serve);
		server.start();
		System.out.println("TvApi serving " + ROOT + " on http://127.0.0.1:" + args[0]);
	}

	static void serve(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath();
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		Path file = ROOT.resolve(name.substring(1));
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		int status = 200;
		int from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), body.length);
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		}
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".jsp") ? "text/html" : "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body, from, body.length - from);
		}
	}
}
