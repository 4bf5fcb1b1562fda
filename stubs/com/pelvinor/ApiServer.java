// Stand-in for the game's API server: HTTPS on 127.0.0.1:443 with the keystore that surefire's settings name.
// It answers the given token with the given messages, any other with 401, and counts the requests.
package com.pelvinor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public class ApiServer {
	public volatile int requests;
	private final HttpsServer server;

	public ApiServer(String authToken, String... messages) throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/api/me/notifications/", exchange -> {
			requests++;
			String list = "";
			for (String message : messages) {
				list += (list.isEmpty() ? "" : ",") + "{\"message\":" + JSONObject.quote(message) + "}";
			}
			byte[] body = ("{\"notifications\":[" + list + "]}").getBytes("UTF-8");
			boolean ok = authToken.equals(exchange.getRequestHeaders().getFirst("BOXEN-AUTH"));
			exchange.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
			if (ok) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
