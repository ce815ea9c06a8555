/*
 * LocalServer: stands in, on loopback only, for every outside server the app names: the exchange
 * (ping, events, push token), updates, the Wi-Fi map API with its images and flags, the offline
 * regions list and region files, the speed-test servers and map tiles. JDK only.
 * Start: java stubs/server/LocalServer.java [port]  (prints its URL, serves until killed; 8089)
 *        LocalServer s = LocalServer.start(0); s.url(); s.port(); s.stop();   (tests)
 * The app sends every URL to <url>/<original host><original path and query> (ixmeno.server, see
 * Servers.local), so the first path segment is the original host; routes match on the rest.
 * Wire forms (ConnectionUnit):
 *  - packet: POST .../api, body one JSON object {"client":{passport},"messages":[{"a":...},...]}
 *    ("map get" has no client, a ping no messages). Reply 200 {"messages":[...]} plus
 *    "client":{"uid","__hid"} whenever the packet had a client (a new device without a uid gets a fresh one).
 *  - file upload: POST .../api multipart/form-data, part "messages" = [{"a":"file upload",
 *    "type":"image","id":<old key>}], part "file" = bytes; reply [{"a":"file upload res","id","key"}].
 * Routes: POST .../api (ping, nezabudka, reg push, store.update.check, map get, wifi profile get,
 *  wifi reviews get, wifi my review get, wifi reviews add, nets get, nets, wifi speedtest,
 *  wifi user actions); GET or HEAD: .../images?key=&size=s|m|l, .../flags/<cc>.png, .../getpic.php?n=,
 *  .../apk/<package>-<version>.apk, .../regions.csv, .../maps/<id>.map (mapsforge),
 *  .../data/<id>.zip, .../speedtest-servers-static.php, .../speedtest-config.php,
 *  .../random<N>x<N>.jpg, .../upload.php, .../<z>/<x>/<y>.png (tiles);
 *  /_admin/version?set=N, /_admin/received?a=ACTION, /_admin/speed?limit=BYTES_PER_S.
 * Region data zip (read by stubs/compass/compass.c), one record a line:
 *  entry "map":     x TAB y TAB type TAB reviews TAB has-pass(0|1) TAB <Point JSON>
 *  entry "reviews": bssid TAB ssid TAB <Review JSON>     (newest first)
 *  all pure ASCII: '"' and '\\' escaped, controls and non-ASCII as \\uXXXX (Json.esc), keys too.
 * Data: stubs/server/data.json (or -Dixmeno.server.data=FILE). What it is sent is kept in memory.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("unchecked")
public class LocalServer
{
	private final HttpServer http;
	private final ExecutorService pool;
	private final long started = System.currentTimeMillis();
	private final Map<String, Map<String, Object>> nets = new LinkedHashMap<>();
	private final List<Map<String, Object>> reviews = new ArrayList<>();
	private final List<Map<String, Object>> actions = new ArrayList<>();
	private final List<List<Object>> regions = new ArrayList<>();
	private final Map<String, Object> data;
	private final Map<String, String> clients = new HashMap<>();      // uid -> hid
	private final Map<String, String> devices = new HashMap<>();      // device -> uid
	private final Map<String, String> tokens = new HashMap<>();       // uid -> push token
	private final Map<String, List<byte[]>> images = new HashMap<>(); // key -> uploaded files
	private final Map<String, String> uploads = new HashMap<>();      // old key -> new key
	private final Map<String, List<String>> received = new HashMap<>();
	private final Map<Integer, byte[]> randomFiles = new HashMap<>();
	private final AtomicLong served = new AtomicLong();
	private long seq = 100000, speedLimit, nextFree;
	private int latestVersion;
	private String whatsNew;
	private double[] lastLoc;

	/** random*.jpg sizes of the public speed-test servers (bytes). */
	private static final Map<Integer, Integer> RANDOM_SIZES = Map.of(350, 245388, 500, 505544, 750, 1118012,
		1000, 1986284, 1500, 4468241, 2000, 7907740, 2500, 12407926, 3000, 17816816, 3500, 24262167, 4000, 31625365);

	private LocalServer(int port, Map<String, Object> data) throws IOException
	{
		this.data = data;
		Map<String, Object> upd = map(data, "update");
		latestVersion = (int) num(upd, "version", 1);
		whatsNew = str(upd, "whatsnew");
		for (Object o : list(data, "networks"))
		{
			Map<String, Object> n = (Map<String, Object>) o;
			nets.put(str(n, "ssid") + ":" + str(n, "bssid"), n);
		}
		int i = 0;
		for (Object o : list(data, "reviews"))
		{
			Map<String, Object> r = new LinkedHashMap<>((Map<String, Object>) o);
			r.put("id", ++seq);
			r.put("ts", started - (long) (num(r, "ago_h", 1) * 3600000L));
			r.remove("ago_h");
			r.putIfAbsent("status", 0L);
			reviews.add(r);
			for (Object f : list(r, "files"))
				images.put(str((Map<String, Object>) f, "key"), new ArrayList<>(List.of(png(480, 360, str((Map<String, Object>) f, "key")))));
			addAction(2, r, started - (++i) * 7 * 60000L);
			Map<String, Object> n = nets.get(netKey(map(r, "point")));
			if (n != null && !str(r, "password").isEmpty()) n.put("pass", str(r, "password"));
		}
		for (Object o : list(data, "regions"))
			regions.add((List<Object>) o);
		pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "LocalServer"); t.setDaemon(true); return t; });
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server on loopback (port 0 = any free port) with the shipped data file. */
	public static LocalServer start(int port) throws IOException
	{
		String prop = System.getProperty("ixmeno.server.data");
		File f = prop != null ? new File(prop) : null;
		for (File d = new File("").getAbsoluteFile(); f == null && d != null; d = d.getParentFile())
			if (new File(d, "stubs/server/data.json").isFile()) f = new File(d, "stubs/server/data.json");
		if (f == null) throw new IOException("stubs/server/data.json not found");
		return new LocalServer(port, (Map<String, Object>) Json.parse(Files.readString(f.toPath())));
	}

	/** [port] serves; --map FILE minLat minLon maxLat maxLon writes an empty mapsforge map file (e.g. the world.map asset). */
	public static void main(String[] args) throws Exception
	{
		if (args.length == 6 && args[0].equals("--map"))
		{
			Files.write(new File(args[1]).toPath(), mapFile(Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]), Double.parseDouble(args[5]), System.currentTimeMillis()));
			return;
		}
		LocalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println(s.url());
		System.out.flush();
		Thread.currentThread().join();
	}

	public String url() { return "http://127.0.0.1:" + port(); }
	public int port() { return http.getAddress().getPort(); }
	public void stop() { http.stop(0); pool.shutdownNow(); }

	/** Version number store.update.check offers from now on. */
	public synchronized void setLatestVersion(int v) { latestVersion = v; }

	/** The messages received with action a, as JSON texts, oldest first ("ping": the clients of bare pings). */
	public synchronized List<String> received(String a) { return new ArrayList<>(received.getOrDefault(a, List.of())); }

	/** Clients the server gave an identity to: uid -> __hid. */
	public synchronized Map<String, String> clients() { return new HashMap<>(clients); }

	/** Caps the speed-test file downloads to this many bytes per second in total (0 = no cap). */
	public synchronized void setSpeedLimit(long bytesPerSecond) { speedLimit = bytesPerSecond; }

	/** Bytes of random*.jpg bodies sent so far. */
	public long servedSpeedBytes() { return served.get(); }

	// ------------------------------------------------------------------ HTTP
	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
			String host = "", rest = path;
			do
			{
				int s = rest.indexOf('/', 1);
				host = s < 0 ? rest.substring(1) : rest.substring(1, s);
				rest = s < 0 ? "/" : rest.substring(s);
			}
			while (host.matches("(127\\.0\\.0\\.1|localhost)(:\\d+)?") && rest.length() > 1);
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = query(query);
			boolean head = "HEAD".equals(ex.getRequestMethod());
			Matcher m;
			if (host.equals("_admin"))
				reply(ex, 200, "text/plain", admin(rest, q).getBytes(StandardCharsets.UTF_8), head);
			else if ("POST".equals(ex.getRequestMethod()) && rest.endsWith("/api") || rest.endsWith("/upload.php") && !rest.contains("random"))
				reply(ex, 200, "application/json; charset=utf-8", (rest.endsWith("/upload.php") ? "size=" + body.length
					: post(ex.getRequestHeaders().getFirst("Content-Type"), body)).getBytes(StandardCharsets.UTF_8), head);
			else if (rest.endsWith("/images") || rest.endsWith("/images/"))
				reply(ex, 200, "image/png", image(q.getOrDefault("key", ""), q.getOrDefault("size", "l")), head);
			else if ((m = Pattern.compile(".*/flags/([a-z]{2})\\.png").matcher(rest)).matches())
				reply(ex, 200, "image/png", flag(m.group(1)), head);
			else if (rest.endsWith("/getpic.php")) // tutorial picture, one per page n
				reply(ex, 200, "image/png", png(320, 240, "page " + q.getOrDefault("n", "")), head);
			else if ((m = Pattern.compile(".*/apk/(.+)-(\\d+)\\.apk").matcher(rest)).matches())
				reply(ex, 200, "application/vnd.android.package-archive", apk(m.group(1), Integer.parseInt(m.group(2))), head);
			else if (rest.endsWith("/regions.csv"))
				reply(ex, 200, "text/csv; charset=utf-8", regionsCsv().getBytes(StandardCharsets.UTF_8), head);
			else if ((m = Pattern.compile(".*/maps/([^/]+)\\.map").matcher(rest)).matches())
				reply(ex, 200, "application/octet-stream", regionMap(region(m.group(1))), head);
			else if ((m = Pattern.compile(".*/data/([^/]+)\\.zip").matcher(rest)).matches())
				reply(ex, 200, "application/zip", regionData(region(m.group(1))), head);
			else if (rest.endsWith("/speedtest-servers-static.php"))
				reply(ex, 200, "text/xml", speedServers(ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8), head);
			else if (rest.endsWith("/speedtest-config.php"))
				reply(ex, 200, "text/xml", speedConfig().getBytes(StandardCharsets.UTF_8), head);
			else if ((m = Pattern.compile(".*/random(\\d+)x\\1\\.jpg").matcher(rest)).matches() && RANDOM_SIZES.containsKey(Integer.parseInt(m.group(1))))
				sendRandom(ex, Integer.parseInt(m.group(1)), head);
			else if ((m = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png").matcher(rest)).matches())
				reply(ex, 200, "image/png", tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))), head);
			else
				reply(ex, 404, "text/plain", ("no route " + host + rest).getBytes(StandardCharsets.UTF_8), head);
		}
		catch (NotFound e)
		{
			reply(ex, 404, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8), "HEAD".equals(ex.getRequestMethod()));
		}
		catch (Exception e)
		{
			if (ex.getResponseCode() != -1) return; // the client went away in the middle of a body
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), "HEAD".equals(ex.getRequestMethod()));
		}
		finally
		{
			ex.close();
		}
	}

	private static class NotFound extends RuntimeException { private static final long serialVersionUID = 1; NotFound(String s) { super(s); } }

	private static void reply(HttpExchange ex, int code, String type, byte[] b, boolean head) throws IOException
	{
		if (b == null) { code = 404; b = "not found".getBytes(StandardCharsets.UTF_8); }
		ex.getResponseHeaders().set("Content-Type", type);
		if (head)
		{
			ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}

	private static Map<String, String> query(String q)
	{
		Map<String, String> m = new HashMap<>();
		if (q != null)
			for (String p : q.split("&"))
			{
				int e = p.indexOf('=');
				if (e > 0) m.put(URLDecoder.decode(p.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private synchronized String admin(String path, Map<String, String> q)
	{
		if (path.startsWith("/version") && q.containsKey("set")) latestVersion = Integer.parseInt(q.get("set"));
		if (path.startsWith("/speed") && q.containsKey("limit")) speedLimit = Long.parseLong(q.get("limit"));
		if (path.startsWith("/received")) return Json.write(received.getOrDefault(q.getOrDefault("a", ""), List.of()));
		return "version=" + latestVersion + " speedLimit=" + speedLimit;
	}

	// ------------------------------------------------------------------ packets
	private String post(String type, byte[] body) throws IOException
	{
		if (type != null && type.startsWith("multipart/form-data"))
			return upload(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), body);
		return packet((Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8)));
	}

	private synchronized String packet(Map<String, Object> p)
	{
		Map<String, Object> out = new LinkedHashMap<>(), client = map(p, "client");
		String uid = "";
		if (p.containsKey("client"))
		{
			uid = str(client, "uid");
			// one device (and app) gets one uid, also when several of its first packets cross
			if (uid.isEmpty()) uid = devices.computeIfAbsent(str(client, "wid") + "|" + str(client, "dev") + "|" + str(client, "app"), d -> String.valueOf(++seq));
			String hid = clients.computeIfAbsent(uid, u -> Long.toHexString(u.hashCode() * 0x9E3779B97F4A7C15L ^ started));
			if (client.containsKey("x")) lastLoc = new double[]{num(client, "y", 0), num(client, "x", 0)};
			out.put("client", new LinkedHashMap<>(Map.of("uid", uid, "__hid", hid)));
			if (!p.containsKey("messages")) log("ping", client);
		}
		List<Object> res = new ArrayList<>();
		for (Object o : list(p, "messages"))
		{
			Map<String, Object> m = (Map<String, Object>) o;
			String a = str(m, "a");
			log(a, m);
			switch (a)
			{
				case "nezabudka": res.add(obj("a", "nezabudka res", "count", (long) list(m, "events").size())); break;
				case "reg push": tokens.put(uid, str(m, "token")); res.add(obj("a", "reg push res")); break;
				case "store.update.check":
					res.add(obj("a", a, "app", str(m, "app"), "version", obj("num", (long) latestVersion, "text", "1." + latestVersion),
						"text", whatsNew, "url", "/apk/" + str(m, "app") + "-" + latestVersion + ".apk"));
					break;
				case "map get":
					for (Object sq : list(m, "squares"))
						res.add(obj("a", "map", "square", sq, "flags", (long) num(m, "flags", 1), "points", squarePoints((String) sq, (int) num(m, "flags", 1))));
					break;
				case "wifi profile get":
				{
					Map<String, Object> r = obj("a", "wifi profile", "profile", profile(netKey(map(m, "point")))), last = lastReview(netKey(map(m, "point")));
					if (last != null) r.put("review", pub(last));
					res.add(r);
					break;
				}
				case "wifi reviews get":
				{
					List<Object> l = new ArrayList<>();
					for (Map<String, Object> r : reviewsOf(netKey(map(m, "point"))))
						if (num(r, "ts", 0) > num(m, "ts", 0) && l.size() < num(m, "count", 100)) l.add(pub(r));
					res.add(obj("a", "wifi reviews", "point", map(m, "point"), "reviews", l));
					break;
				}
				case "wifi my review get":
				{
					Map<String, Object> r = obj("a", "wifi my review");
					for (Map<String, Object> rv : reviewsOf(netKey(map(m, "point"))))
						if (uid.equals(rv.get("_owner"))) { r.put("review", pub(rv)); break; }
					res.add(r);
					break;
				}
				case "wifi reviews add": res.add(addReview(map(m, "review"), uid)); break;
				case "nets get":
				{
					List<Object> l = new ArrayList<>();
					for (Object n : list(m, "nets"))
					{
						Map<String, Object> net = nets.get(netKey((Map<String, Object>) n));
						if (net != null) l.add(network(net));
					}
					res.add(obj("a", "nets", "nets", l));
					break;
				}
				case "nets":
				{
					int c = 0;
					for (Object n : list(m, "nets")) c += saveNet((Map<String, Object>) n) ? 1 : 0;
					res.add(c > 0 ? obj("a", "nets res", "count", (long) c) : obj("a", "nets res", "error", "no network"));
					break;
				}
				case "wifi speedtest":
				{
					Map<String, Object> n = nets.get(netKey(map(m, "point")));
					if (n == null) saveNet(n = new LinkedHashMap<>(map(m, "point")));
					long sp = (long) num(m, "speed", 0);
					n.put("speed", sp);
					List<Object> h = new ArrayList<>(list(n, "speed_hist"));
					h.add(obj("ts", System.currentTimeMillis(), "speed", sp)); // oldest first: the app lists it newest first (Network.fromJson)
					n.put("speed_hist", h);
					Map<String, Object> act = addAction(1, obj("point", map(m, "point")), System.currentTimeMillis());
					map(act, "data").put("speed", sp);
					res.add(obj("a", "wifi speedtest res"));
					break;
				}
				case "wifi user actions":
				{
					List<Object> l = new ArrayList<>();
					for (Map<String, Object> ac : actions)
						if (num(ac, "ts", 0) >= num(m, "ts", 0) && l.size() < 50) l.add(ac);
					res.add(obj("a", "wifi user actions", "actions", l));
					break;
				}
				default: res.add(obj("a", a, "error", "unknown action"));
			}
		}
		out.put("messages", res);
		return Json.write(out);
	}

	private void log(String a, Object m) { received.computeIfAbsent(a, k -> new ArrayList<>()).add(Json.write(m)); }

	private synchronized String upload(String boundary, byte[] body)
	{
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		String messages = "[]";
		byte[] file = null;
		for (int s = indexOf(body, sep, 0); s >= 0; )
		{
			int e = indexOf(body, sep, s + sep.length);
			if (e < 0) break;
			int h = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), s);
			if (h > 0 && h < e)
			{
				String head = new String(body, s, h - s, StandardCharsets.UTF_8);
				byte[] part = java.util.Arrays.copyOfRange(body, h + 4, Math.max(h + 4, e - 2));
				if (head.contains("name=\"messages\"")) messages = new String(part, StandardCharsets.UTF_8);
				else if (head.contains("name=\"file\"")) file = part;
			}
			s = e;
		}
		List<Object> res = new ArrayList<>();
		for (Object o : (List<Object>) Json.parse(messages))
		{
			Map<String, Object> m = (Map<String, Object>) o;
			log(str(m, "a"), m);
			if (file == null || file.length == 0) { res.add(obj("a", "file upload res", "id", str(m, "id"), "error", "no file")); continue; }
			String key = uploads.computeIfAbsent(str(m, "id"), k -> "img" + (++seq));
			images.computeIfAbsent(key, k -> new ArrayList<>()).add(file);
			res.add(obj("a", "file upload res", "id", str(m, "id"), "key", key));
		}
		return Json.write(obj("messages", res));
	}

	private static int indexOf(byte[] b, byte[] p, int from)
	{
		outer:
		for (int i = Math.max(0, from); i <= b.length - p.length; i++)
		{
			for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
			return i;
		}
		return -1;
	}

	private Map<String, Object> addReview(Map<String, Object> r, String uid)
	{
		String key = netKey(map(r, "point"));
		if (key.equals(":")) return obj("a", "wifi reviews add res", "error", "no point");
		reviews.removeIf(x -> uid.equals(x.get("_owner")) && key.equals(netKey(map(x, "point"))));
		r = new LinkedHashMap<>(r);
		r.put("id", ++seq);
		r.put("status", 0L);
		r.put("_owner", uid);
		if (num(r, "ts", 0) <= 0) r.put("ts", System.currentTimeMillis());
		if (num(r, "author", 0) == 0 && uid.matches("\\d+")) r.put("author", Long.parseLong(uid));
		reviews.add(r);
		if (!nets.containsKey(key) && lastLoc != null) saveNet(obj("ssid", str(map(r, "point"), "ssid"), "bssid", str(map(r, "point"), "bssid"), "x", lastLoc[1], "y", lastLoc[0]));
		if (!nets.containsKey(key)) saveNet(new LinkedHashMap<>(map(r, "point")));
		if (!str(r, "password").isEmpty()) nets.get(key).put("pass", str(r, "password"));
		addAction(2, r, System.currentTimeMillis());
		return obj("a", "wifi reviews add res", "id", r.get("id"));
	}

	private boolean saveNet(Map<String, Object> n)
	{
		if (str(n, "ssid").isEmpty() && str(n, "bssid").isEmpty()) return false;
		String key = netKey(n);
		Map<String, Object> old = nets.get(key);
		if (old == null) { nets.put(key, new LinkedHashMap<>(n)); addAction(3, obj("point", obj("ssid", str(n, "ssid"), "bssid", str(n, "bssid"))), System.currentTimeMillis()); }
		else for (Map.Entry<String, Object> e : n.entrySet()) if (e.getValue() != null && !"".equals(e.getValue())) old.put(e.getKey(), e.getValue());
		return true;
	}

	private Map<String, Object> addAction(int type, Map<String, Object> src, long ts)
	{
		Map<String, Object> n = nets.get(netKey(map(src, "point")));
		double x = n == null ? 0 : num(n, "x", 0), y = n == null ? 0 : num(n, "y", 0);
		if (x == 0 && lastLoc != null) { x = lastLoc[1]; y = lastLoc[0]; }
		Map<String, Object> d = obj("point", map(src, "point"), "x", x, "y", y);
		if (src.containsKey("profile")) d.put("profile", map(src, "profile"));
		Map<String, Object> a = obj("type", (long) type, "ts", ts, "x", x, "y", y, "data", d);
		actions.add(a);
		actions.sort((p, q) -> Long.compare((long) num(p, "ts", 0), (long) num(q, "ts", 0)));
		return a;
	}

	private static String netKey(Map<String, Object> id) { return str(id, "ssid") + ":" + str(id, "bssid"); }

	/** Reviews of a network that are shown (status OK or post-moderated), newest first. */
	private List<Map<String, Object>> reviewsOf(String key)
	{
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> r : reviews)
			if (key.equals(netKey(map(r, "point"))) && (num(r, "status", 0) == 0 || num(r, "status", 0) == 3)) l.add(r);
		l.sort((a, b) -> Long.compare((long) num(b, "ts", 0), (long) num(a, "ts", 0)));
		return l;
	}

	private Map<String, Object> lastReview(String key) { List<Map<String, Object>> l = reviewsOf(key); return l.isEmpty() ? null : l.get(0); }

	private static Map<String, Object> pub(Map<String, Object> r)
	{
		Map<String, Object> o = new LinkedHashMap<>(r);
		o.keySet().removeIf(k -> k.startsWith("_"));
		return o;
	}

	private Map<String, Object> profile(String key)
	{
		Map<String, Object> n = nets.getOrDefault(key, Map.of());
		List<Map<String, Object>> l = reviewsOf(key);
		double rate = 0;
		String image = "";
		for (Map<String, Object> r : l)
		{
			rate += num(map(r, "profile"), "wifi rate", 0);
			if (image.isEmpty() && !list(r, "files").isEmpty()) image = str((Map<String, Object>) list(r, "files").get(0), "key");
		}
		Map<String, Object> lp = l.isEmpty() ? Map.of() : map(l.get(0), "profile");
		Map<String, Object> p = obj("wifi rate", l.isEmpty() ? (long) num(n, "rate", 0) : Math.round(rate / l.size()),
			"spot type", (long) num(lp, "spot type", num(n, "spot", 0)), "spot name", str(n, "spot_name").isEmpty() ? str(lp, "spot name") : str(n, "spot_name"),
			"reviews", (long) l.size());
		if (!image.isEmpty()) p.put("image", image);
		return p;
	}

	private Map<String, Object> network(Map<String, Object> n)
	{
		Map<String, Object> o = new LinkedHashMap<>(n);
		o.keySet().removeIf(k -> k.matches("rate|spot|spot_name|addr|acs|_.*"));
		o.putIfAbsent("pass", "");
		return o;
	}

	private Map<String, Object> point(Map<String, Object> n)
	{
		String key = netKey(n);
		Map<String, Object> p = obj("x", num(n, "x", 0), "y", num(n, "y", 0), "t", "p", "r", (long) num(n, "strength", 3), "p", (long) num(n, "type", 0),
			"n", str(n, "ssid"), "id", obj("ssid", str(n, "ssid"), "bssid", str(n, "bssid")), "pr", profile(key),
			"addr", str(n, "addr"), "saddr", str(n, "addr").split(",")[0], "acs", (long) num(n, "acs", 0));
		if (num(n, "speed", 0) > 0) p.put("sp", (long) num(n, "speed", 0));
		Map<String, Object> last = lastReview(key);
		if (last != null) p.put("lr", pub(last));
		return p;
	}

	/** Does the network pass the map filter flags (PacketsWifi.MAP_FLAG_*)? */
	private boolean passes(Map<String, Object> n, int flags)
	{
		if ((flags & 4) != 0 && reviewsOf(netKey(n)).isEmpty()) return false;
		if ((flags & 1) == 0 && (flags & 24) != 0)
			return (flags & 16) != 0 && num(n, "type", 0) == 2 || (flags & 8) != 0 && !str(n, "pass").isEmpty();
		return true;
	}

	/** Points of square "z:x:y": one per network, or one bulk point when zoom <= 9 and there are several. */
	private List<Object> squarePoints(String sq, int flags)
	{
		String[] s = sq.split(":");
		List<Object> l = new ArrayList<>();
		if (s.length != 3) return l;
		int z = Integer.parseInt(s[0]);
		double sx = 0, sy = 0;
		for (Map<String, Object> n : nets.values())
			if (num(n, "x", 0) != 0 && squareX(num(n, "x", 0), z) == Long.parseLong(s[1]) && squareY(num(n, "y", 0), z) == Long.parseLong(s[2]) && passes(n, flags))
			{
				l.add(point(n));
				sx += num(n, "x", 0);
				sy += num(n, "y", 0);
			}
		if (z <= 9 && l.size() > 1)
			return new ArrayList<>(List.of(obj("x", sx / l.size(), "y", sy / l.size(), "t", "b", "c", (long) l.size(), "r", 3L, "p", 2L, "n", "")));
		return l;
	}

	/** Square numbers exactly as com.ixmeno.lib.exchange.map.Buratino computes them. */
	static long squareX(double x, int z) { if (x > 180.0) x -= 360.0; return ((long) ((x + 180) * (1L << 32)) / 360) >> (32 - (z - 1)); }
	static long squareY(double y, int z) { return ((long) ((90 - y) * (1L << 31)) / 180) >> (32 - (z - 1)); }

	// ------------------------------------------------------------------ regions
	private synchronized List<Object> region(String id)
	{
		for (List<Object> r : regions) if (r.get(0).equals(id) && r.size() > 4) return r;
		throw new NotFound("no region " + id);
	}

	private boolean inBox(Map<String, Object> n, List<Object> r)
	{
		List<Object> b = (List<Object>) r.get(4); // lon_fr, lat_to, lon_to, lat_fr
		double x = num(n, "x", 0), y = num(n, "y", 0);
		return x >= ((Number) b.get(0)).doubleValue() && x <= ((Number) b.get(2)).doubleValue() && y <= ((Number) b.get(1)).doubleValue() && y >= ((Number) b.get(3)).doubleValue();
	}

	private synchronized String regionsCsv() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (List<Object> r : regions)
		{
			sb.append(r.get(0)).append('\t').append(r.get(1)).append('\t').append(r.get(2)).append('\t').append(Json.write(r.get(3)));
			if (r.size() > 4)
			{
				List<Object> b = (List<Object>) r.get(4);
				int pts = 0, rev = 0, pwd = 0;
				for (Map<String, Object> n : nets.values())
					if (inBox(n, r)) { pts++; rev += reviewsOf(netKey(n)).size(); pwd += str(n, "pass").isEmpty() ? 0 : 1; }
				long size = regionMap(r).length + regionData(r).length;
				sb.append("\t/maps/").append(r.get(0)).append(".map\t/data/").append(r.get(0)).append(".zip\t")
					.append(String.format(java.util.Locale.US, "%.1f KB", size / 1024.0));
				for (Object c : b) sb.append('\t').append(c);
				sb.append('\t').append(pts).append('\t').append(rev).append('\t').append(pwd);
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private byte[] regionMap(List<Object> r) throws IOException
	{
		List<Object> b = (List<Object>) r.get(4);
		return mapFile(((Number) b.get(3)).doubleValue(), ((Number) b.get(0)).doubleValue(), ((Number) b.get(1)).doubleValue(), ((Number) b.get(2)).doubleValue(), started);
	}

	private synchronized byte[] regionData(List<Object> r) throws IOException
	{
		StringBuilder map = new StringBuilder(), rev = new StringBuilder();
		for (Map<String, Object> n : nets.values())
		{
			if (!inBox(n, r)) continue;
			Map<String, Object> p = point(n);
			p.put("offline", 1L);
			map.append(num(n, "x", 0)).append('\t').append(num(n, "y", 0)).append('\t').append((long) num(n, "type", 0)).append('\t')
				.append(reviewsOf(netKey(n)).size()).append('\t').append(str(n, "pass").isEmpty() ? 0 : 1).append('\t').append(Json.write(p)).append('\n');
			for (Map<String, Object> rv : reviewsOf(netKey(n)))
				rev.append(Json.esc(str(n, "bssid"))).append('\t').append(Json.esc(str(n, "ssid"))).append('\t').append(Json.write(pub(rv))).append('\n');
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo))
		{
			ZipEntry e = new ZipEntry("map");
			e.setTime(started);
			z.putNextEntry(e);
			z.write(map.toString().getBytes(StandardCharsets.US_ASCII));
			e = new ZipEntry("reviews");
			e.setTime(started);
			z.putNextEntry(e);
			z.write(rev.toString().getBytes(StandardCharsets.US_ASCII));
		}
		return bo.toByteArray();
	}

	/**
	 * A mapsforge binary map file (version 3) covering the box, with one zoom interval and empty
	 * tiles: valid for MapFile, drawn as plain land.
	 */
	static byte[] mapFile(double minLat, double minLon, double maxLat, double maxLon, long date) throws IOException
	{
		int base = 14;
		long blocks;
		while ((blocks = (long) (tileX(maxLon, base) - tileX(minLon, base) + 1) * (tileY(minLat, base) - tileY(maxLat, base) + 1)) > 4096 && base > 0) base--;
		ByteArrayOutputStream hb = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(hb);
		h.writeInt(3);
		h.writeLong(0); // file size, set below
		h.writeLong(date);
		h.writeInt((int) Math.round(minLat * 1e6));
		h.writeInt((int) Math.round(minLon * 1e6));
		h.writeInt((int) Math.round(maxLat * 1e6));
		h.writeInt((int) Math.round(maxLon * 1e6));
		h.writeShort(256);
		h.writeByte(8);
		h.writeBytes("Mercator");
		h.writeByte(0);   // flags
		h.writeShort(0);  // POI tags
		h.writeShort(0);  // way tags
		h.writeByte(1);   // zoom intervals
		h.writeByte(base);
		h.writeByte(0);
		h.writeByte(22);
		int start = 24 + hb.size() + 16;
		h.writeLong(start);
		h.writeLong(blocks * 5);
		byte[] head = hb.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		o.writeBytes("mapsforge binary OSM");
		o.writeInt(head.length);
		long size = start + blocks * 5;
		java.nio.ByteBuffer.wrap(head).putLong(4, size);
		o.write(head);
		for (long i = 0; i < blocks; i++) { o.writeByte(0); o.writeInt((int) (blocks * 5)); } // every tile empty
		return out.toByteArray();
	}

	static int tileX(double lon, int z) { return (int) Math.min(Math.max(Math.floor((lon + 180) / 360 * (1L << z)), 0), (1L << z) - 1); }

	static int tileY(double lat, int z)
	{
		double s = Math.sin(Math.toRadians(lat)), y = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
		return (int) Math.min(Math.max(Math.floor(y * (1L << z)), 0), (1L << z) - 1);
	}

	// ------------------------------------------------------------------ speed test
	private String speedServers(String hostHeader)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n<servers>\n");
		for (Object o : list(map(data, "speedtest"), "servers"))
		{
			Map<String, Object> s = (Map<String, Object>) o;
			sb.append(String.format(java.util.Locale.US, "<server url=\"http://%s/%s/speedtest/upload.php\" lat=\"%s\" lon=\"%s\" name=\"%s\" country=\"%s\" cc=\"%s\" sponsor=\"%s\" id=\"%d\" host=\"%s:8080\" />\n",
				hostHeader, str(s, "host"), num(s, "lat", 0), num(s, "lon", 0), str(s, "name"), str(s, "country"), str(s, "cc"), str(s, "sponsor"), (long) num(s, "id", 0), str(s, "host")));
		}
		return sb.append("</servers>\n</settings>\n").toString();
	}

	private synchronized String speedConfig()
	{
		Map<String, Object> c = map(map(data, "speedtest"), "client");
		double[] l = lastLoc != null ? lastLoc : new double[]{num(c, "lat", 0), num(c, "lon", 0)};
		return String.format(java.util.Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n<client ip=\"127.0.0.1\" lat=\"%s\" lon=\"%s\" isp=\"%s\" country=\"%s\" />\n</settings>\n",
			l[0], l[1], str(c, "isp"), str(c, "country"));
	}

	private void sendRandom(HttpExchange ex, int n, boolean head) throws IOException
	{
		byte[] b;
		synchronized (randomFiles)
		{
			b = randomFiles.computeIfAbsent(n, k -> {
				byte[] r = new byte[RANDOM_SIZES.get(k)];
				new java.util.Random(k).nextBytes(r);
				r[0] = (byte) 0xFF; r[1] = (byte) 0xD8; r[r.length - 2] = (byte) 0xFF; r[r.length - 1] = (byte) 0xD9;
				return r;
			});
		}
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		if (head)
		{
			ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		// a byte range (as static web servers answer it): 206 with just that part
		int from = 0, to = b.length - 1;
		Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (r.matches() && Integer.parseInt(r.group(1)) < b.length)
		{
			from = Integer.parseInt(r.group(1));
			if (!r.group(2).isEmpty()) to = Math.max(from, Math.min(Integer.parseInt(r.group(2)), b.length - 1));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		ex.sendResponseHeaders(to - from + 1 < b.length ? 206 : 200, to - from + 1);
		try (OutputStream os = ex.getResponseBody())
		{
			for (int off = from; off <= to; off += 16384)
			{
				int len = Math.min(16384, to + 1 - off);
				long wait = 0;
				synchronized (this)
				{
					if (speedLimit > 0)
					{
						long now = System.nanoTime();
						nextFree = Math.max(now, nextFree) + len * 1_000_000_000L / speedLimit;
						wait = nextFree - now;
					}
				}
				if (wait > 0) try { Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000)); } catch (InterruptedException e) { return; }
				os.write(b, off, len);
				served.addAndGet(len);
			}
		}
	}

	// ------------------------------------------------------------------ images
	private synchronized byte[] image(String key, String size)
	{
		List<byte[]> l = images.get(key);
		if (l == null || l.isEmpty()) return null;
		byte[] r = l.get(0);
		for (byte[] b : l) if ("s".equals(size) ? b.length < r.length : b.length > r.length) r = b;
		return r;
	}

	private static byte[] flag(String cc)
	{
		int h = cc.hashCode() * 0x45D9F3B;
		return png(48, 32, (x, y) -> y < 11 ? 0xFFFFFF : y < 22 ? (h & 0xFFFFFF) : ((h >>> 8) ^ 0x5A3C96) & 0xFFFFFF);
	}

	private static byte[] tile(int z, int x, int y)
	{
		return png(256, 256, (px, py) -> px == 0 || py == 0 ? 0xC8C0B4 : ((px / 32 + py / 32 + x + y + z) % 2 == 0 ? 0xF2EFE9 : 0xEAE6DE));
	}

	private static byte[] png(int w, int h, String seed)
	{
		int c = seed.hashCode() * 0x2F6B3A1 & 0xFFFFFF;
		return png(w, h, (x, y) -> (x * 8 / w + y * 8 / h) % 2 == 0 ? c : ~c & 0xFFFFFF);
	}

	interface Pixels { int rgb(int x, int y); }

	/** A plain RGB PNG. */
	static byte[] png(int w, int h, Pixels p)
	{
		try
		{
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(raw, new Deflater(6)))
			{
				byte[] row = new byte[1 + w * 3];
				for (int y = 0; y < h; y++)
				{
					for (int x = 0; x < w; x++)
					{
						int c = p.rgb(x, y);
						row[1 + x * 3] = (byte) (c >> 16); row[2 + x * 3] = (byte) (c >> 8); row[3 + x * 3] = (byte) c;
					}
					d.write(row);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			ByteArrayOutputStream ih = new ByteArrayOutputStream();
			new DataOutputStream(ih).writeInt(w);
			new DataOutputStream(ih).writeInt(h);
			ih.write(new byte[]{8, 2, 0, 0, 0});
			chunk(out, "IHDR", ih.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] b) throws IOException
	{
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(b.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(b);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(b);
		d.writeInt((int) crc.getValue());
	}

	/** A small APK stand-in: a ZIP with a manifest text naming package and version. */
	private static byte[] apk(String pkg, int version) throws IOException
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo))
		{
			z.putNextEntry(new ZipEntry("AndroidManifest.txt"));
			z.write(("package=" + pkg + "\nversionCode=" + version + "\n").getBytes(StandardCharsets.UTF_8));
			z.putNextEntry(new ZipEntry("classes.dex"));
			byte[] r = new byte[64 * 1024];
			new java.util.Random(version).nextBytes(r);
			z.write(r);
		}
		return bo.toByteArray();
	}

	// ------------------------------------------------------------------ JSON helpers
	static Map<String, Object> obj(Object... kv)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> map(Map<String, Object> m, String k)
	{
		Object o = m == null ? null : m.get(k);
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	static List<Object> list(Map<String, Object> m, String k)
	{
		Object o = m == null ? null : m.get(k);
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	static String str(Map<String, Object> m, String k)
	{
		Object o = m == null ? null : m.get(k);
		return o == null ? "" : o.toString();
	}

	static double num(Map<String, Object> m, String k, double def)
	{
		Object o = m == null ? null : m.get(k);
		if (o instanceof Number) return ((Number) o).doubleValue();
		try { return o == null ? def : Double.parseDouble(o.toString()); } catch (NumberFormatException e) { return def; }
	}

	/** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, integers as Long, other numbers as Double. */
	static final class Json
	{
		private final String s;
		private int i;

		private Json(String s) { this.s = s; }

		static Object parse(String s) { Json j = new Json(s); Object o = j.value(); j.ws(); if (j.i < s.length()) throw j.bad(); return o; }

		private IllegalArgumentException bad() { return new IllegalArgumentException("JSON: bad text at " + i); }

		private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

		private Object value()
		{
			ws();
			if (i >= s.length()) throw bad();
			char c = s.charAt(i);
			if (c == '{')
			{
				Map<String, Object> m = new LinkedHashMap<>();
				i++; ws();
				if (s.charAt(i) == '}') { i++; return m; }
				while (true)
				{
					ws();
					String k = (String) value();
					ws();
					if (s.charAt(i++) != ':') throw bad();
					m.put(k, value());
					ws();
					c = s.charAt(i++);
					if (c == '}') return m;
					if (c != ',') throw bad();
				}
			}
			if (c == '[')
			{
				List<Object> l = new ArrayList<>();
				i++; ws();
				if (s.charAt(i) == ']') { i++; return l; }
				while (true)
				{
					l.add(value());
					ws();
					c = s.charAt(i++);
					if (c == ']') return l;
					if (c != ',') throw bad();
				}
			}
			if (c == '"')
			{
				StringBuilder sb = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"'; )
				{
					if (c != '\\') { sb.append(c); continue; }
					c = s.charAt(i++);
					switch (c)
					{
						case 'n': sb.append('\n'); break;
						case 't': sb.append('\t'); break;
						case 'r': sb.append('\r'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						default: sb.append(c);
					}
				}
				return sb.toString();
			}
			for (String w : new String[]{"true", "false", "null"})
				if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(st, i);
			if (n.isEmpty()) throw bad();
			return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
		}

		static String write(Object o) { StringBuilder sb = new StringBuilder(); write(sb, o); return sb.toString(); }

		private static void write(StringBuilder sb, Object o)
		{
			if (o instanceof Map)
			{
				sb.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				{
					if (!first) sb.append(',');
					first = false;
					sb.append('"').append(esc(String.valueOf(e.getKey()))).append("\":");
					write(sb, e.getValue());
				}
				sb.append('}');
			}
			else if (o instanceof List)
			{
				sb.append('[');
				for (int k = 0; k < ((List<?>) o).size(); k++) { if (k > 0) sb.append(','); write(sb, ((List<?>) o).get(k)); }
				sb.append(']');
			}
			else if (o instanceof String) sb.append('"').append(esc((String) o)).append('"');
			else if (o instanceof Double && (((Double) o).isNaN() || ((Double) o).isInfinite())) sb.append('0');
			else sb.append(o);
		}

		/** JSON string content in pure ASCII: '"' and '\\' escaped, controls and non-ASCII as \\uXXXX (the compass key form too). */
		static String esc(String s)
		{
			StringBuilder sb = new StringBuilder(s.length());
			for (char c : s.toCharArray())
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c >= 0x20 && c < 0x7F) sb.append(c);
				else sb.append(String.format("\\u%04x", (int) c));
			return sb.toString();
		}
	}
}
