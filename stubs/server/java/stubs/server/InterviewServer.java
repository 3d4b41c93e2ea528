// Stand-in for the app's interviewing server (and the helpdesk ticket API), for tests and the start command.
// An HTTPS server on 127.0.0.1:443 (the hosts file maps the app's API host and support.example there) serving the interviews of
// stubs/server/data/interviews.json; what it receives is kept in memory, per server instance.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public final class InterviewServer {

	/** One request the server took in: its kind, interview code, interaction id, text fields, file name and bytes (file or raw body). */
	public record Received(String kind, String code, String interaction, Map<String, String> fields, String fileName, byte[] bytes) {
		public String text() {
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	private record Part(String name, String fileName, byte[] bytes) {
	}

	private static final String DATA = "stubs/server/data/interviews.json";
	private static final int[][] MAIN_LOGOS = {{75, 25}, {150, 50}, {300, 100}, {225, 75}};
	private static final int[][] ICON_LOGOS = {{48, 48}, {96, 96}};

	private final JsonObject data;
	private final Map<String, JsonObject> interviews = new LinkedHashMap<>();
	private final Map<String, Set<String>> answered = new HashMap<>();
	private final Map<String, List<JsonObject>> documents = new HashMap<>();
	private final Map<String, String> linkedIn = new HashMap<>();
	/** answer upload key → {code, interaction id, secret}; "doc:" + token → {code} */
	private final Map<String, String[]> uploads = new HashMap<>();
	private final List<Received> received = new ArrayList<>();
	private int nextId = 1;
	private HttpsServer server;
	private ExecutorService executor;

	private InterviewServer(JsonObject data) {
		this.data = data;
		for (JsonElement element : data.getAsJsonArray("interviews")) {
			JsonObject interview = element.getAsJsonObject();
			String code = str(interview, "code");
			interviews.put(code, interview);
			Set<String> done = new LinkedHashSet<>();
			if (interview.has("answered")) {
				interview.getAsJsonArray("answered").forEach(id -> done.add(id.getAsString()));
			}
			answered.put(code, done);
			documents.put(code, new ArrayList<>());
		}
	}

	/** Loads the data file and serves it on 127.0.0.1:443 with the key in the trust store named by javax.net.ssl.trustStore. */
	public static InterviewServer start() throws Exception {
		InterviewServer stub = new InterviewServer(JsonParser.parseString(Files.readString(Path.of(DATA))).getAsJsonObject());
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
		tls.init(keyManagers.getKeyManagers(), null, null);
		stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		stub.server.setHttpsConfigurator(new HttpsConfigurator(tls));
		stub.server.createContext("/", stub::handle);
		stub.executor = Executors.newFixedThreadPool(4);
		stub.server.setExecutor(stub.executor);
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The loaded data of an interview (live: changing it changes what is served, e.g. "storage_version"). */
	public synchronized JsonObject interview(String code) {
		return interviews.get(code);
	}

	/** Ids of the interactions of an interview the server holds an answer for. */
	public synchronized Set<String> answered(String code) {
		return new LinkedHashSet<>(answered.get(code));
	}

	/** What the server took in of one kind, oldest first: s3, blob, text, survey, prevalidate, document, delete, delay-submission,
	 *  submit, linked-in-profile, feedback, contact, ticket. */
	public synchronized List<Received> received(String kind) {
		List<Received> list = new ArrayList<>();
		for (Received item : received) {
			if (item.kind().equals(kind)) {
				list.add(item);
			}
		}
		return list;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				route(ex, body);
			}
		} catch (JsonParseException | IllegalStateException | ClassCastException e) {
			error(ex, 400, "body", "invalid", "The request body is not the expected JSON.");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex, byte[] body) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String base = "https://" + ex.getRequestHeaders().getFirst("Host");
		String[] seg = path.substring(1).split("/");
		switch (seg[0]) {
			case "media":
				media(ex, seg);
				return;
			case "logos":
				logo(ex, seg);
				return;
			case "s3-upload":
				s3Upload(ex, body);
				return;
			case "blob":
				blobUpload(ex, path.substring("/blob/".length()), body);
				return;
			case "document-uploads":
				documentUpload(ex, base, seg, body);
				return;
			case "api":
				ticket(ex, base, path, body);
				return;
			default:
		}
		JsonObject iv = interviews.get(authorizedCode(ex));
		if (iv == null) {
			error(ex, 404, "code", "not_found", "No interview for this code.");
			return;
		}
		if (iv.has("http_status")) {
			error(ex, iv.get("http_status").getAsInt(), "interview", "unavailable", str(iv, "http_message"));
			return;
		}
		String code = str(iv, "code");
		JsonObject item = seg.length > 1 ? interaction(iv, seg[1]) : null;
		switch (method + " " + path) {
			case "GET /":
				json(ex, 200, root(base, iv));
				return;
			case "GET /team/logos":
				json(ex, 200, logos(base, code));
				return;
			case "GET /interactions-left":
				json(ex, 200, interactionsLeft(base, iv));
				return;
			case "GET /practice-interactions":
				JsonArray practice = new JsonArray();
				iv.getAsJsonArray("practice").forEach(p -> practice.add(item(base, code, p.getAsJsonObject())));
				json(ex, 200, list(base + path, "dalmevik:interaction", practice));
				return;
			case "GET /feedback-form":
				JsonObject feedback = data.getAsJsonObject("feedback_form");
				html(ex, form(str(feedback, "title"), base + "/feedback", feedback.getAsJsonArray("fields"), "feedback"));
				return;
			case "POST /feedback":
				record("feedback", code, null, fields(ex, body), null, body);
				html(ex, "<!DOCTYPE html>\n<html>\n<head>\n<title>" + esc(str(data.getAsJsonObject("feedback_form"), "title"))
						+ "</title>\n</head>\n<body>\n<p>Thank you.</p>\n</body>\n</html>\n");
				return;
			case "POST /contact-organization-requests":
				contact(ex, code, body);
				return;
			default:
		}
		if (seg[0].equals("documents") || seg[0].equals("linked-in-profile")) {
			documentsApi(ex, base, iv, method, seg, body);
		} else if (seg[0].equals("answer-uploads") && seg.length == 2 && item != null && "question".equals(str(item, "type"))) {
			answerUpload(ex, base, iv, item, method, body);
		} else if (seg[0].equals("surveys") && item != null && "survey".equals(str(item, "type")) && seg.length == 2 && method.equals("GET")) {
			html(ex, form(str(item, "title"), base + "/surveys/" + seg[1] + "/answers", item.getAsJsonArray("fields"), "survey"));
		} else if (seg[0].equals("surveys") && item != null && "survey".equals(str(item, "type")) && seg.length == 3 && seg[2].equals("answers")
				&& (method.equals("POST") || method.equals("PUT"))) {
			record("survey", code, seg[1], fields(ex, body), null, body);
			answered.get(code).add(seg[1]);
			json(ex, 200, idObject(seg[1]));
		} else {
			error(ex, 404, "path", "not_found", "No resource " + method + " " + path + ".");
		}
	}

	// ---- interview API ------------------------------------------------------------------------------------------------------------

	private JsonObject root(String base, JsonObject iv) {
		JsonArray items = iv.getAsJsonArray("interactions");
		int done = 0;
		int questions = 0;
		for (int i = 0; i < items.size(); i++) {
			done += done(iv, i) ? 1 : 0;
			questions += "question".equals(str(items.get(i).getAsJsonObject(), "type")) ? 1 : 0;
		}
		JsonObject root = new JsonObject();
		for (String key : new String[] {"api_version", "storage_version", "title", "estimated_duration"}) {
			if (iv.has(key)) {
				root.add(key, iv.get(key).deepCopy());
			}
		}
		root.addProperty("interactions_completed", done);
		root.addProperty("interactions_total", items.size());
		root.addProperty("questions_total", questions);
		if (iv.has("redirect_url")) {
			root.add("redirect_url", iv.get("redirect_url").deepCopy());
		}
		JsonObject embedded = new JsonObject();
		embedded.add("dalmevik:team", iv.get("team").deepCopy());
		embedded.add("dalmevik:candidate", iv.get("candidate").deepCopy());
		root.add("_embedded", embedded);
		JsonObject links = new JsonObject();
		link(links, "self", base + "/");
		link(links, "dalmevik:interactions-left", base + "/interactions-left");
		link(links, "dalmevik:practice-interactions", base + "/practice-interactions");
		if (iv.has("documents")) {
			link(links, "dalmevik:application:documents", base + "/documents");
			link(links, "dalmevik:application:linked-in-profile", base + "/linked-in-profile");
		}
		link(links, "dalmevik:team:logos", base + "/team/logos");
		link(links, "dalmevik:feedback-form", base + "/feedback-form");
		link(links, "dalmevik:contact-organization-request", base + "/contact-organization-requests");
		root.add("_links", links);
		return root;
	}

	/**
	 * Answered, or (promotional video, transition: nothing to send) seen: something after it was answered, or every answerable
	 * interaction was.
	 */
	private boolean done(JsonObject iv, int index) {
		JsonArray items = iv.getAsJsonArray("interactions");
		Set<String> ids = answered.get(str(iv, "code"));
		JsonObject item = items.get(index).getAsJsonObject();
		if (ids.contains(str(item, "id"))) {
			return true;
		}
		if (!passive(item)) {
			return false;
		}
		boolean all = !ids.isEmpty();
		for (int i = 0; i < items.size(); i++) {
			JsonObject other = items.get(i).getAsJsonObject();
			if (!passive(other)) {
				if (ids.contains(str(other, "id"))) {
					if (i > index) {
						return true;
					}
				} else {
					all = false;
				}
			}
		}
		return all;
	}

	private static boolean passive(JsonObject item) {
		String type = str(item, "type");
		return "promotional_video".equals(type) || "transition".equals(type);
	}

	private JsonObject interactionsLeft(String base, JsonObject iv) {
		JsonArray items = iv.getAsJsonArray("interactions");
		JsonArray left = new JsonArray();
		for (int i = 0; i < items.size(); i++) {
			if (!done(iv, i)) {
				left.add(item(base, str(iv, "code"), items.get(i).getAsJsonObject()));
			}
		}
		return list(base + "/interactions-left", "dalmevik:interaction", left);
	}

	/** An interaction (or practice question) as served: its data without the server's keys, with HAL links. */
	private static JsonObject item(String base, String code, JsonObject source) {
		JsonObject item = source.deepCopy();
		item.remove("video");
		item.remove("youtube");
		item.remove("fields");
		String id = str(source, "id");
		String type = str(source, "type");
		JsonObject links = new JsonObject();
		JsonArray videos = new JsonArray();
		if (source.has("youtube")) {
			videos.add(named("youtube", str(source, "youtube")));
			videos.add(named("stream", str(source, "youtube")));
		}
		if (source.has("video")) {
			videos.add(named("download", base + "/media/" + code + "/" + str(source, "video")));
			videos.add(named("stream", base + "/media/" + code + "/" + str(source, "video")));
		}
		if (videos.size() > 0) {
			links.add("dalmevik:interaction:videos", videos);
		}
		if ("question".equals(type)) {
			JsonArray answers = new JsonArray();
			answers.add(named("upload", base + "/answer-uploads/" + id));
			links.add("dalmevik:interaction:answers", answers);
		}
		if ("survey".equals(type)) {
			link(links, "alternate", base + "/surveys/" + id);
			links.getAsJsonObject("alternate").addProperty("type", "text/html");
		}
		item.add("_links", links);
		return item;
	}

	private static JsonObject logos(String base, String code) {
		JsonObject links = new JsonObject();
		link(links, "self", base + "/team/logos");
		for (String kind : new String[] {"main", "icon"}) {
			int[][] sizes = kind.equals("main") ? MAIN_LOGOS : ICON_LOGOS;
			JsonArray array = new JsonArray();
			for (int i = 0; i < sizes.length; i++) {
				JsonObject logo = new JsonObject();
				logo.addProperty("href", base + "/logos/" + code + "-" + kind + "-" + i + ".png");
				logo.addProperty("width", sizes[i][0]);
				logo.addProperty("height", sizes[i][1]);
				array.add(logo);
			}
			links.add("dalmevik:team:logos:" + kind, array);
		}
		JsonObject result = new JsonObject();
		result.add("_links", links);
		return result;
	}

	/** GET: the upload form of a video answer (S3 browser form, or an Azure blob URL); POST/PUT: a written answer as JSON or form. */
	private void answerUpload(HttpExchange ex, String base, JsonObject iv, JsonObject item, String method, byte[] body) throws IOException {
		String code = str(iv, "code");
		String id = str(item, "id");
		if (method.equals("GET")) {
			String key = "answers/" + code + "/" + id + "-" + nextId++ + ".mp4";
			String secret = UUID.randomUUID().toString().replace("-", "");
			uploads.put(key, new String[] {code, id, secret});
			JsonObject form = new JsonObject();
			JsonObject inputs = new JsonObject();
			inputs.addProperty("key", key);
			if ("AZURE".equalsIgnoreCase(str(iv, "storage_version"))) {
				form.addProperty("href", base + "/blob/" + key + "?sv=2019-02-02&sr=b&sp=cw&sig=" + secret);
			} else {
				form.addProperty("href", base + "/s3-upload");
				inputs.addProperty("success_action_status", "201");
				inputs.addProperty("Content-Type", "video/mp4");
				inputs.addProperty("policy", Base64.getEncoder().encodeToString(
						("{\"conditions\":[{\"bucket\":\"answers\"},{\"key\":\"" + key + "\"}]}").getBytes(StandardCharsets.UTF_8)));
				inputs.addProperty("x-amz-signature", secret);
			}
			form.add("inputs", inputs);
			json(ex, 200, form);
			return;
		}
		if (!(method.equals("POST") || method.equals("PUT")) || !"text_answer".equals(str(item, "subtype"))) {
			error(ex, 405, "answer", "not_allowed", "Video answers go to the upload form.");
			return;
		}
		Map<String, String> fields = fields(ex, body);
		String text = null;
		for (String key : new String[] {"answer_text", "text", "answer", "current_answer_text"}) {
			text = text == null ? fields.get(key) : text;
		}
		int max = item.has("max_text_answer_size") ? item.get("max_text_answer_size").getAsInt() : -1;
		if (text == null || text.isBlank()) {
			error(ex, 422, "answer_text", "blank", "The answer is empty.");
		} else if (max >= 0 && text.length() > max) {
			error(ex, 422, "answer_text", "too_long", "The answer is longer than " + max + " characters.");
		} else {
			record("text", code, id, fields, null, body);
			answered.get(code).add(id);
			JsonObject result = idObject(id);
			result.addProperty("answer_text", text);
			json(ex, 200, result);
		}
	}

	private void documentsApi(HttpExchange ex, String base, JsonObject iv, String method, String[] seg, byte[] body) throws IOException {
		String code = str(iv, "code");
		String what = seg.length > 1 ? seg[1] : "";
		if (!iv.has("documents") || seg.length > 2) {
			error(ex, 404, "documents", "not_found", "This interview asks for no documents.");
		} else if (seg[0].equals("linked-in-profile")) {
			if (method.equals("POST") || method.equals("PUT")) {
				Map<String, String> fields = fields(ex, body);
				String url = fields.get("linked_in_profile_url");
				if (url == null || !url.matches("https?://([a-z]+\\.)?linkedin\\.com/.+")) {
					error(ex, 422, "linked_in_profile_url", "invalid", "This is not a LinkedIn profile address.");
					return;
				}
				record("linked-in-profile", code, null, fields, null, body);
				linkedIn.put(code, url);
			}
			JsonObject profile = new JsonObject();
			profile.add("linked_in_profile_url", linkedIn.containsKey(code) ? new JsonPrimitive(linkedIn.get(code)) : JsonNull.INSTANCE);
			json(ex, 200, profile);
		} else if (what.isEmpty() && method.equals("GET")) {
			JsonObject result = new JsonObject();
			result.add("descriptions", iv.getAsJsonObject("documents").get("descriptions").deepCopy());
			JsonArray held = new JsonArray();
			documents.get(code).forEach(held::add);
			JsonObject embedded = new JsonObject();
			embedded.add("dalmevik:document", held);
			result.add("_embedded", embedded);
			JsonObject links = new JsonObject();
			link(links, "self", base + "/documents");
			link(links, "dalmevik:documents:delay-submission", base + "/documents/delay-submission");
			link(links, "dalmevik:documents:prevalidate", base + "/documents/prevalidate");
			link(links, "dalmevik:documents:submit", base + "/documents/submit");
			result.add("_links", links);
			json(ex, 200, result);
		} else if (what.equals("delay-submission") || what.equals("submit")) {
			// the app sends these as a body-less request with doOutput set: POST on Android, GET on the JDK's connection
			record(what, code, null, new LinkedHashMap<>(), null, body);
			send(ex, 204, null, new byte[0]);
		} else if (what.equals("prevalidate") && method.equals("POST")) {
			prevalidate(ex, base, iv, body);
		} else if (method.equals("DELETE") && documents.get(code).removeIf(doc -> str(doc, "id").equals(what))) {
			record("delete", code, null, Map.of("id", what), null, body);
			send(ex, 204, null, new byte[0]);
		} else {
			error(ex, 404, "document", "not_found", "No such document.");
		}
	}

	/** Checks a document's metadata; 200 with the upload address in Location, or 422 with the reason. */
	private void prevalidate(HttpExchange ex, String base, JsonObject iv, byte[] body) throws IOException {
		String code = str(iv, "code");
		Map<String, String> fields = fields(ex, body);
		record("prevalidate", code, null, fields, null, body);
		JsonObject rules = iv.getAsJsonObject("documents");
		String filename = fields.getOrDefault("filename", "");
		String type = extension(filename);
		long size = -1;
		try {
			size = Long.parseLong(fields.getOrDefault("size", ""));
		} catch (NumberFormatException e) {
			// stays -1
		}
		List<String> allowed = new ArrayList<>();
		rules.getAsJsonArray("allowed_types").forEach(t -> allowed.add(t.getAsString()));
		if (filename.isBlank()) {
			error(ex, 422, "filename", "blank", "The file has no name.");
		} else if (!allowed.contains(type)) {
			error(ex, 422, "type", "invalid", "Files of type " + type + " are not accepted; please send " + String.join(", ", allowed) + ".");
		} else if (size <= 0 || size > rules.get("max_size").getAsLong()) {
			error(ex, 422, "size", "invalid", "The file must not be empty or larger than " + rules.get("max_size").getAsLong() / 1048576 + " MB.");
		} else {
			String token = UUID.randomUUID().toString();
			uploads.put("doc:" + token, new String[] {code});
			ex.getResponseHeaders().set("Location", base + "/document-uploads/" + token);
			JsonObject result = new JsonObject();
			result.addProperty("location", base + "/document-uploads/" + token);
			json(ex, 200, result);
		}
	}

	private void contact(HttpExchange ex, String code, byte[] body) throws IOException {
		Map<String, String> fields = fields(ex, body);
		String message = fields.get("message");
		if (message == null || message.isBlank()) {
			error(ex, 422, "message", "blank", "The message is empty.");
			return;
		}
		record("contact", code, null, fields, null, body);
		JsonObject result = idObject("contact-" + nextId++);
		result.addProperty("message", message);
		json(ex, 201, result);
	}

	// ---- no authentication: media, logos, upload targets, helpdesk -------------------------------------------------------------

	private void media(HttpExchange ex, String[] seg) throws IOException {
		JsonObject iv = seg.length == 3 ? interviews.get(seg[1]) : null;
		boolean known = false;
		if (iv != null) {
			for (String list : new String[] {"interactions", "practice"}) {
				for (JsonElement item : iv.getAsJsonArray(list)) {
					known |= seg[2].equals(str(item.getAsJsonObject(), "video"));
				}
			}
		}
		if (!known) {
			send(ex, 404, "text/plain", "no such media".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// a few KB, the same for the same name: an mp4 "ftyp" box, then filler
		byte[] bytes = new byte[4096];
		new Random(seg[2].hashCode()).nextBytes(bytes);
		byte[] head = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'};
		System.arraycopy(head, 0, bytes, 0, head.length);
		send(ex, 200, "video/mp4", bytes);
	}

	private void logo(HttpExchange ex, String[] seg) throws IOException {
		Matcher m = Pattern.compile("(.+)-(main|icon)-(\\d)\\.png").matcher(seg.length == 2 ? seg[1] : "");
		JsonObject iv = m.matches() ? interviews.get(m.group(1)) : null;
		int[][] sizes = iv == null ? null : m.group(2).equals("main") ? MAIN_LOGOS : ICON_LOGOS;
		int index = sizes == null ? 0 : Integer.parseInt(m.group(3));
		if (sizes == null || index >= sizes.length) {
			send(ex, 404, "text/plain", "no such logo".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int w = sizes[index][0];
		int h = sizes[index][1];
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, Integer.parseInt(str(iv.getAsJsonObject("team"), "color"), 16));
		image.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	/** S3-style browser form POST: the form's fields, then "file". */
	private void s3Upload(HttpExchange ex, byte[] body) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> fields = new LinkedHashMap<>();
		Part file = null;
		for (Part part : type.startsWith("multipart/form-data") ? multipart(type, body) : List.<Part>of()) {
			if (part.name().equals("file")) {
				file = part;
			} else if (file == null) {
				fields.put(part.name(), new String(part.bytes(), StandardCharsets.UTF_8));
			}
		}
		String[] upload = uploads.get(fields.get("key"));
		// Only the key and x-amz-signature are compared, with the random secret stored by
		// answerUpload, and the policy is never read; S3 instead checks the signature against the
		// policy and enforces its conditions.
		if (!ex.getRequestMethod().equals("POST") || upload == null || !upload[2].equals(fields.get("x-amz-signature"))) {
			send(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code><Message>Invalid according to Policy</Message></Error>"
					.getBytes(StandardCharsets.UTF_8));
		} else if (file == null) {
			send(ex, 400, "application/xml", "<Error><Code>InvalidArgument</Code><Message>No file part.</Message></Error>"
					.getBytes(StandardCharsets.UTF_8));
		} else {
			record("s3", upload[0], upload[1], fields, file.fileName(), file.bytes());
			answered.get(upload[0]).add(upload[1]);
			String key = fields.get("key");
			// Answers 201 every time; S3 gives 201 only when success_action_status asks for it
			// (204 by default), adds a Location element, and for such an upload its ETag is the
			// MD5 of the file, not this hash code.
			send(ex, 201, "application/xml", ("<PostResponse><Bucket>answers</Bucket><Key>" + key + "</Key><ETag>\"" + Integer.toHexString(
					Arrays.hashCode(file.bytes())) + "\"</ETag></PostResponse>").getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Azure-style PUT of a block blob to the URL the upload form gave. */
	private void blobUpload(HttpExchange ex, String key, byte[] body) throws IOException {
		String[] upload = uploads.get(key);
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String blobType = ex.getRequestHeaders().getFirst("x-ms-blob-type");
		// Only sig is compared with the stored secret, and sv, sr and sp are ignored; Azure checks
		// a SAS signature computed over those fields and enforces them.
		if (!ex.getRequestMethod().equals("PUT") || upload == null || !upload[2].equals(query.get("sig"))) {
			send(ex, 403, "application/xml", "<Error><Code>AuthenticationFailed</Code></Error>".getBytes(StandardCharsets.UTF_8));
		} else if (!"BlockBlob".equals(blobType)) {
			send(ex, 400, "application/xml", "<Error><Code>MissingRequiredHeader</Code><HeaderName>x-ms-blob-type</HeaderName></Error>"
					.getBytes(StandardCharsets.UTF_8));
		} else {
			Map<String, String> fields = new LinkedHashMap<>();
			fields.put("key", key);
			for (String header : new String[] {"x-ms-blob-type", "x-ms-version", "x-ms-date", "Content-Type"}) {
				fields.put(header, ex.getRequestHeaders().getFirst(header));
			}
			record("blob", upload[0], upload[1], fields, key.substring(key.lastIndexOf('/') + 1), body);
			answered.get(upload[0]).add(upload[1]);
			// Azure's Put Blob 201 carries ETag and Last-Modified headers; this one has no headers
			// and no body.
			send(ex, 201, null, new byte[0]);
		}
	}

	/** Multipart POST of a document to the address prevalidate gave: "_document[document]" (name), "document[document]" (file). */
	private void documentUpload(HttpExchange ex, String base, String[] seg, byte[] body) throws IOException {
		String[] upload = seg.length == 2 && ex.getRequestMethod().equals("POST") ? uploads.get("doc:" + seg[1]) : null;
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> fields = new LinkedHashMap<>();
		Part file = null;
		for (Part part : upload != null && type.startsWith("multipart/form-data") ? multipart(type, body) : List.<Part>of()) {
			if (part.fileName() != null) {
				file = part;
			} else {
				fields.put(part.name(), new String(part.bytes(), StandardCharsets.UTF_8));
			}
		}
		if (upload == null) {
			error(ex, 404, "location", "not_found", "Unknown or used upload address.");
		} else if (file == null || !file.name().equals("document[document]")) {
			error(ex, 422, "document", "blank", "No document[document] file part.");
		} else {
			uploads.remove("doc:" + seg[1]);
			String id = "doc-" + nextId++;
			String filename = fields.getOrDefault("_document[document]", file.fileName());
			JsonObject doc = idObject(id);
			doc.addProperty("filename", filename);
			doc.addProperty("type", extension(filename));
			doc.addProperty("size", file.bytes().length);
			doc.addProperty("location", base + "/" + String.join("/", seg));
			JsonObject source = new JsonObject();
			source.addProperty("href", base + "/documents/" + id);
			doc.add("source", source);
			documents.get(upload[0]).add(doc);
			record("document", upload[0], null, fields, file.fileName(), file.bytes());
			json(ex, 201, doc);
		}
	}

	/** Helpdesk: POST /api/v2/tickets.json with Authorization Basic base64(token) and {"ticket":{...}}. */
	private void ticket(HttpExchange ex, String base, String path, byte[] body) throws IOException {
		String expected = "Basic " + Base64.getEncoder().encodeToString(str(data.getAsJsonObject("helpdesk"), "token").getBytes(StandardCharsets.UTF_8));
		JsonObject result = new JsonObject();
		if (!ex.getRequestMethod().equals("POST") || !path.equals("/api/v2/tickets.json")) {
			result.addProperty("error", "InvalidEndpoint");
			json(ex, 404, result);
		} else if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			result.addProperty("error", "Couldn't authenticate you");
			json(ex, 401, result);
		} else {
			JsonObject ticket = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("ticket");
			JsonObject comment = ticket == null ? null : ticket.getAsJsonObject("comment");
			boolean text = ticket != null && (comment != null && !str(comment, "body").isBlank() || !str(ticket, "description").isBlank());
			if (!text) {
				result.addProperty("error", "RecordInvalid");
				result.addProperty("description", "Record validation errors: the ticket needs a description or comment body");
				json(ex, 422, result);
				return;
			}
			int id = nextId++;
			JsonObject out = ticket.deepCopy();
			out.addProperty("id", id);
			out.addProperty("url", base + "/api/v2/tickets/" + id + ".json");
			out.addProperty("status", "new");
			result.add("ticket", out);
			record("ticket", null, null, flatten(ticket), null, body);
			json(ex, 201, result);
		}
	}

	// ---- helpers --------------------------------------------------------------------------------------------------------------------

	private void record(String kind, String code, String interaction, Map<String, String> fields, String fileName, byte[] bytes) {
		received.add(new Received(kind, code, interaction, fields, fileName, bytes));
	}

	private static String authorizedCode(HttpExchange ex) {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		try {
			String pair = new String(Base64.getDecoder().decode(auth.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
			return auth.startsWith("Basic ") && pair.startsWith("dalmevik:") ? pair.substring("dalmevik:".length()) : "";
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			return "";
		}
	}

	private static JsonObject interaction(JsonObject iv, String id) {
		for (JsonElement item : iv.getAsJsonArray("interactions")) {
			if (id.equals(str(item.getAsJsonObject(), "id"))) {
				return item.getAsJsonObject();
			}
		}
		return null;
	}

	/** The request's text fields: JSON object (top level; nested values as JSON text), multipart text parts, or url-encoded form. */
	private static Map<String, String> fields(HttpExchange ex, byte[] body) {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String text = new String(body, StandardCharsets.UTF_8);
		if (type.contains("json") || text.trim().startsWith("{")) {
			return flatten(JsonParser.parseString(text).getAsJsonObject());
		}
		if (type.startsWith("multipart/")) {
			Map<String, String> fields = new LinkedHashMap<>();
			for (Part part : multipart(type, body)) {
				if (part.fileName() == null) {
					fields.put(part.name(), new String(part.bytes(), StandardCharsets.UTF_8));
				}
			}
			return fields;
		}
		return form(text);
	}

	private static Map<String, String> flatten(JsonObject object) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			JsonElement value = entry.getValue();
			fields.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.isJsonNull() ? null : value.toString());
		}
		return fields;
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static List<Part> multipart(String contentType, byte[] body) {
		List<Part> parts = new ArrayList<>();
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		byte[] delimiter = m.find() ? ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1) : null;
		int at = delimiter == null ? -1 : indexOf(body, delimiter, 0);
		while (at >= 0) {
			int from = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, from);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			parts.add(new Part(name.find() ? name.group(1) : "", fileName.find() ? fileName.group(1) : null,
					Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** An HTML page with one form, its fields named prefix[id] (checkboxes prefix[id][option]). */
	private static String form(String title, String action, JsonArray fields, String prefix) {
		StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>").append(esc(title))
				.append("</title>\n</head>\n<body>\n<h1>").append(esc(title)).append("</h1>\n<form id=\"").append(prefix)
				.append("-form\" action=\"").append(esc(action)).append("\" method=\"post\">\n");
		for (JsonElement element : fields) {
			JsonObject f = element.getAsJsonObject();
			String id = prefix + "_" + str(f, "id");
			String name = prefix + "[" + str(f, "id") + "]";
			String type = str(f, "type");
			String required = f.has("required") && f.get("required").getAsBoolean() ? " required" : "";
			List<String> options = new ArrayList<>();
			if (f.has("options")) {
				f.getAsJsonArray("options").forEach(o -> options.add(o.getAsString()));
			}
			h.append("<div class=\"field\">\n<label for=\"").append(id).append("\">").append(esc(str(f, "label"))).append("</label>\n");
			if (type.equals("textarea")) {
				h.append("<textarea id=\"").append(id).append("\" name=\"").append(name).append("\" rows=\"4\"").append(required).append("></textarea>\n");
			} else if (type.equals("select")) {
				h.append("<select id=\"").append(id).append("\" name=\"").append(name).append("\"").append(required).append(">\n<option value=\"\"></option>\n");
				options.forEach(o -> h.append("<option value=\"").append(esc(o)).append("\">").append(esc(o)).append("</option>\n"));
				h.append("</select>\n");
			} else if (type.equals("radio") || type.equals("checkbox")) {
				for (int i = 0; i < options.size(); i++) {
					String option = esc(options.get(i));
					h.append("<label><input type=\"").append(type).append("\" id=\"").append(i == 0 ? id : id + "_" + i).append("\" name=\"")
							.append(type.equals("radio") ? name : name + "[" + option + "]").append("\" value=\"")
							.append(type.equals("radio") ? option : "1").append("\"").append(type.equals("radio") ? required : "").append("> ")
							.append(option).append("</label>\n");
				}
			} else {
				h.append("<input type=\"text\" id=\"").append(id).append("\" name=\"").append(name).append("\"").append(required).append(">\n");
			}
			h.append("</div>\n");
		}
		return h.append("<button type=\"submit\">Send</button>\n</form>\n</body>\n</html>\n").toString();
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String extension(String filename) {
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot + 1).toLowerCase();
	}

	private static String str(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static JsonObject idObject(String id) {
		JsonObject object = new JsonObject();
		object.addProperty("id", id);
		return object;
	}

	private static JsonObject named(String name, String href) {
		JsonObject link = new JsonObject();
		link.addProperty("name", name);
		link.addProperty("href", href);
		return link;
	}

	private static void link(JsonObject links, String rel, String href) {
		JsonObject link = new JsonObject();
		link.addProperty("href", href);
		links.add(rel, link);
	}

	private static JsonObject list(String self, String rel, JsonArray items) {
		JsonObject result = new JsonObject();
		JsonObject links = new JsonObject();
		link(links, "self", self);
		result.add("_links", links);
		JsonObject embedded = new JsonObject();
		embedded.add(rel, items);
		result.add("_embedded", embedded);
		return result;
	}

	private static void error(HttpExchange ex, int status, String attribute, String code, String message) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("attribute_key", attribute);
		error.addProperty("attribute", attribute);
		error.addProperty("error_code", code);
		error.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject result = new JsonObject();
		result.add("dalmevik:error", errors);
		json(ex, status, result);
	}

	private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange ex, String page) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}
