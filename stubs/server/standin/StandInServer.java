// Stand-in for Facebook's Graph API server and the crush-list server, which can't be had here.
// It serves HTTPS on 127.0.0.1:443; the app's JVM reaches it through stubs/hosts and trusts it
// through stubs/standin.p12 (see pom.xml's surefire argLine). Its data is the JSON file named by
// the standin.data property, read again on each request, so a run can change presence between
// polls. Any access token is the signed-in user.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
	/** Who added whom to a crush list, as "user>friend". */
	private final Set<String> crushes = Collections.synchronizedSet(new HashSet<String>());
	/** The picture of every known id: the one beside the data file the server started with. */
	private final File photo = new File(new File(System.getProperty("standin.data")).getParentFile(), "photo.png");

	/** Starts the server once per JVM: port 443 can be bound only once. */
	public static synchronized void start() throws Exception {
		if (System.getProperties().containsKey("standin.running"))
			return;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		StandInServer standIn = new StandInServer();
		server.createContext("/", exchange -> {
			try {
				standIn.handle(exchange);
			} catch (RuntimeException e) {
				standIn.send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.getProperties().put("standin.running", server);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (exchange.getRequestHeaders().getFirst("Host").startsWith("crushlist.example")) {
			String edge = query.get("user") + ">" + query.get("friend");
			boolean mutual = false;
			if ("1".equals(query.get("add"))) {
				crushes.add(edge);
				mutual = crushes.contains(query.get("friend") + ">" + query.get("user"));
			} else
				crushes.remove(edge);
			send(exchange, 200, "text/plain", (mutual ? "Yes" : "No").getBytes(StandardCharsets.UTF_8));
			return;
		}
		File data = new File(System.getProperty("standin.data"));
		JsonObject db = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject me = db.getAsJsonObject("me");
		JsonArray friends = db.getAsJsonArray("friends");
		String path = exchange.getRequestURI().getPath().replace("//", "/");
		if (path.endsWith("/picture")) {
			String id = path.split("/")[path.split("/").length - 2];
			JsonArray known = friends.deepCopy();
			known.add(me);
			for (int i = 0; i < known.size(); i++)
				if (known.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
					send(exchange, 200, "image/png", Files.readAllBytes(photo.toPath()));
					return;
				}
			error(exchange, 404, "Unknown user " + id);
			return;
		}
		// Only a missing or empty token is refused here; Graph API also refuses tokens that are
		// invalid or expired.
		if (query.get("access_token") == null || query.get("access_token").isEmpty()) {
			error(exchange, 400, "An active access token must be used to query information about the current user.");
			return;
		}
		JsonObject answer = new JsonObject();
		JsonArray list = new JsonArray();
		if (path.equals("/v2.2/me"))
			answer = me;
		else if (path.equals("/v2.2/me/friends")) {
			for (int i = 0; i < friends.size(); i++) {
				JsonObject friend = friends.get(i).getAsJsonObject().deepCopy();
				friend.remove("online_presence");
				list.add(friend);
			}
			answer.add("data", list);
		} else if (path.equals("/v2.2/fql") && query.containsKey("q")) {
			// The app's one query: the user's friends whose presence is active or idle.
			for (int i = 0; i < friends.size(); i++) {
				// The q text is never read, so any query gets this answer, whereas Graph API's FQL
				// runs the query it is sent.
				JsonObject friend = friends.get(i).getAsJsonObject();
				String presence = friend.get("online_presence").getAsString();
				if (presence.equals("active") || presence.equals("idle")) {
					JsonObject row = new JsonObject();
					row.add("uid", friend.get("id"));
					row.add("name", friend.get("name"));
					row.addProperty("online_presence", presence);
					list.add(row);
				}
			}
			answer.add("data", list);
		} else {
			error(exchange, 400, "Unknown path " + path);
			return;
		}
		send(exchange, 200, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	private void error(HttpExchange exchange, int status, String message) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("message", message);
		// Every error here is a GraphMethodException with code 100, even the missing-token one,
		// which Graph API reports as an OAuthException.
		error.addProperty("type", "GraphMethodException");
		error.addProperty("code", 100);
		JsonObject body = new JsonObject();
		body.add("error", error);
		send(exchange, status, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
