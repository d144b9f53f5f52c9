/*
 * Stand-in for the web geolocation service the app's cell managers post to
 * (http://www.google.com/loc/json, ChinaMobileLocationManager.url; runs resolve the name to 127.0.0.1
 * through stubs/hosts), for tests and the start only. It reads the JSON request's cell_towers and
 * answers the position of the first tower it knows from its table of cells as
 * {"location":{"latitude":..,"longitude":..,"accuracy":..}}, or {} when it knows none (the service's
 * answer for an unknown place). Wi-Fi towers are not looked at. JDK only, on 127.0.0.1:80.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CellServer {
	public static final int PORT = 80;
	/** "mcc:mnc:lac:cell id" -> latitude, longitude (WGS-84). */
	private static final Map<String, double[]> CELLS = Map.of(
			"460:0:4177:12345", new double[] { 39.90170, 116.42080 }, // 北京站
			"460:0:6188:20001", new double[] { 31.23750, 121.47050 }, // 南京路步行街
			"460:1:9501:31407", new double[] { 39.99140, 116.30000 }); // 北京大学

	private static final Pattern TOWER = Pattern.compile("\\{[^{}]*\"cell_id\"[^{}]*\\}");

	private final HttpServer server;

	/** Binds 127.0.0.1:port, waiting up to 30 s while another process holds it. */
	public CellServer(int port) {
		try {
			server = HttpServer.create();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Binding.retrying(() -> server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
		server.createContext("/loc/json", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer = "{}";
		Matcher m = TOWER.matcher(request);
		while (answer.equals("{}") && m.find()) {
			String t = m.group();
			double[] at = CELLS.get(num(t, "mobile_country_code") + ":" + num(t, "mobile_network_code") + ":"
					+ num(t, "location_area_code") + ":" + num(t, "cell_id"));
			if (at != null)
				answer = "{\"location\":{\"latitude\":" + at[0] + ",\"longitude\":" + at[1]
						+ ",\"accuracy\":500.0},\"access_token\":\"standin\"}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static String num(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\":(-?\\d+)").matcher(json);
		return m.find() ? m.group(1) : "";
	}
}
