/*
 * Runs a batch of JSON-RPC commands against a database Engine and serializes the list of
 * per-command responses. A Builder registers one handler per method of each exposed interface and
 * chooses the engine manager, and build freezes that map. For each request processJSON borrows an
 * Engine, runs the commands in order through handleCommand and stops at the first error. In a
 * finally block it hands the Engine back, marked successful only when no command failed. In debug
 * mode the manager is wrapped so every engine call is logged to a per-request temp file, and that
 * file's id is appended to the response.
 */
package com.welvitro.ccollab.jsonrpc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.BeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementation;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.jsonrpc.impl.JsonError;
import com.welvitro.ccollab.jsonrpc.impl.Service;
import com.welvitro.ccollab.logging.ThreadLocalHandlerLog;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class JsonService {
    private static final Log LOG = LogFactory.getLog(JsonService.class);

    /**
     * Keyed by the handler's full name, and immutable once built, so lookups from concurrent
     * requests need no locking.
     */
    private Map<String, CommandHandler> commandMap;
    private IEngineManager engineManager;

    private JsonService(Builder builder) {
        commandMap = ImmutableMap.copyOf(builder.commandMap);
        engineManager = builder.engineManager;
    }

    /**
     * Shared by every request; getObjectMapper hands out copies so callers cannot reconfigure this
     * instance.
     */
    static final ObjectMapper MAPPER = JsonRpcUtils.createObjectMapper();

    public void processJsonRequest(
            Writer out,
            String jsonRequest,
            Service.FileStreamProvider fileStreamProvider,
            boolean debug) throws IOException {
        MAPPER.writeValue(out, processJSON(jsonRequest, fileStreamProvider, debug));
    }

    public String processJsonRequest(
            String jsonRequest,
            Service.FileStreamProvider fileStreamProvider,
            boolean debug) throws JsonProcessingException {
        return MAPPER.writer().writeValueAsString(processJSON(jsonRequest, fileStreamProvider, debug));
    }

    public String processJsonRequestAndPrettyPrint(
            String jsonRequest,
            Service.FileStreamProvider fileStreamProvider,
            boolean debug) throws JsonProcessingException {
        return MAPPER.writer().withDefaultPrettyPrinter().writeValueAsString(
                processJSON(jsonRequest, fileStreamProvider, debug));
    }

    /**
     * Every path returns an array, even for a single error. An Engine is acquired before the JSON
     * is parsed, so the finally block must release it even when parsing fails. In that case
     * success is still false when the engine is handed back.
     */
    private JsonNode processJSON(String json, Service.FileStreamProvider fileStreamProvider, boolean debug) {
        if (json == null) {
            return jsonArrayOf(makeJsonErrorResponse("MissingJSON", "Your HTTP POST did not include any JSON!"));
        }

        // Debug mode needs a fresh wrapper per request, because DebugEngineManager keeps that
        // request's log file and engine in fields.
        IEngineManager engineManager = getEngineManager(debug);
        Engine engine = null;
        boolean success = false;
        try {
            JsonNode commands;
            try {
                engine = requireEngine(engineManager);
                commands = MAPPER.readValue(json, JsonNode.class);
            } catch (Exception e) {
                return jsonArrayOf(makeJsonErrorResponse(e));
            }

            // Jackson's tree reader can yield a missing node for input that holds no JSON value,
            // as opposed to throwing.
            if (commands.isMissingNode()) {
                return jsonArrayOf(makeJsonErrorResponse(
                		"NoCommands",
                        "Your JSON request contains no 'commands' entry."));
            }

            if (!commands.isArray()) {
                return jsonArrayOf(makeJsonErrorResponse(
                		"InvalidFormat",
                		"Your top-level object should be an array of command objects."));
            }

            CommandContext ctx = new CommandContext(engine, fileStreamProvider);

            ArrayNode results = MAPPER.createArrayNode();
            // Commands share one CommandContext, and so one Engine, so a later command sees what
            // earlier ones did. The loop ends at the first error of any kind, leaving the
            // remaining commands unrun. For example, three commands whose second fails give a
            // two-element array whose last element carries "errors".
            for (JsonNode command : commands) {
                try {
                    ObjectNode response = handleCommand(command, ctx, debug);
                    results.add(response);
                    if (response.has("errors"))
                        break;
                } catch (JsonError e) {
                    results.add(makeJsonErrorResponse(e.getCode(), e.getMessage()));
                    break;
                } catch (Throwable e) {
                    results.add(makeJsonErrorResponse(e));
                    LOG.warn("Uncaught exception", e);
                    break;
                }
            }

            // Only a batch whose every command succeeded is handed back as successful, so what a
            // failed command changed is not saved. The last result is the error, if any.
            success = results.size() == 0 || !results.get(results.size() - 1).has("errors");

            // The cast holds because getEngineManager wrapped the manager whenever debug is true.
            // The id entry is added after success was computed and has no "errors" key, so it
            // never changes the outcome.
            if (debug) {
                String logId = ((DebugEngineManager) engineManager).getDebugLogId();
                ObjectNode node = MAPPER.createObjectNode();
                node.put("debugLogId", logId);
                results.add(node);
            }

            return results;
        } finally {
            if (engine != null) {
                engineManager.putBack(engine, success);
            }
        }
    }

    private IEngineManager getEngineManager(boolean debug) {
        IEngineManager engineManager = this.engineManager;
        if (debug)
            engineManager = new DebugEngineManager(engineManager);
        return engineManager;
    }

    /**
     * A null engine is turned into a JsonError. processJSON then reports it as an error response,
     * and engine stays null so nothing is handed back.
     */
    private Engine requireEngine(IEngineManager engineManager) throws Exception {
        Engine e = engineManager.acquire();
        if (e == null)
            throw new JsonError("ServerError", "Could not acquire an Engine object to communicate with the DB. Did your server start correctly?");
        return e;
    }

    private ArrayNode jsonArrayOf(JsonNode json) {
        ArrayNode array = MAPPER.createArrayNode();
        array.add(json);
        return array;
    }

    /**
     * Malformed commands and unknown names are returned as error responses rather than thrown. The
     * caller treats both the same way, by stopping on any response that has "errors".
     */
    private ObjectNode handleCommand(JsonNode command, CommandContext ctx, boolean debug) throws Throwable {
        if (command.isMissingNode())
            return makeJsonErrorResponse(
            		"NoCommand",
            		"No command object present.");

        JsonNode commandNameNode = command.path("command");
        if (!commandNameNode.isTextual())
            return makeJsonErrorResponse(
            		"NoCommandName",
            		"The 'command' property is required to specify a command name.");

        String commandName = commandNameNode.asText();
        CommandHandler handler = commandMap.get(commandName);
        if (handler == null)
            return makeJsonErrorResponse(
            		"NoSuchCommand",
            		"The command '" + commandName + "' does not exist.");

        // Logged through the filtering mapper so password fields do not reach the debug log.
        if (debug) {
            StringBuilder logEntryBuilder = new StringBuilder("Executing Command\n");
            appendFilteredObject(logEntryBuilder, command).append("\n");
            LOG.debug(logEntryBuilder.toString());
        }

        ObjectNode result = null;
        try {
            result = handler.runCommand(command, ctx);
        } finally {
            // Runs even when the handler throws. The result is then null and an empty string is
            // logged in its place.
            if (debug) {
                StringBuilder logEntryBuilder = new StringBuilder("Command ")
                        .append(command.get("command")).append(" returned:\n");
                appendFilteredObject(logEntryBuilder, result != null ? result : "");
                LOG.debug(logEntryBuilder.toString());
            }
        }

        return result;
    }

    /**
     * Codes for other exceptions are the simple class name, so an IllegalStateException is
     * reported with code "IllegalStateException".
     */
    private ObjectNode makeJsonErrorResponse(Throwable e) {
        if (e instanceof JsonError) {
            JsonError je = (JsonError) e;
            return makeJsonErrorResponse(je.getCode(), je.getMessage());
        }

        String errorCode = e.getClass().getSimpleName();
        return makeJsonErrorResponse(errorCode, e.getMessage());
    }

    /**
     * Produces {"errors":[{"code":...,"message":...}]}, the shape that processJSON and
     * handleCommand detect by the "errors" key.
     */
    private ObjectNode makeJsonErrorResponse(String errorCode, String errorMessage) {
        ObjectNode response = MAPPER.createObjectNode();

        ArrayNode errors = MAPPER.createArrayNode();
        response.put("errors", errors);

        ObjectNode error = MAPPER.createObjectNode();
        error.put("code", errorCode);
        error.put("message", errorMessage);
        errors.add(error);

        return response;
    }

    /**
     * Defaults to RuntimeEngineManager; setEngineManager replaces it. build copies the map, so
     * later addService calls on the same Builder do not change a service already built.
     */
    public static final class Builder {
        Map<String, CommandHandler> commandMap = Maps.newHashMap();
        IEngineManager engineManager = new RuntimeEngineManager();

        @SuppressWarnings("unchecked")
        public <Iface, Impl extends Iface> Builder addService(
                String endpointName,
                Class<Iface> exposedInterface,
                Class<Impl> implementingClass) {
            // Checked here at registration time, before any handler is created, so a bad class
            // fails when the service is built instead of on the first request.
            if (!Service.class.isAssignableFrom(implementingClass))
                throw new IllegalArgumentException(implementingClass.getName() +
                        " must implement " + Service.class.getName() + ".");

            if (!exposedInterface.isInterface())
                throw new IllegalArgumentException(exposedInterface.getName() + " is not an interface.");

            try {
                implementingClass.getConstructor();
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(implementingClass.getName() + " must have a no-arg constructor.");
            }

            // Only methods of the interface are exposed, never extra public methods of the
            // implementing class. When two registrations share a full name, the later one replaces
            // the earlier and an error is logged.
            for (Method method : exposedInterface.getMethods()) {
                CommandHandler command = new CommandHandler(endpointName, method, implementingClass);
                CommandHandler previous = commandMap.put(command.getFullName(), command);
                if (previous != null)
                    LOG.error("Overwrote previous command definition: " + previous.getFullName());
            }

            return this;
        }

        public Builder setEngineManager(IEngineManager em) {
            if (em == null)
                throw new NullPointerException("Can't specify a null engine manager.");
            engineManager = em;
            return this;
        }

        public JsonService build() {
            return new JsonService(this);
        }
    }

    /**
     * Engines come from CollabReusable with no request; putBack closes that thread's session, so
     * the next request on the same thread starts with its own engine and user.
     */
    private static class RuntimeEngineManager implements IEngineManager {
        @Override
        public Engine acquire() {
            return CollabReusable.getEngine(null);
        }

        @Override
        public void putBack(Engine engine, boolean successful) {
            CollabReusable.closeSession(successful);
        }
    }

    static final String DEBUG_LOG_PREFIX = "json-service";
    static final String DEBUG_LOG_SUFFIX = ".log";

    /**
     * Property names kept out of debug logs, both as bean properties and as lines in the
     * pretty-printed text.
     */
    static final Set<String> FILTERED_KEYS = ImmutableSet.<String>builder()
            .add("pass", "password")
            .build();
    static final String FILTER_PATTERN;

    static {
        // Builds (?im)"(?:pass|password)".*$, which deletes from a quoted key to the end of its
        // line. Pretty-printed, the line   "password" : "x", shrinks to its leading spaces, so the
        // key and value both vanish.
        StringBuilder filter = new StringBuilder("(?im)\"(?:"); // case-insensitive, multi-line
        Joiner.on("|").appendTo(filter, FILTERED_KEYS);
        filter.append(")\".*$");
        FILTER_PATTERN = filter.toString();
    }

    static final ObjectMapper MAPPER_FILTER = JsonRpcUtils.createObjectMapper();
    static {
        // Returns the same except-filter for whatever filter id Jackson asks for, so every
        // filtered bean drops the listed properties.
        MAPPER_FILTER.setFilters(new FilterProvider() {
            @Override
            public BeanPropertyFilter findFilter(Object arg) {
                return SimpleBeanPropertyFilter.serializeAllExcept(FILTERED_KEYS);
            }
        });
    }

    /**
     * Applies two layers of filtering. Bean serialization drops the filtered properties, and the
     * regex then strips any line of text or tree node that still names them. Pretty printing puts
     * each property on its own line, which is what lets the line-based regex remove just that
     * entry.
     */
    static StringBuilder appendFilteredObject(StringBuilder sb, Object obj) throws JsonProcessingException {
        String unfiltered = MAPPER_FILTER.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        return appendFilteredString(sb, unfiltered);
    }

    static StringBuilder appendFilteredString(StringBuilder sb, String unfiltered) {
        String filtered = unfiltered.replaceAll(FILTER_PATTERN, "");
        return sb.append(filtered);
    }

    /**
     * Wraps another manager for one request. acquire opens a temp log file and installs a handler
     * for this thread, then gives callers an Engine whose data-store and large-object calls pass
     * through a logging proxy to the real engine. putBack undoes all of this.
     */
    static class DebugEngineManager implements IEngineManager {
        private static final Log LOG = LogFactory.getLog(DebugEngineManager.class);
        private static final Pattern LOG_ID_PATTERN = Pattern.compile(DEBUG_LOG_PREFIX + "(\\d+)" + DEBUG_LOG_SUFFIX);

        private final IEngineManager manager;
        private Handler logHandler =  null;
        File log = null;
        Engine engine = null;

        DebugEngineManager(IEngineManager manager) {
            this.manager = manager;
        }

        /**
         * Takes the digits that sit between the prefix and the suffix in the temp file's name, so
         * json-service123.log gives 123. It only works after acquire has set log.
         */
        public String getDebugLogId() {
            Matcher m = LOG_ID_PATTERN.matcher(log.getName());
            m.find();
            return m.group(1);
        }

        @Override
        public Engine acquire() throws Exception {
            log = PathUtils.createTempFile(DEBUG_LOG_PREFIX, DEBUG_LOG_SUFFIX);
            log.deleteOnExit();

            logHandler = new StreamHandler(new FileOutputStream(log), new SimpleFormatter());
            logHandler.setLevel(Level.ALL);
            // The handler is registered for this thread only, so debug output from concurrent
            // requests lands in separate files.
            ThreadLocalHandlerLog.addThreadLocalHandler(logHandler);

            try {
                engine = manager.acquire();
            } catch (Exception e) {
                ThreadLocalHandlerLog.removeThreadLocalHandler(logHandler);
                logHandler.close();
                throw e;
            }

            // Stays false while Engine.Builder builds the debug engine, so calls made during
            // construction write only their result line, not a "Calling" line.
            final ClosureReturn<Boolean> shouldLog = new ClosureReturn<Boolean>(false);
            InvocationHandler loggingHandler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // The same random id prefixes the call line and its result line, so the two
                    // can be paired in the log.
                    UUID uuid = UUID.randomUUID();

                    if (shouldLog.get()) {
                        StringBuilder log = new StringBuilder();
                        log.append("[").append(uuid).append("] ");
                        log.append("Calling ");
                        log.append(proxy instanceof IEngineImplementation ? "IEngineImplementation." : "ILargeObjectStore.");
                        log.append(method.getName()).append(" with parameters: ");
                        appendFilteredObject(log, args);
                        LOG.debug(log.toString());
                    }

                    Object result;
                    try {
                        // One handler serves both proxies, and the proxy's interface selects
                        // whether the call goes to the real engine's impl data or to its
                        // large-object store.
                        if (proxy instanceof IEngineImplementationDataStore) {
                            IEngineImplementationDataStore engineImpl = engine.getImplData();
                            result = method.invoke(engineImpl, args);
                        } else {
                            ILargeObjectStore store = engine.getLargeObjectStore();
                            result = method.invoke(store, args);
                        }
                    } catch (InvocationTargetException e) {
                        // Unwrapping rethrows the target's own exception, so callers see the same
                        // type they would get without the proxy.
                        throw e.getCause();
                    }

                    StringBuilder log = new StringBuilder();
                    log.append("[").append(uuid).append("] ");
                    log.append("Result: ");
                    appendFilteredObject(log, result);
                    LOG.debug(log.toString());

                    // Flushed after every call so the file is complete even if the request ends
                    // without putBack.
                    logHandler.flush();

                    return result;
                }
            };

            IEngineImplementation debugEngineImpl = (IEngineImplementation) Proxy.newProxyInstance(
                    JsonService.class.getClassLoader(),
                    new Class[] { IEngineImplementationDataStore.class },
                    loggingHandler);
            ILargeObjectStore debugLargeObjectStore = (ILargeObjectStore) Proxy.newProxyInstance(
                    JsonService.class.getClassLoader(),
                    new Class[] { ILargeObjectStore.class },
                    loggingHandler);

            Engine.Builder builder = new Engine.Builder(debugEngineImpl, debugLargeObjectStore);
            Engine debugEngine = builder.getEngine();

            shouldLog.set(true);
            return debugEngine;
        }

        @Override
        public void putBack(Engine engine, boolean successful) {
            // Returns the real engine saved by acquire, not the proxied one passed in, because the
            // wrapped manager only knows the real one.
            manager.putBack(this.engine, successful);
            this.engine = null;
            ThreadLocalHandlerLog.removeThreadLocalHandler(logHandler);
            logHandler.close();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public ObjectMapper getObjectMapper() {
        return MAPPER.copy();
    }

    public Map<String,CommandHandler> getCommandMap() {
        return commandMap;
    }
}
