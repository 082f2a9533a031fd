// Stand-in for the calendar feed server, which can't be reached here: answers each GET with the
// bytes of a feed file. Run: java stubs/FeedServer.java stubs/kalender.xml 8099
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class FeedServer {
	public static void main(String[] args) throws Exception {
		Path feed = Path.of(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(feed);
			exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("FeedServer: " + feed + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
