// Stand-in for the estate backend (<server>/<entity>Action!<Method>.action), which is not to be had:
// a JDK HTTP server over an in-memory H2 database (MODE=MSSQLServer) built from schema.sql and
// seed.sql beside it. A path /xxxAction!Method.action runs the static method Method(Call) of the
// class estate.stub.XxxAction; any other path is a file from the folder the server owns.
package estate.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class StubServer {
	private static final Pattern ACTION = Pattern.compile("/(\\w+)Action!(\\w+)\\.action");
	private static final AtomicInteger DATABASES = new AtomicInteger();

	final Connection db;
	final Path files;
	private final HttpServer http;

	private StubServer() throws Exception {
		// H2's own driver: a Robolectric sandbox of its own has no driver registered with DriverManager
		db = new org.h2.Driver().connect("jdbc:h2:mem:estate" + DATABASES.incrementAndGet() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", new Properties());
		try (Statement st = db.createStatement()) {
			st.execute(resource("schema.sql"));
			st.execute(resource("seed.sql"));
		}
		files = Files.createTempDirectory("estate-files");
		Path seedFiles = Path.of(StubServer.class.getResource("files").toURI());
		try (Stream<Path> walk = Files.walk(seedFiles)) {
			for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				Path target = files.resolve(seedFiles.relativize(file).toString());
				Files.createDirectories(target.getParent());
				Files.copy(file, target);
			}
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server with a new database on a free port of 127.0.0.1. */
	public static StubServer start() throws Exception {
		return new StubServer();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public Connection db() {
		return db;
	}

	public Path files() {
		return files;
	}

	public void stop() throws Exception {
		http.stop(0);
		db.close();
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body;
		int status = 200;
		String type = "text/plain; charset=UTF-8";
		try {
			Matcher m = ACTION.matcher(ex.getRequestURI().getRawPath());
			if (m.matches()) {
				String entity = m.group(1);
				Class<?> action = Class.forName("estate.stub." + Character.toUpperCase(entity.charAt(0)) + entity.substring(1) + "Action");
				Method method = action.getMethod(m.group(2), Call.class);
				Call call = new Call(this, ex);
				String reply = (String) method.invoke(null, call);
				type = call.contentType;
				body = reply.getBytes(StandardCharsets.UTF_8);
			} else {
				Path file = files.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
				if (!file.startsWith(files) || !Files.isRegularFile(file)) {
					throw new ClassNotFoundException(ex.getRequestURI().getPath());
				}
				body = Files.readAllBytes(file);
				type = "application/octet-stream";
			}
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			status = 404;
			body = ("not found: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			cause.printStackTrace();
			status = 500;
			body = String.valueOf(cause).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
