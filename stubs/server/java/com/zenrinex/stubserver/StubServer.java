package com.zenrinex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the content server the app talks to (the server behind the string resource
 * "baseurl"). It does the server's work from the files of a data folder: app JSON per app id,
 * accounts and page sign-in, device/push/Facebook registrations (kept in memory), the feed
 * generator (RSS 2.0 files to the feed JSON the app reads, and KML for map feeds), the URL-content
 * proxy, push messages, forms, the ad banner page and static files.
 */
public class StubServer {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final HttpServer http;
	private final ExecutorService executor = Executors.newFixedThreadPool(8);
	private final Path data;
	private final Map<String, List<Map<String, String>>> recorded = new ConcurrentHashMap<>();
	/** Items sent through forms, by feed file name. */
	private final Map<String, List<Map<String, Object>>> added = new ConcurrentHashMap<>();
	/** Push message indexes already delivered, by device. */
	private final Map<String, Set<Integer>> delivered = new ConcurrentHashMap<>();

	private StubServer(int port, Path dataDir) throws IOException {
		data = dataDir.toAbsolutePath().normalize();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		http.start();
	}

	public static StubServer start(int port, Path dataDir) throws IOException {
		return new StubServer(port, dataDir);
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The parameter maps recorded for a kind: "register_device", "register_push", "facebook_register". */
	public List<Map<String, String>> recorded(String kind) {
		return recorded.getOrDefault(kind, Collections.emptyList());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8731;
		Path dir = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
		start(port, dir);
		System.out.println("Stub server on http://127.0.0.1:" + port + " serving " + dir.toAbsolutePath());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			String host = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
					? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + getPort());
			switch (path) {
			case "/api/app": {
				Path f = data.resolve("apps/" + p.get("id") + ".json");
				if (p.getOrDefault("id", "").matches("\\d+") && Files.exists(f)) send(ex, 200, "application/json", Files.readString(f));
				else send(ex, 404, "text/plain", "no app");
				break;
			}
			case "/api/user_apps": {
				Map<String, Object> user = account(p.get("username"), p.get("password"));
				if (user == null) { send(ex, 403, "text/plain", "bad credentials"); break; }
				List<Object> apps = new ArrayList<>();
				for (Object id : (List<?>) user.get("apps")) {
					long n = ((Number) id).longValue();
					Map<?, ?> app = (Map<?, ?>) Json.parse(Files.readString(data.resolve("apps/" + n + ".json")));
					Map<String, Object> a = new LinkedHashMap<>();
					a.put("id", n);
					a.put("titolo", app.get("nome"));
					a.put("app_icon", app.containsKey("icon") ? app.get("icon") : "");
					apps.add(a);
				}
				send(ex, 200, "application/json", Json.write(apps));
				break;
			}
			case "/api/register_device": case "/api/register_push": case "/api/facebook_register":
				recorded.computeIfAbsent(path.substring(5), k -> Collections.synchronizedList(new ArrayList<>())).add(p);
				send(ex, 200, "application/json", "{\"result\":true}");
				break;
			case "/api/auth": {
				Map<String, Object> user = account(p.get("username"), p.get("password"));
				boolean ok = user != null && (p.get("app") == null
						|| ((List<?>) user.get("apps")).stream().anyMatch(a -> String.valueOf(((Number) a).longValue()).equals(p.get("app"))));
				send(ex, 200, "application/json", "{\"auth\":" + ok + "}");
				break;
			}
			case "/feed/":
				feed(ex, (Map<?, ?>) Json.parse(p.getOrDefault("option", "{}")), host);
				break;
			case "/api/url_content":
				urlContent(ex, p.getOrDefault("url", ""));
				break;
			case "/api/push":
				push(ex, p.getOrDefault("device", ""), p.get("app"));
				break;
			case "/api/form": {
				Path f = data.resolve("forms/" + p.get("id") + ".json");
				if (p.getOrDefault("id", "").matches("\\w+") && Files.exists(f)) send(ex, 200, "application/json", Files.readString(f));
				else send(ex, 404, "text/plain", "no form");
				break;
			}
			case "/api/form_send":
				formSend(ex, p);
				break;
			case "/adv":
				file(ex, data.resolve("www/adv.html"));
				break;
			default:
				if (path.startsWith("/feed/kml/")) kml(ex, path.substring(10));
				else file(ex, data.resolve("www").resolve(path.substring(1)).normalize());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	/** Query string and form-urlencoded body together. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String s : ((q == null ? "" : q) + "&" + body).split("&")) {
			if (s.isEmpty()) continue;
			int i = s.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? s : s.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(s.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> account(String username, String password) throws IOException {
		Map<?, ?> accounts = (Map<?, ?>) Json.parse(Files.readString(data.resolve("accounts.json")));
		for (Object u : (List<?>) accounts.get("users")) {
			Map<String, Object> user = (Map<String, Object>) u;
			if (user.get("username").equals(username) && user.get("password").equals(password)) return user;
		}
		return null;
	}

	/** The items of an RSS file as feed JSON items, plus the items added through forms. */
	private List<Map<String, Object>> items(String file, String host, Element[] channel) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element ch = child(f.newDocumentBuilder().parse(data.resolve("feeds/" + file).toFile()).getDocumentElement(), "channel");
		if (channel != null) channel[0] = ch;
		List<Map<String, Object>> items = new ArrayList<>();
		for (Node n = ch.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || !"item".equals(n.getLocalName())) continue;
			Element it = (Element) n;
			Element enc = child(it, "enclosure"), thumb = child(it, "thumbnail");
			String encUrl = enc == null ? "" : absolute(enc.getAttribute("url"), host);
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("title", text(it, "title"));
			m.put("description", text(it, "description"));
			m.put("content", child(it, "encoded") != null ? text(it, "encoded") : enc != null ? encUrl : text(it, "description"));
			m.put("link", absolute(text(it, "link"), host));
			m.put("thumb", thumb != null ? absolute(thumb.getAttribute("url"), host)
					: enc != null && enc.getAttribute("type").startsWith("image") ? encUrl : "");
			String date = text(it, "pubDate");
			m.put("data", date.isEmpty() ? "" : ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).format(DATE));
			if (!text(it, "show").isEmpty()) m.put("show", text(it, "show"));
			m.put("lat", text(it, "lat"));
			m.put("long", text(it, "long"));
			items.add(m);
		}
		items.addAll(added.getOrDefault(file, Collections.emptyList()));
		return items;
	}

	private void feed(HttpExchange ex, Map<?, ?> option, String host) throws Exception {
		String file = Path.of(String.valueOf(option.get("url"))).getFileName().toString();
		if (!Files.exists(data.resolve("feeds/" + file))) { send(ex, 404, "text/plain", "no feed"); return; }
		Element[] channel = new Element[1];
		List<Map<String, Object>> items = items(file, host, channel);
		String show = option.get("show") != null ? String.valueOf(option.get("show")) : "content";
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> m : items) {
			Map<String, Object> o = new LinkedHashMap<>();
			if ("feeds".equals(option.get("urltype"))) {
				Map<String, Object> opt = new LinkedHashMap<>();
				opt.put("type", "site");
				opt.put("url", m.get("link"));
				o.put("nome", m.get("title"));
				o.put("descrizione", m.get("description"));
				o.put("img", m.get("thumb"));
				o.put("option", opt);
				o.put("layoutoption", new LinkedHashMap<>());
				o.put("pageoption", new LinkedHashMap<>());
			} else {
				for (String k : new String[] { "title", "description", "content", "link", "thumb", "data" }) o.put(k, m.get(k));
				o.put("show", m.getOrDefault("show", show));
				// an outside link opens its link: the client reads a content there as a MIME type
				if ("link".equals(o.get("show"))) o.put("content", "");
			}
			out.add(o);
		}
		String css = text(channel[0], "css");
		Map<String, Object> infos = new LinkedHashMap<>(), feed = new LinkedHashMap<>();
		infos.put("css", css.isEmpty() ? "body{font-family:sans-serif;margin:8px}" : css);
		feed.put("infos", infos);
		feed.put("items", out);
		send(ex, 200, "application/json", Json.write(feed));
	}

	private void kml(HttpExchange ex, String id) throws Exception {
		if (!id.matches("\\w+") || !Files.exists(data.resolve("feeds/" + id + ".rss"))) { send(ex, 404, "text/plain", "no feed"); return; }
		StringBuilder k = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
		for (Map<String, Object> m : items(id + ".rss", "", null)) {
			if (m.get("lat") == null || String.valueOf(m.get("lat")).isEmpty()) continue;
			k.append("<Placemark><name>").append(xml(m.get("title"))).append("</name><description>").append(xml(m.get("description")))
					.append("</description><Point><coordinates>").append(m.get("long")).append(',').append(m.get("lat"))
					.append(",0</coordinates></Point></Placemark>\n");
		}
		send(ex, 200, "application/vnd.google-earth.kml+xml", k.append("</Document></kml>\n").toString());
	}

	/** Fetches a URL; a path without scheme is fetched from this server. */
	private void urlContent(HttpExchange ex, String url) throws IOException {
		if (!url.startsWith("http")) url = "http://127.0.0.1:" + getPort() + (url.startsWith("/") ? "" : "/") + url;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		int code = c.getResponseCode();
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			send(ex, code, c.getContentType() != null ? c.getContentType() : "text/html", in == null ? new byte[0] : in.readAllBytes());
		}
	}

	private void push(HttpExchange ex, String device, String app) throws IOException {
		List<?> messages = (List<?>) Json.parse(Files.readString(data.resolve("push.json")));
		Set<Integer> done = delivered.computeIfAbsent(device, k -> Collections.synchronizedSet(new HashSet<>()));
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < messages.size(); i++) {
			Map<?, ?> m = (Map<?, ?>) messages.get(i);
			boolean forApp = m.get("app") == null || app == null || String.valueOf(((Number) m.get("app")).longValue()).equals(app);
			if (forApp && done.add(i)) out.add(m.get("message"));
		}
		send(ex, 200, "application/json", Json.write(out));
	}

	private void formSend(HttpExchange ex, Map<String, String> p) throws IOException {
		Path f = data.resolve("forms/" + p.get("id") + ".json");
		if (!p.getOrDefault("id", "").matches("\\w+") || !Files.exists(f)) { send(ex, 404, "text/plain", "no form"); return; }
		Map<?, ?> form = (Map<?, ?>) Json.parse(Files.readString(f));
		for (Object o : (List<?>) form.get("fields")) {
			Map<?, ?> field = (Map<?, ?>) o;
			if (Boolean.TRUE.equals(field.get("required")) && p.getOrDefault((String) field.get("name"), "").trim().isEmpty()) {
				send(ex, 200, "application/json", "{\"result\":false,\"error\":" + Json.write(field.get("label") + " is required") + "}");
				return;
			}
		}
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("title", p.getOrDefault("title", ""));
		item.put("description", p.getOrDefault("description", ""));
		item.put("content", p.getOrDefault("description", ""));
		item.put("link", "");
		item.put("thumb", "");
		item.put("data", LocalDateTime.now().format(DATE));
		added.computeIfAbsent((String) form.get("feed"), k -> Collections.synchronizedList(new ArrayList<>())).add(item);
		send(ex, 200, "application/json", "{\"result\":true}");
	}

	private void file(HttpExchange ex, Path f) throws IOException {
		if (!f.startsWith(data.resolve("www")) || !Files.isRegularFile(f)) { send(ex, 404, "text/plain", "not found"); return; }
		String n = f.getFileName().toString();
		String type = n.endsWith(".png") ? "image/png" : n.endsWith(".html") ? "text/html; charset=utf-8"
				: n.endsWith(".kml") ? "application/vnd.google-earth.kml+xml" : n.endsWith(".mp4") ? "video/mp4"
				: n.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f));
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type.contains("charset") ? type : type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	private static String absolute(String url, String host) {
		return url.isEmpty() || url.startsWith("http") ? url : host + (url.startsWith("/") ? "" : "/") + url;
	}

	private static Element child(Element e, String localName) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
		return null;
	}

	private static String text(Element e, String localName) {
		Element c = child(e, localName);
		return c == null ? "" : c.getTextContent().trim();
	}

	private static String xml(Object s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
