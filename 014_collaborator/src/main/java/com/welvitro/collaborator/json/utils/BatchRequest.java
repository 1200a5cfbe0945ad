/*
 * Collects JSON API commands into one batch, posts them to the server's JSON service in a single
 * HTTP request, and hands each result back to the command that asked for it. Callers queue
 * commands with addCommand, may add file attachments and callbacks, and then call send. The
 * request body is a JSON array of the command nodes in queue order. The server's reply array is
 * matched back to the commands by position, so that order is the only link between a call and its
 * result. When the reply carries a debug log id, the log is fetched and appended to a local file
 * before results are handed out.
 */
package com.welvitro.collaborator.json.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.welvitro.collaborator.client.CollabHttpClient;
import com.welvitro.collaborator.client.HttpClientConfig;
import com.welvitro.collaborator.client.HttpClientFactory;
import com.welvitro.collaborator.client.exceptions.CollabHttpException;
import com.welvitro.collaborator.client.ssl.IUserConfirmation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class BatchRequest {

    /**
     * Relative to the working directory; process appends each fetched server debug log to it and
     * creates it on first use.
     */
    public static final String LOG_FILE = new File(".", "ccollab.api.log").getPath();

    private static final Log LOG = LogFactory.getLog(BatchRequest.class);

    private static final String JSON_DEBUG_LOG_ID_ENDPOINT = "/services/jsonDebugLog?id=";

    private static final String PARAM_JSON = "json";

    private static final String PARAM_DEBUG = "debug";

    private static final String CONTENT_TYPE = "application/json";
    private static final String ENCODING = "utf-8";
	/**
	 * An API error whose message contains this text is logged as a warning instead of failing the
	 * batch.
	 */
	private final String NO_OVERVIEW_CUSTOM_FIELD_ERROR_MESSAGE = "No such custom field: Overview";
	
	/**
	 * Kept in call order; each command's position is the index of its result in the server reply.
	 */
	private List<BatchCommand> commands;
	private String server;
	private String proxyHost = null;
	/**
	 * -1 means no usable port; getJsonResult sets a proxy only when the host is non-blank and the
	 * port is above zero.
	 */
	private int proxyPort = -1;
    private List<Runnable> callbacks;
    private MultipartEntityBuilder multipartEntityBuilder;
    /**
     * Attachment names share one namespace with the reserved json and debug form fields, which
     * paramNames tracks.
     */
    private Map<String, File> attachments;
    private Set<String> paramNames;
    /**
     * Set only by the URL constructor; the other constructors leave it null, and it is passed as
     * is to the client factory.
     */
    private HttpClientConfig httpClientConfig;

    public BatchRequest(String server) {
		commands = new ArrayList<BatchCommand>();
		this.server = server;
        callbacks = new ArrayList<Runnable>();
        multipartEntityBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        attachments = new HashMap<String, File>();
        paramNames = new HashSet<String>();
        // Reserves the two form field names the multipart body always sends, so addAttachment
        // rejects them.
        paramNames.add(PARAM_DEBUG);
        paramNames.add(PARAM_JSON);
	}

	public BatchRequest(String server, String proxyHost, String proxyPort) {
		this(server);
		this.proxyHost = proxyHost;
		try {
			this.proxyPort = Integer.parseInt(proxyPort);
		} catch (NumberFormatException nfe) {
			if (StringUtils.isNotBlank(proxyHost)) {
				if (proxyHost.startsWith("https://")) { 
					this.proxyPort = 443;
				} else {
					this.proxyPort = 80;
				}
			}
		}
	}
	
	/**
	 * Builds the HTTP client settings used by every request this batch sends; the proxy port is
	 * also parsed and defaulted as in the string constructor.
	 */
	public BatchRequest(URL url, String username, String password, String proxyHost, String proxyPort,
                        Boolean isOverriteTrustStoreInSSL, IUserConfirmation userConfirmation, int retriesAmount, String clientGuid,
                        String userAgent, String productBuild) {
		this(url.toExternalForm(), proxyHost, proxyPort);
        httpClientConfig = new HttpClientConfig(url, username, password, proxyHost, proxyPort, isOverriteTrustStoreInSSL);
        httpClientConfig.setUserConfirmation(userConfirmation);
        httpClientConfig.setRetriesAmount(retriesAmount);
        httpClientConfig.setClientGuid(clientGuid);
        httpClientConfig.setUserAgent(userAgent);
        httpClientConfig.setProductBuild(productBuild);
    }

    /**
     * Callbacks run in the order added, after every result has been assigned; one that throws is
     * logged and the rest still run.
     */
    public void addCallback(Runnable callback) {
        callbacks.add(callback);
    }

    /**
     * Throws IllegalStateException for json, debug or a name already added, since each name
     * becomes a multipart field of its own.
     */
    public void addAttachment(String name, File input) throws FileNotFoundException {
        if (paramNames.contains(name)) {
            throw new IllegalStateException("Attachment or parameter with name '" + name +
                    "' already exists in the batch request.");
        }
        paramNames.add(name);
        attachments.put(name, input);
    }

	/**
	 * A URISyntaxException raised while building the request is rethrown as a CollabHttpException
	 * with the same message.
	 */
	public void send(boolean debug) throws IOException, JsonRequestException, CollabHttpException {
		ArrayNode nodes = JsonUtils.MAPPER.createArrayNode();
		try {
			for (BatchCommand command : commands) {
				nodes.add(command.request);
			}
			JsonNode results = post(JsonUtils.MAPPER.writer().writeValueAsString(nodes), debug);
			process(results);
		} catch (URISyntaxException e) {
			throw new CollabHttpException(e.getMessage());
		}
	}

	private JsonNode post(String json, boolean debug)
			throws IOException, URISyntaxException, CollabHttpException {
		String jsonResult = getJsonResult(json, debug);
		return JsonUtils.MAPPER.readValue(jsonResult, JsonNode.class);
	}

	/**
	 * Returns the raw reply body; any status other than 200 becomes a CollabHttpException carrying
	 * that status.
	 */
	public String getJsonResult(String json, boolean debug) throws URISyntaxException, IOException, CollabHttpException {

		CollabHttpClient client = HttpClientFactory.getCollabHttpClient(httpClientConfig, false);

		if (StringUtils.isNotBlank(proxyHost) && proxyPort > 0) {
			LOG.debug("Proxy configured for json request, host: " + proxyHost + " port: " + proxyPort);
			String proxyUsername = "";
			String proxyPassword = "";
			// Authentication is tried only when the proxyUseAuthentication property is true. A
			// blank proxyUsername only logs a warning, and a blank proxyPassword is replaced by an
			// empty one.
			String useProxyAuthentication = System.getProperty("proxyUseAuthentication");
			if (StringUtils.isNotBlank(useProxyAuthentication) && BooleanUtils.toBoolean(useProxyAuthentication)) {
				LOG.debug("Attempting to use authenticated proxy");
				proxyUsername = System.getProperty("proxyUsername");
				if (StringUtils.isBlank(proxyUsername)) {
					LOG.warn("Proxy authentication skipped as username is blank.  Set proxyUsername system property to use proxy authentication.");
				} else {
					proxyPassword = System.getProperty("proxyPassword");
					if (StringUtils.isBlank(proxyPassword)) {
						LOG.debug("Proxy username is set but proxy password is not; proceeding using empty password."
									+ "  Username: " + proxyUsername);
						proxyPassword = "";
					}
				}
			}
			client.setProxy(proxyHost, proxyPort, proxyUsername, proxyPassword);
		}

        HttpPost post = new HttpPost(server);
        client.setHttpRequestBase(post, "/services/json/v1");


        // With attachments, the JSON text and debug flag go as form fields beside the files;
        // without them, the JSON is the body itself and debug is passed as a client parameter.
        if (!attachments.isEmpty()) { // multipart encoded request
            multipartEntityBuilder.addTextBody(PARAM_JSON, json);
            multipartEntityBuilder.addTextBody(PARAM_DEBUG, Boolean.toString(debug));
            for (String name : attachments.keySet()) {
                File file = attachments.get(name);
                multipartEntityBuilder.addBinaryBody(name, file, ContentType.DEFAULT_BINARY, file.getName());
            }
            post.setEntity(multipartEntityBuilder.build());
        } else {
            client.addParameter("debug", Boolean.toString(debug));
			StringEntity stringEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
			post.setEntity(stringEntity);
        }

		CollabHttpClient.ResponseInfo responseInfo = client.execute();
		int status = responseInfo.getStatus();
		if (status != 200) {
			throw new CollabHttpException(status);
		}

		return responseInfo.getResponseBody();
	}

	/**
	 * Expects a JSON array with one entry per command in queue order, plus one extra entry when
	 * the server includes a debugLogId.
	 */
	private void process(JsonNode results) throws IOException, JsonRequestException, CollabHttpException {
		ObjectMapper mapper = JsonUtils.createObjectMapper();
		
		// findPath searches the whole reply tree, so a debugLogId anywhere turns on the debug
		// handling.
		JsonNode debugLogIdNode = results.findPath("debugLogId");
		boolean debug = !debugLogIdNode.isMissingNode();
		
		int expectedResults = commands.size();
		if (debug) {
			// The debug entry counts too: three commands with debug on need four array elements.
			expectedResults++;
			String logId = debugLogIdNode.asText();
			URL debugLog = new URL(server + JSON_DEBUG_LOG_ID_ENDPOINT + logId);
			InputStream input = getContent(debugLog);
			File log = new File(LOG_FILE);
			FileOutputStream output = null;
			try {
				if (!log.exists()) {
					log.createNewFile();
				}
				// Append mode adds each batch's log after earlier ones; the finally block closes
				// both streams even if the copy fails.
				output = new FileOutputStream(log, true);
				IOUtils.copy(input, output);
			} finally {
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(output);
			}
			System.out.println("\nUpdating api debug log file: '" + log.getName() + "'");
		}

		// Only the first message and code found under errors are reported. The missing Overview
		// custom field message is downgraded to a warning, and processing goes on to the count
		// check.
		if (!results.findPath("errors").isMissingNode()) {
			String message = results.findPath("errors").findPath("message").textValue();
			String code = results.findPath("errors").findPath("code").textValue();
			code = ((code != null) ? " (Code: " + code + " )" : "");
			if (!message.contains(NO_OVERVIEW_CUSTOM_FIELD_ERROR_MESSAGE)) {
				throw new JsonRequestException("\nJSON API Error: " + message + code);
			} else {
				LOG.warn(message + code);
			}
		}

		// A non-array reply or a count mismatch fails the whole batch before any result is
		// assigned.
		if (!results.isArray() || results.size() != expectedResults) {
			throw new JsonRequestException(
					"The number of server results do not match the expected number of requests. Please check if there are errors on the server logs.");
		}
		
		for (int i = 0; i < commands.size(); ++i) {
			BatchCommand command = commands.get(i);
			// path gives a missing node rather than null when an entry has no result field, so the
			// conversion always gets a node.
			JsonNode result = results.get(i).path("result");
			// RequestHandler sets responseType and the handler together, so a handler exists here;
			// void calls are left without a value.
			if (command.responseType != null)
				command.response.delegate = mapper.convertValue(result, command.responseType);
		}

        for (Runnable callback : callbacks) {
            try {
                callback.run();
            } catch (Throwable e) {
                LOG.error("Error executing API callback", e);
            }
        }
	}

	/**
	 * Called by RequestHandler for each recorded call; send only includes commands added before it
	 * runs.
	 */
	public void addCommand(BatchCommand command) {
		commands.add(command);
	}
	
	/**
	 * Reads the whole body into memory; a non-200 status throws instead of returning a stream.
	 */
	private InputStream getContent(URL url) throws IOException, CollabHttpException {
		// A client from the same factory as the JSON request's, so the server's certificate is checked the same way
		CollabHttpClient client = HttpClientFactory.getCollabHttpClient(httpClientConfig, false);
		CollabHttpClient.ResponseInfo responseInfo = client.execute(new HttpGet(url.toExternalForm()));
		if (responseInfo.getStatus() != 200) {
			throw new CollabHttpException(responseInfo.getStatus());
		}
		return new ByteArrayInputStream(responseInfo.getResponseBytes());
	}
}
