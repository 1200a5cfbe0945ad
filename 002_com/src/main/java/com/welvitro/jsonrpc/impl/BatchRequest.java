/*
 * Collects JSON-RPC commands into one batch, posts them to the server in a single HTTP request and
 * hands each result back to the proxy that asked for it. Commands are appended to the
 * package-visible commands list by proxies from JsonRpcUtils.create. send turns them into a JSON
 * array, and post transmits it as a plain JSON body, or as a multipart form when files were
 * attached. process then checks the reply and fills each command's response handler. Callbacks run
 * only after every response is filled, so they can read the proxy results.
 */
package com.welvitro.jsonrpc.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welvitro.collaborator.client.exceptions.CollabClientException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.ws.http.HTTPException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BatchRequest {
	public static final String LOG_FILE = "ccollab.api.log";
	private static final Log LOG = LogFactory.getLog(BatchRequest.class);
	private static final String JSON_API_ENDPOINT = "/services/json/v1";
	private static final String JSON_DEBUG_LOG_ID_ENDPOINT = "/services/jsonDebugLog?id=";
	private static final String PARAM_JSON = "json";
	private static final String PARAM_DEBUG = "debug";
	private static final String CONTENT_TYPE = "application/json";
	private static final String ENCODING = "utf-8";
	/**
	 * Package-visible so JsonRpcUtils.RequestHandler can append to it; order matters because the
	 * i-th element of the reply is matched to the i-th command.
	 */
	List<Command> commands = new ArrayList<Command>();
	private String server;
	private List<Runnable> callbacks;
	private List<FilePart> attachments;
	/**
	 * Names already used in the multipart form, seeded with json and debug so an attachment cannot
	 * take either of those two part names.
	 */
	private Set<String> paramNames;

	public BatchRequest(String server) {
		this.server = server;
		this.callbacks = new ArrayList<Runnable>();
		this.attachments = new ArrayList<FilePart>();
		this.paramNames = new HashSet<String>();
		paramNames.add(PARAM_DEBUG);
		paramNames.add(PARAM_JSON);
	}

	public void addCallback(Runnable callback) {
		this.callbacks.add(callback);
	}

	public void addAttachment(String name, File input)
			throws FileNotFoundException {
		// Duplicate names are rejected: a second attachment with the same name, or one named json
		// or debug, throws IllegalStateException.
		if (paramNames.contains(name)) {
			throw new IllegalStateException(
					"Attachment or parameter with name '" + name
							+ "' already exists in the batch request.");
		} else {
			paramNames.add(name);
			// The FilePart constructor is where a missing file surfaces as FileNotFoundException.
			FilePart part = new FilePart(name, input);
			attachments.add(part);
		}
	}

	public void send(boolean debug) throws IOException, JsonRequestException,
			CollabClientException {
		// Each command's request object becomes one array element in insertion order, giving an
		// array of {command, args} objects.
		ArrayNode nodes = JsonRpcUtils.MAPPER.createArrayNode();
		for (Command command : commands) {
			nodes.add(command.request);
		}
		JsonNode results = post(
				JsonRpcUtils.MAPPER.writer().writeValueAsString(nodes), debug);
		process(results);

	}

	private JsonNode post(String json, boolean debug) throws IOException {
		HttpClient client = new HttpClient();
		PostMethod post = new PostMethod();
		post.setPath(server + JSON_API_ENDPOINT);
		if (!attachments.isEmpty()) {
			// One slot for json, one for debug, then the attachments; with two attachments the
			// array holds four parts.
			Part[] parts = new Part[1 + 1 + attachments.size()];
			int index = 0;
			parts[index++] = new StringPart(PARAM_JSON, json);
			parts[index++] = new StringPart(PARAM_DEBUG,
					Boolean.toString(debug));
			for (Part attachment : attachments) {
				parts[index++] = attachment;
			}
			MultipartRequestEntity multiPartRequest = new MultipartRequestEntity(
					parts, post.getParams());
			post.setRequestEntity(multiPartRequest);
		} else {
			StringRequestEntity body = new StringRequestEntity(json,
					CONTENT_TYPE, ENCODING);
			// Without attachments, the debug flag travels in the query string instead of as a form
			// part.
			post.setQueryString(PARAM_DEBUG + "="
					+ Boolean.toString(debug));
			post.setRequestEntity(body);
		}
		try {
			int status = client.executeMethod(post);
			// Any status other than 200 throws HTTPException, an unchecked exception, before the
			// body is read.
			if (status != 200) {
				throw new HTTPException(status);
			}
			String jsonResult = post.getResponseBodyAsString();
			return JsonRpcUtils.MAPPER.readValue(jsonResult,
					JsonNode.class);
		} finally {
			// Runs on success and on failure alike, so the connection is always returned to the
			// client.
			post.releaseConnection();
		}
	}

	private void process(JsonNode results) throws IOException,
			JsonRequestException {
		ObjectMapper mapper = JsonRpcUtils.createObjectMapper();

		// findPath searches the whole reply tree, so a debugLogId found anywhere switches on debug
		// handling.
		JsonNode debugLogIdNode = results.findPath("debugLogId");
		boolean debug = !debugLogIdNode.isMissingNode();
		int expectedResults = commands.size();
		if (debug) {
			// The reply holds one extra element for the debug log, so three commands expect four
			// results.
			expectedResults++;
			String logId = debugLogIdNode.asText();

			URL debugLog = new URL(server + JSON_DEBUG_LOG_ID_ENDPOINT
					+ logId);
			InputStream input = debugLog.openStream();
			File log = new File(LOG_FILE);
			FileOutputStream output = null;
			try {
				if (!log.exists()) {
					log.createNewFile();
				}
				// Opened in append mode, so each debug run adds to the same log file in the
				// working directory.
				output = new FileOutputStream(log, true);
				IOUtils.copy(input, output);
			} finally {
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(output);
			}
			System.out.println("\nUpdating api debug log file: '"
					+ log.getName() + "'");
		}
		// An errors field anywhere fails the whole batch; no response is filled and no callback
		// runs.
		JsonNode error = results.findPath("errors");
		if (!error.isMissingNode()) {
			throw new JsonRequestException("Errors found:\n"
					+ mapper.writerWithDefaultPrettyPrinter()
							.writeValueAsString(results));
		} else if (!result_is_valid(results, expectedResults)) {
			throw new JsonRequestException(
					"The number of server results do not match the expected number of requests. Please check if there are errors on the server logs.");
		} else {
			for (int i = 0; i < commands.size(); i++) {
				Command command = commands.get(i);
				// Results are matched by position; path returns a missing node rather than null
				// when an element has no result.
				JsonNode result = results.get(i).path("result");
				// Commands for void methods carry no handler and are skipped.
				if (command.responseType != null) {
					command.response.delegate = mapper.convertValue(result,
							command.responseType);
				}
			}
			for (Runnable callback : callbacks) {
				// A failing callback is logged and the remaining callbacks still run.
				try {
					callback.run();
				} catch (Throwable e) {
					LOG.error("Error executing API callback", e);
				}
			}
		}

	}

	/**
	 * True only when the reply is an array whose size equals the expected count.
	 */
	private boolean result_is_valid(JsonNode results, int expectedResults) {
		if (!results.isArray()) {
			return false;
		} else {
			if (!(results.size() == expectedResults)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * One recorded call: the JSON request, the handler behind the returned proxy, and the type the
	 * result is converted to; the last two are null for void methods.
	 */
	static class Command {
		final ObjectNode request;
		final JsonRpcUtils.ResponseHandler response;
		final Class<?> responseType;

		public Command(ObjectNode request, JsonRpcUtils.ResponseHandler response,
				Class<?> responseType) {
			this.request = request;
			this.response = response;
			this.responseType = responseType;
		}
	}

}
