/*
 * Stand-in for the broadcaster's web service, for the tests and the start. The app posts each
 * request as a form to one ".../webservice/Services.php", naming the operation in "method".
 * This server answers those on 127.0.0.1 with the JSON the app's callers parse (see Service),
 * from stubs/service/data.json (or the file named by -Dtv5stub.data), and serves that file's
 * images under /img/. Streams are just URLs on it; the device plays them. JDK and org.json only.
 *
 * In a test: ServiceStub s = ServiceStub.start(0); System.setProperty("tv5online.service", s.url()); ... s.stop();
 * Alone:     java -cp <classes>:<jar with org.json> tv5stub.ServiceStub [port, default 8080]
 */
package tv5stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ServiceStub {
	private final HttpServer server;
	private final Service service;
	private final Path images;

	private ServiceStub(HttpServer server, Service service, Path images) {
		this.server = server;
		this.service = service;
		this.images = images;
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
	public static ServiceStub start(int port) throws IOException {
		return start(port, dataFile());
	}

	public static ServiceStub start(int port, Path data) throws IOException {
		Service service;
		try {
			service = new Service(Files.readString(data, UTF_8));
		} catch (JSONException e) {
			throw new IOException("bad data file " + data + ": " + e.getMessage(), e);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		ServiceStub stub = new ServiceStub(server, service, data.toAbsolutePath().getParent().resolve("img"));
		server.createContext("/", stub::handle);
		server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** What the app's setting tv5online.service takes. */
	public String url() {
		return base() + "/webservice/Services.php";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(stub.url());
	}

	private String base() {
		return "http://127.0.0.1:" + port();
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			String name = path.startsWith("/img/") ? path.substring(5) : "";
			if (path.endsWith("/Services.php")) {
				Map<String, String> p = new HashMap<>();
				form(x.getRequestURI().getRawQuery(), p);
				form(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
				// UTF-8 bytes, and no charset in the type: Volley then decodes ISO-8859-1, which the app undoes.
				send(x, 200, "application/json", service.answer(p, base()).getBytes(UTF_8));
			} else if (name.matches("[\\w.-]+") && Files.isRegularFile(images.resolve(name))) {
				send(x, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(images.resolve(name)));
			} else {
				send(x, 404, "text/plain", ("not found: " + path).getBytes(UTF_8));
			}
		} catch (JSONException | RuntimeException e) {
			e.printStackTrace();
			send(x, 500, "text/plain", ("stand-in error: " + e).getBytes(UTF_8));
		} finally {
			x.close();
		}
	}

	private static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i), value = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
		}
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
	}

	/** The data file: -Dtv5stub.data, else stubs/service/data.json under the working directory. */
	private static Path dataFile() throws IOException {
		Path data = Paths.get(System.getProperty("tv5stub.data", "stubs/service/data.json"));
		if (!Files.isRegularFile(data)) throw new FileNotFoundException(data.toAbsolutePath() + " (set -Dtv5stub.data to the data file)");
		return data;
	}
}
