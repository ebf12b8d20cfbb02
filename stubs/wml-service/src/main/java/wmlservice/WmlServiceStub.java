/*
 * Stand-in for the cloud services that the WML plug-in talks to (see README): the IAM token
 * service, Watson Machine Learning v4 (models, deployments, deployment jobs) and Cloud Object
 * Storage, all on one localhost port. Written from what the plug-in sends and reads; every
 * answer is computed from what was sent before.
 *
 * No OPL solver can be had here, so a job is run as far as a stand-in can: it reads its inputs
 * (inline, or from this stand-in's own object store through S3 keys or a connection id) and
 * writes the outputs it asks for, log.txt and solution.json, telling the project, the run
 * configuration and each input with its size. A job whose input is not stored fails.
 *
 * java -cp target/classes:target/lib/json-simple-1.1.1.jar wmlservice.WmlServiceStub
 *     PORT WML_API_KEY COS_API_KEY ACCESS_KEY SECRET_KEY CONNECTION_ID
 * Authentication URL and WML URL: http://localhost:PORT, COS URL: http://localhost:PORT/cos
 */
package wmlservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class WmlServiceStub {

	private final String _wmlKey;
	private final String _cosKey;
	private final String _accessKey;
	private final String _secretKey;
	private final String _connectionId;

	/** Issued tokens, each with the key it was issued for. */
	private final Map<String, String> _tokens = new HashMap<String, String>();
	private final Map<String, JSONObject> _models = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> _deployments = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> _jobs = new LinkedHashMap<String, JSONObject>();
	/** The object store, by "bucket/key". */
	private final Map<String, byte[]> _objects = new HashMap<String, byte[]>();

	public WmlServiceStub(String wmlKey, String cosKey, String accessKey, String secretKey, String connectionId) {
		_wmlKey = wmlKey;
		_cosKey = cosKey;
		_accessKey = accessKey;
		_secretKey = secretKey;
		_connectionId = connectionId;
	}

	public static void main(String[] args) throws IOException {
		WmlServiceStub stub = new WmlServiceStub(args[1], args[2], args[3], args[4], args[5]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			synchronized (stub) {
				stub.handle(exchange);
			}
		});
		server.start();
		System.out.println("Service stand-in listening on http://localhost:" + args[0]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (path.equals("/identity/token") && method.equals("POST")) {
				token(exchange, new String(body, StandardCharsets.UTF_8));
			} else if (path.startsWith("/cos/")) {
				if (checkToken(exchange, _cosKey)) {
					cos(exchange, method, path.substring("/cos/".length()), body);
				}
			} else if (path.startsWith("/ml/v4/")) {
				if (checkToken(exchange, _wmlKey)) {
					wml(exchange, method, path.substring("/ml/v4/".length()), body);
				}
			} else {
				sendError(exchange, 404, "No such resource: " + path);
			}
		} catch (Exception e) {
			sendError(exchange, 400, String.valueOf(e));
		}
	}

	private void token(HttpExchange exchange, String form) throws IOException {
		String apiKey = decode(form).get("apikey");
		if (!_wmlKey.equals(apiKey) && !_cosKey.equals(apiKey)) {
			sendError(exchange, 400, "The API key is not known");
			return;
		}
		// Tokens here are random UUIDs kept in memory, not the signed tokens that IBM Cloud IAM
		// issues, and the form's grant_type field is ignored: only apikey is read.
		String token = UUID.randomUUID().toString();
		_tokens.put(token, apiKey);
		JSONObject result = new JSONObject();
		result.put("access_token", token);
		result.put("token_type", "Bearer");
		result.put("expires_in", 3600);
		send(exchange, 200, result);
	}

	private boolean checkToken(HttpExchange exchange, String apiKey) throws IOException {
		String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).trim();
		String token = header.startsWith("Bearer ") ? header.substring("Bearer ".length()).trim() : "";
		if (apiKey.equals(_tokens.get(token))) {
			return true;
		}
		sendError(exchange, 401, "The token is not valid");
		return false;
	}

	private void cos(HttpExchange exchange, String method, String key, byte[] body) throws IOException {
		// Unlike Cloud Object Storage, there are no buckets to create or list: a PUT stores under
		// any bucket/key path, and every other method, DELETE and HEAD included, answers with the
		// stored object instead of acting on it.
		if (method.equals("PUT")) {
			_objects.put(key, body);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		} else if (_objects.containsKey(key)) {
			byte[] contents = _objects.get(key);
			exchange.sendResponseHeaders(200, contents.length == 0 ? -1 : contents.length);
			exchange.getResponseBody().write(contents);
			exchange.close();
		} else {
			sendError(exchange, 404, "No such key: " + key);
		}
	}

	private void wml(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
		String[] parts = path.split("/");
		Map<String, JSONObject> assets = parts[0].equals("models") ? _models
				: parts[0].equals("deployments") ? _deployments : parts[0].equals("deployment_jobs") ? _jobs : null;
		if (assets == null) {
			sendError(exchange, 404, "No such resource: " + path);
		} else if (method.equals("GET")) {
			// The version query parameter that WML asks for is ignored, and a GET whose path names
			// one asset still lists every asset of the space instead of returning that one.
			String spaceId = decode(exchange.getRequestURI().getRawQuery()).get("space_id");
			JSONArray resources = new JSONArray();
			for (JSONObject asset : assets.values()) {
				if (((JSONObject) asset.get("metadata")).get("space_id").equals(spaceId)) {
					resources.add(asset);
				}
			}
			JSONObject result = new JSONObject();
			result.put("resources", resources);
			send(exchange, 200, result);
		} else if (method.equals("DELETE") && parts.length == 2) {
			if (assets.remove(parts[1]) == null) {
				sendError(exchange, 404, "No such resource: " + path);
			} else {
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
		} else if (method.equals("POST")) {
			create(exchange, assets, (JSONObject) new JSONParser().parse(new String(body, StandardCharsets.UTF_8)));
		} else {
			sendError(exchange, 405, method + " " + path);
		}
	}

	/**
	 * A model answers 201, a deployment, which must name a stored model, and a job, which must
	 * name a stored deployment, answer 202.
	 */
	private void create(HttpExchange exchange, Map<String, JSONObject> assets, JSONObject entity) throws IOException {
		if (entity.get("name") == null || entity.get("space_id") == null) {
			sendError(exchange, 400, "name and space_id are required");
			return;
		}
		String needed = assets == _deployments ? idOf(entity, "asset") : assets == _jobs ? idOf(entity, "deployment") : null;
		if (needed != null && !(assets == _deployments ? _models : _deployments).containsKey(needed)) {
			sendError(exchange, 404, "No such asset: " + needed);
			return;
		}
		String now = Instant.now().toString();
		JSONObject metadata = new JSONObject();
		metadata.put("id", UUID.randomUUID().toString());
		metadata.put("name", entity.remove("name"));
		metadata.put("space_id", entity.remove("space_id"));
		metadata.put("created_at", now);
		JSONObject asset = new JSONObject();
		asset.put("metadata", metadata);
		asset.put("entity", entity);
		assets.put((String) metadata.get("id"), asset);
		if (assets == _jobs) {
			// The job is run to its end inside the POST, so the answer already holds its completed
			// or failed state, where WML answers with a queued job that is run later.
			run((JSONObject) entity.get("decision_optimization"), now);
		}
		send(exchange, assets == _models ? 201 : 202, asset);
	}

	private static String idOf(JSONObject entity, String reference) {
		JSONObject object = (JSONObject) entity.get(reference);
		return object == null ? "" : String.valueOf(object.get("id"));
	}

	/**
	 * Reads the job's inputs and writes the outputs it asks for, telling what was read.
	 */
	private void run(JSONObject decision, String startedAt) {
		JSONObject status = new JSONObject();
		decision.put("status", status);
		status.put("running_at", startedAt);
		JSONObject parameters = (JSONObject) decision.get("solve_parameters");
		StringBuilder log = new StringBuilder();
		log.append("Project: ").append(parameters.get("opl.project")).append('\n');
		log.append("Run configuration: ").append(parameters.get("oaas.oplRunConfig")).append('\n');
		JSONArray inputs = new JSONArray();
		JSONArray inline = (JSONArray) decision.get("input_data");
		JSONArray references = (JSONArray) decision.get("input_data_references");
		for (Object item : inline != null ? inline : references) {
			JSONObject input = (JSONObject) item;
			byte[] contents = inline != null ? Base64.getDecoder().decode((String) input.get("content"))
					: _objects.get(objectKey(input));
			if (contents == null) {
				JSONObject error = new JSONObject();
				error.put("code", "input_not_found");
				error.put("message", "Input " + input.get("id") + " is not stored at " + objectKey(input));
				JSONArray errors = new JSONArray();
				errors.add(error);
				JSONObject failure = new JSONObject();
				failure.put("errors", errors);
				status.put("failure", failure);
				status.put("state", "failed");
				return;
			}
			JSONObject fact = new JSONObject();
			fact.put("id", input.get("id"));
			fact.put("size", contents.length);
			inputs.add(fact);
			log.append("Input ").append(input.get("id")).append(": ").append(contents.length).append(" bytes\n");
		}
		log.append("No solver is available in this stand-in: the model was read, not solved.\n");
		JSONObject solution = new JSONObject();
		solution.put("project", parameters.get("opl.project"));
		solution.put("run_configuration", parameters.get("oaas.oplRunConfig"));
		solution.put("inputs", inputs);
		Map<String, byte[]> outputs = new HashMap<String, byte[]>();
		outputs.put("log.txt", log.toString().getBytes(StandardCharsets.UTF_8));
		outputs.put("solution.json", solution.toJSONString().getBytes(StandardCharsets.UTF_8));
		JSONArray inlineOutputs = (JSONArray) decision.get("output_data");
		JSONArray outputReferences = (JSONArray) decision.get("output_data_references");
		for (Object item : inlineOutputs != null ? inlineOutputs : outputReferences) {
			JSONObject output = (JSONObject) item;
			byte[] contents = outputs.get(output.get("id"));
			if (contents != null && inlineOutputs != null) {
				output.put("content", Base64.getEncoder().encodeToString(contents));
			} else if (contents != null) {
				_objects.put(objectKey(output), contents);
			}
		}
		status.put("state", "completed");
		status.put("completed_at", Instant.now().toString());
	}

	/**
	 * The store's key of a data reference: through S3 keys, which must be this store's, or
	 * through the connection id this stand-in was started with. Another gives a key never stored.
	 */
	private String objectKey(JSONObject reference) {
		JSONObject connection = (JSONObject) reference.get("connection");
		JSONObject location = (JSONObject) reference.get("location");
		if ("s3".equals(reference.get("type")) && _accessKey.equals(connection.get("access_key_id"))
				&& _secretKey.equals(connection.get("secret_access_key"))) {
			return location.get("bucket") + "/" + location.get("path");
		}
		if ("connection_asset".equals(reference.get("type"))
				&& String.valueOf(connection.get("href")).startsWith("/v2/connections/" + _connectionId + "?")) {
			return location.get("bucket") + "/" + location.get("file_name");
		}
		return "(refused connection)/" + reference.get("id");
	}

	/**
	 * The fields of a query or of a form body.
	 */
	private static Map<String, String> decode(String encoded) {
		Map<String, String> result = new HashMap<String, String>();
		for (String field : encoded == null ? new String[0] : encoded.split("&")) {
			String[] pair = field.split("=", 2);
			result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
					pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		return result;
	}

	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		JSONObject error = new JSONObject();
		error.put("message", message);
		JSONArray errors = new JSONArray();
		errors.add(error);
		JSONObject result = new JSONObject();
		result.put("errors", errors);
		send(exchange, status, result);
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}
}
