/*
 * Stand-in for the registration server that checks recharge cards, which cannot be had here. As
 * a stand-in for a licence server it always refuses: every request is answered 200 with the
 * refusal "0\n". It prints the query that it got (i, c, g, v, p, s) and listens on 127.0.0.1
 * only; the phone's HTTP reaches it through the JVM's proxy setting.
 *
 *     java stubs/RegistrationServer.java PORT
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RegistrationServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				System.out.println(exchange.getRequestMethod() + " "
						+ exchange.getRequestURI().getPath() + " "
						+ exchange.getRequestURI().getRawQuery());
				byte[] refusal = "0\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, refusal.length);
				OutputStream out = exchange.getResponseBody();
				out.write(refusal);
				out.close();
			}
		});
		server.start();
		System.out.println("registration stand-in on 127.0.0.1:" + port);
	}
}
