package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the servers this app talks to, which can't be had here: the Cyberen content API
 * (/api/...) and the app's own server (/apps/<app id>/: configuration and feeds as property lists,
 * /images/; it takes session logs, tracking calls, location logs and mailing-list sign-ups). It
 * answers from the data files in stubs/server/data and from what it was sent, and records every
 * request so a run can show it. It listens on 127.0.0.1, port "standin.port"
 * (default 18765, the port of R.string.base_url), and points the SDK's "sonic.server" setting at
 * itself.
 */
public class StandInServer {
	public static final int DEFAULT_PORT = 18765;

	private static StandInServer gInstance;

	private final String mBase;
	private final JSONObject mCyberen;
	private final Map<String, JSONObject> mContents = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> mActivations = new LinkedHashMap<String, JSONObject>();
	private final List<String> mEngaged = new ArrayList<String>();
	private final List<Request> mRequests = new ArrayList<Request>();
	private final Map<String, Integer> mFailures = new LinkedHashMap<String, Integer>();

	/** A request as the server received it. */
	public static class Request {
		public final String method;
		public final String path;
		public final String query;
		public final byte[] body;

		Request(String method, String path, String query, byte[] body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Starts the server once for this class loader. When the port is taken by an earlier copy, that
	 * one serves.
	 */
	public static synchronized StandInServer start() {
		if (gInstance == null) {
			int port = Integer.getInteger("standin.port", DEFAULT_PORT);
			gInstance = new StandInServer("http://127.0.0.1:" + port);
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
				server.createContext("/", exchange -> gInstance.handle(exchange));
				server.start();
			} catch (BindException e) {
				System.err.println("StandInServer: port " + port + " already served");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("sonic.server", gInstance.mBase);
		}
		return gInstance;
	}

	StandInServer(String base) {
		mBase = base;
		try {
			mCyberen = new JSONObject(read("cyberen.json").replace("{base}", base));
			JSONArray contents = mCyberen.getJSONArray("contents");
			for (int i = 0; i < contents.length(); i++) {
				JSONObject content = contents.getJSONObject(i);
				mContents.put(content.getString("id"), content);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String base() {
		return mBase;
	}

	static String read(String name) {
		return new String(readBytes(name), StandardCharsets.UTF_8);
	}

	private static File dataFile(String name) {
		return new File(System.getProperty("standin.data", "stubs/server/data"), name);
	}

	static byte[] readBytes(String name) {
		try {
			return Files.readAllBytes(dataFile(name).toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The requests received so far whose path starts with the prefix. */
	public synchronized List<Request> requests(String pathPrefix) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : mRequests) {
			if (request.path.startsWith(pathPrefix)) {
				found.add(request);
			}
		}
		return found;
	}

	/** Makes the next requests under the path prefix fail with 503, for tests of failure paths. */
	public synchronized void failNext(String pathPrefix, int count) {
		mFailures.put(pathPrefix, count);
	}

	private boolean failing(String path) {
		for (Map.Entry<String, Integer> failure : mFailures.entrySet()) {
			if (path.startsWith(failure.getKey()) && failure.getValue() > 0) {
				failure.setValue(failure.getValue() - 1);
				return true;
			}
		}
		return false;
	}

	public synchronized List<String> engaged() {
		return new ArrayList<String>(mEngaged);
	}

	public synchronized JSONObject activation(String uuid) {
		return mActivations.get(uuid);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String path = exchange.getRequestURI().getPath();
		Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
				body.toByteArray());
		mRequests.add(request);
		int status = 200;
		byte[] answer;
		String type = "application/json";
		try {
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (failing(path)) {
				status = 503;
				answer = "unavailable".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			} else if (path.startsWith("/api/")) {
				answer = api(path.substring(5), new JSONObject(request.text())).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/apps/") && name.endsWith(".plist")) {
				answer = read(name).replace("{base}", mBase).getBytes(StandardCharsets.UTF_8);
				type = "application/xml";
			} else if (path.startsWith("/apps/") && "POST".equals(request.method) || path.endsWith("/track")) {
				answer = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/images/")) {
				answer = readBytes("images/" + name);
				type = "image/png";
			} else if (path.startsWith("/content/")) {
				answer = content(path.substring(9));
				type = path.endsWith(".html") ? "text/html" : "application/octet-stream";
			} else {
				status = 404;
				answer = "not found".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			}
		} catch (IllegalStateException e) {
			status = 404;
			answer = "not found".getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		} catch (JSONException | RuntimeException e) {
			status = 400;
			answer = ("{\"success\":false,\"message\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/**
	 * A content file (/content/...) from data/content; "name.zip" is zipped here from the bundle
	 * folder data/content/name.
	 */
	private byte[] content(String name) throws IOException {
		if (!name.endsWith(".zip")) {
			return readBytes("content/" + name);
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipped);
		Path folder = dataFile("content/" + name.substring(0, name.length() - 4)).toPath();
		try (Stream<Path> files = Files.walk(folder)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file));
			}
		}
		zip.close();
		return zipped.toByteArray();
	}

	private JSONObject application(JSONObject params) throws JSONException {
		JSONObject applications = mCyberen.getJSONObject("applications");
		String guid = params.optString("applicationGuid");
		if (!applications.has(guid)) {
			throw new IllegalArgumentException("unknown application " + guid);
		}
		return applications.getJSONObject(guid);
	}

	private JSONObject api(String call, JSONObject params) throws JSONException {
		JSONObject answer = new JSONObject().put("success", true);
		switch (call) {
		case "initialize":
			answer.put("data", new JSONObject().put("sdk", application(params).getJSONObject("sdk")));
			break;
		case "offlineContentTriggers": {
			JSONArray triggers = new JSONArray();
			JSONArray given = application(params).getJSONArray("triggers");
			for (int i = 0; i < given.length(); i++) {
				JSONObject trigger = new JSONObject(given.getJSONObject(i).toString());
				trigger.put("contents", contents(trigger.getJSONArray("contents")));
				triggers.put(trigger);
			}
			answer.put("triggers", triggers);
			break;
		}
		case "activation": {
			JSONArray ids = application(params).getJSONObject("beacons").optJSONArray(params.getString("beaconCode"));
			JSONArray activations = new JSONArray();
			JSONArray contents = contents(ids == null ? new JSONArray() : ids);
			for (int i = 0; i < contents.length(); i++) {
				String uuid = UUID.randomUUID().toString();
				JSONObject content = contents.getJSONObject(i);
				keepActivation(uuid, content.getLong("id"), params);
				activations.put(new JSONObject().put("uuid", uuid).put("content", content));
			}
			answer.put("activations", activations);
			break;
		}
		case "createCachedActivations": {
			application(params);
			JSONArray activations = params.getJSONArray("activations");
			for (int i = 0; i < activations.length(); i++) {
				JSONObject activation = activations.getJSONObject(i);
				keepActivation(activation.getString("uuid"), activation.getLong("contentId"), params);
			}
			break;
		}
		case "locations":
			answer.put("locationTriggers", locations(application(params), params));
			break;
		case "engaged": {
			String uuid = params.getString("uuid");
			boolean known = mActivations.containsKey(uuid);
			if (known) {
				mEngaged.add(uuid);
				mActivations.get(uuid).put("engaged", true);
			}
			answer.put("success", known);
			break;
		}
		default:
			throw new IllegalArgumentException("unknown call " + call);
		}
		return answer;
	}

	private void keepActivation(String uuid, long contentId, JSONObject params) throws JSONException {
		mActivations.put(uuid, new JSONObject().put("contentId", contentId)
				.put("beaconCode", params.getLong("beaconCode")).put("deviceId", params.optString("deviceId")));
	}

	private JSONArray contents(JSONArray ids) throws JSONException {
		JSONArray contents = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			contents.put(mContents.get(ids.getString(i)));
		}
		return contents;
	}

	/**
	 * The application's locations nearest the point asked, within the radius asked (in feet) when it
	 * is positive, at most "limit" of them.
	 */
	private JSONArray locations(JSONObject application, JSONObject params) throws JSONException {
		JSONArray all = application.getJSONArray("locations");
		List<JSONObject> found = new ArrayList<JSONObject>();
		Map<JSONObject, Double> distances = new LinkedHashMap<JSONObject, Double>();
		double radiusFeet = params.optDouble("radius", -1);
		for (int i = 0; i < all.length(); i++) {
			JSONObject location = all.getJSONObject(i);
			double feet = params.has("latitude") ? feetBetween(params.getDouble("latitude"),
					params.getDouble("longitude"), location.getDouble("latitude"), location.getDouble("longitude")) : 0;
			if (radiusFeet <= 0 || feet <= radiusFeet) {
				found.add(location);
				distances.put(location, feet);
			}
		}
		Collections.sort(found, (a, b) -> Double.compare(distances.get(a), distances.get(b)));
		JSONArray answer = new JSONArray();
		for (int i = 0; i < found.size() && i < params.optInt("limit", found.size()); i++) {
			answer.put(found.get(i));
		}
		return answer;
	}

	static double feetBetween(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 3.28084;
	}
}
