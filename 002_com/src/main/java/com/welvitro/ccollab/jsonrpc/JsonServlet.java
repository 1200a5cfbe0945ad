/*
 * Exposes the JSON command service over HTTP, built once per servlet instance with a fixed set of
 * endpoints. A POST takes JSON from a "json" parameter or from the raw body, and from uploaded
 * multipart files, and writes the JSON response directly. A GET, or a POST with a "testing"
 * parameter, forwards to a tester page. That page gets either sample commands or the
 * pretty-printed result of the submitted JSON.
 */
package com.welvitro.ccollab.jsonrpc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.jsonrpc.impl.ExamplesImpl;
import com.welvitro.ccollab.jsonrpc.impl.GroupServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.ReviewServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.ScmServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.ServerInfoServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.Service;
import com.welvitro.ccollab.jsonrpc.impl.SessionServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.SystemAdminServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.TriggerServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.UserServiceImpl;
import com.welvitro.jsonrpc.Examples;
import com.welvitro.jsonrpc.GroupService;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.ScmService;
import com.welvitro.jsonrpc.ServerInfoService;
import com.welvitro.jsonrpc.SessionService;
import com.welvitro.jsonrpc.SystemAdminService;
import com.welvitro.jsonrpc.TriggerService;
import com.welvitro.jsonrpc.UserService;
import com.welvitro.upload.MultipartRequestWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonServlet extends HttpServlet {
	
    private static final String ENCODING = "utf-8";

	private static final String JSON_TESTER = "/jsp/views/json_tester.gsp";

	public static final String PARAM_JSON = "json";
    public static final String PARAM_DEBUG = "debug";
    public static final String PARAM_TESTING = "testing";

    /**
     * Built when the servlet is created, so every request shares one command map and engine
     * manager.
     */
    private final JsonService service = makeService();

    public static JsonService makeService() {
        return makeServiceBuilder().build();
    }

    /**
     * Public so other code can add services or set an engine manager before calling build.
     */
    public static JsonService.Builder makeServiceBuilder() {
        return JsonService.builder()
                .addService("Examples", Examples.class, ExamplesImpl.class)
                .addService("ReviewService", ReviewService.class, ReviewServiceImpl.class)
                .addService("ServerInfoService", ServerInfoService.class, ServerInfoServiceImpl.class)
                .addService("SessionService", SessionService.class, SessionServiceImpl.class)
                .addService("GroupService", GroupService.class, GroupServiceImpl.class)
                .addService("UserService", UserService.class, UserServiceImpl.class)
                .addService("ScmService", ScmService.class, ScmServiceImpl.class)
                .addService("SystemAdminService", SystemAdminService.class, SystemAdminServiceImpl.class)
                .addService("TriggerService", TriggerService.class, TriggerServiceImpl.class);
    }

    private static final Log LOG = LogFactory.getLog(JsonServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Request encoding only applies if it is set before any parameter or body is read, so this
        // runs first.
        setEncoding(req, resp);

        ObjectWriter prettyPrinter = service.getObjectMapper().writerWithDefaultPrettyPrinter();
		String json = req.getParameter(PARAM_JSON);
        // Boolean.valueOf gives true only for "true" in any letter case; a missing or other value
        // means no debug.
        Boolean isDebug = Boolean.valueOf(req.getParameter(PARAM_DEBUG));

        boolean sampleJson = (json == null);
        String jsonResponse;
        // With no JSON supplied, the page is pre-filled with sample commands and shows an empty
        // response.
        if (sampleJson) {
            ArrayNode sample = getSampleJson(req, resp);
            json = prettyPrinter.writeValueAsString(sample);
            jsonResponse = "";
        } else {
            // No FileStreamProvider is given, so commands that read uploaded files get no streams
            // from a GET.
            jsonResponse = service.processJsonRequestAndPrettyPrint(json, null, isDebug);
        }

        req.setAttribute(PARAM_JSON, json);
        req.setAttribute(PARAM_DEBUG, isDebug.toString());
        req.setAttribute("json_response", jsonResponse);
        req.setAttribute("sampleJson", sampleJson);
        req.getRequestDispatcher(JSON_TESTER).forward(req, resp);
    }

    private void setEncoding(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException {
        req.setCharacterEncoding(ENCODING);
        resp.setCharacterEncoding(ENCODING);
    }

    private ArrayNode getSampleJson(HttpServletRequest req, HttpServletResponse resp) {
        CollabReusable.getEngine(req);

        ObjectMapper MAPPER = service.getObjectMapper();
        ArrayNode commands = MAPPER.createArrayNode();

        ObjectNode command = MAPPER.createObjectNode();
        command.put("command", "SessionService.setMetadata");
        ObjectNode args = MAPPER.createObjectNode();
        command.put("args", args);
        args.put("clientName", "HTML JSON API Tester");
        // Fills in the server's own version, so the sample matches whatever server renders it.
        args.put("expectedServerVersion", Product.current.getProductVersionNumber());
        commands.add(command);

        ObjectNode command1 = MAPPER.createObjectNode();
        command1.put("command", "ServerInfoService.getVersion");
        commands.add(command1);

        // Some sample messages as a demo of character encoding.
        String[] messages = {
                "All of this text will get echoed back to you by the server.",
                "It's useful for testing that you've got character encoding working properly.",
                "मैं काँच खा सकता हूँ और मुझे उससे कोई चोट नहीं पहुंचती.", // Hindi
                "私はガラスを食べられます。それは私を傷つけません。", // Japanese
                "我能吞下玻璃而不傷身體。" // Chinese
        };
        for (String msg : messages) {
            commands.add(makeSampleEchoRequest(MAPPER, msg));
        }

        ObjectNode command2 = MAPPER.createObjectNode();
        command2.put("command", "Examples.dateEcho");
        ObjectNode args1 = MAPPER.createObjectNode();
        args1.put("echo", "2014-12-01T10:01:13-06:00");
        command2.put("args", args1);
        commands.add(command2);

        ObjectNode command3 = MAPPER.createObjectNode();
        command3.put("command", "Examples.checkLoggedIn");
        commands.add(command3);

        return commands;
    }

    private static JsonNode makeSampleEchoRequest(ObjectMapper mapper, String msg) {
        ObjectNode command = mapper.createObjectNode();
        command.put("command", "Examples.echo");
        ObjectNode args = mapper.createObjectNode();
        command.put("args", args);
        args.put("echo", msg);
        return command;
    }

    /**
     * Decides three things in turn: whether uploads are present, whether to show the tester page,
     * and where the JSON comes from.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        setEncoding(req, resp);

        Service.FileStreamProvider fileStreamProvider = null;

        boolean isMultipart = ServletFileUpload.isMultipartContent(req);
        if (isMultipart) {
        	// The wrapper replaces req, so the later getParameter calls read form fields from the
        	// multipart body.
        	MultipartRequestWrapper multiPartRequest = new MultipartRequestWrapper(req);
            req = multiPartRequest;

            final Map<String, FileItem> files = multiPartRequest.getFilesMap();
            // Looks up an upload by the file name a command asks for and returns null for an
            // unknown name rather than throwing.
            fileStreamProvider = new Service.FileStreamProvider() {
                @Override
                public InputStream getStream(String fileName) throws IOException {
                    FileItem fileItem = files.get(fileName);
                    return fileItem == null ? null : fileItem.getInputStream();
                }
            };
        }
        
        String testing = req.getParameter(PARAM_TESTING);
        if (testing != null) {
        	// doGet runs with the wrapped request, so the json and debug fields from a multipart
        	// form still reach the tester page.
        	doGet(req, resp);
        	return;
        }
        
        String jsonRequest = req.getParameter(PARAM_JSON);
        
        // The client could also have just sent the JSON directly in the request body.
        if (StringUtils.isBlank(jsonRequest) && !isMultipart) {
            StringBuilder body = new StringBuilder();
            BufferedReader reader = req.getReader();

            String line = null;
            // readLine drops line breaks and the lines are joined with nothing between them. JSON
            // allows no raw line breaks inside strings, so the parsed request is unchanged.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }

            jsonRequest = body.toString();
        }

        boolean isDebug = Boolean.valueOf(req.getParameter(PARAM_DEBUG));

        // Type and encoding must be set before getWriter, or the writer would use the container's
        // default charset.
        resp.setContentType("application/json");
        PrintWriter out = resp.getWriter();
        // A multipart POST with no json field passes null here, and processJSON answers with a
        // MissingJSON error.
        service.processJsonRequest(out, jsonRequest, fileStreamProvider, isDebug);
    }


}
