/*
 * Builds the Jackson mapper for the JSON API and the dynamic proxies that turn interface calls
 * into batched commands. create(service, batch) returns a proxy that records every call as a
 * command in the batch. Each such call returns a second proxy of the method's return type. That
 * second proxy throws until BatchRequest.process fills its delegate after send. create(class)
 * instead makes a bean from an empty JSON object, relying on the MrBean module to implement
 * interfaces. The enum has no constants and only holds static members.
 */
package com.welvitro.jsonrpc.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.module.mrbean.MrBeanModule;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum JsonRpcUtils {;

    /**
     * The XXX pattern writes the zone as an offset with a colon, such as +02:00.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    /**
     * Shared mapper used for serializing requests and parsing replies; BatchRequest builds a
     * separate one for converting results.
     */
    public static final ObjectMapper MAPPER = createObjectMapper();
    private static final Log LOG = LogFactory.getLog(JsonRpcUtils.class);

    /**
     * Creates an ObjectMapper configured for the JSON API.
     */
    public static ObjectMapper createObjectMapper() {
        // Only public getters are detected and fields are ignored. Unknown properties fail
        // deserialization, and null values are left out of output. MrBean supplies implementations
        // for interface types.
        return new ObjectMapper()
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .setDateFormat(DATE_FORMAT)
            .registerModule(new MrBeanModule());
    }

    /**
     * Generic method to create a dynamic class instance
     *
     * @param objectClass the interface or class to instantiate
     * @return the new instance, or null if it could not be created
     */
    public static <T> T create(Class<T> objectClass) {
        T instance = null;
        try {
            // Parsing an empty object yields an instance with every property unset; an IOException
            // is logged at debug level and null is returned.
            instance = MAPPER.readValue("{}", objectClass);
        } catch (IOException e) {
            LOG.debug("Could not create instance for class " + objectClass.getName(), e);
        }
        return instance;
    }

    /**
     * Generic method to create a service instance for batch requests
     *
     * @param service the service interface
     * @param batch the batch the calls are added to
     * @return a proxy that records each call as a command in the batch
     */
    public static <T> T create(Class<T> service, BatchRequest batch) {
        RequestHandler handler = new RequestHandler(service, batch);
        // The proxy is made with this class's loader and implements only the given service
        // interface.
        return (T)Proxy.newProxyInstance(JsonRpcUtils.class.getClassLoader(),
                new Class<?>[]{service}, handler);
    }

    private static ObjectNode createRequest(Class<?> service, Method action, Object parameter) {
        // The command name is the interface's simple name, a dot and the method name, with no
        // package prefix.
        return createRequest(service.getSimpleName() + "." + action.getName(), parameter);
    }

    private static ObjectNode createRequest(String command, Object parameter) {
        final ObjectNode node = MAPPER.createObjectNode();
        node.put("command", command);
        // The parameter bean is converted to a JSON tree and stored under args.
        node.put("args", MAPPER.convertValue(parameter, JsonNode.class));
        return node;
    }

    private static class RequestHandler implements InvocationHandler {
        private final Class<?> service;
        private final BatchRequest batch;

        public RequestHandler(Class<?> service, BatchRequest batch) {
            this.service = service;
            this.batch = batch;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only the first argument is sent, and a method without arguments sends null.
            Object arg = (args == null || args.length == 0 ? null : args[0]);
            final ObjectNode request = createRequest(service, method, arg);
            ResponseHandler response = null;
            Class<?> responseType = null;
            // Both primitive void and the Void wrapper count as having no result.
            if (!method.getReturnType().equals(Void.TYPE)
                    && !method.getReturnType().equals(Void.class)) {
                response = new ResponseHandler();
                responseType = method.getReturnType();
            }
            final BatchRequest.Command command = new BatchRequest.Command(request, response, responseType);
            // The call is only recorded here; nothing goes to the server until BatchRequest.send.
            batch.commands.add(command);
            if (response == null) {
                return null;
            }
            // The result proxy implements the declared return type, so that type must be an
            // interface for Proxy to accept it.
            return Proxy.newProxyInstance(JsonRpcUtils.class.getClassLoader(), new Class<?>[] { method.getReturnType() },
                    response);
        }
    }

    static class ResponseHandler implements InvocationHandler {
        /**
         * Set by BatchRequest.process from the converted result; stays null until then.
         */
        Object delegate;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Any method called before send, or after a batch that failed, throws here.
            if (delegate == null) {
                throw new IllegalStateException("The response object has not been initialized yet, make sure the batch has been sent first.");
            }
            // Forwards the call unchanged to the real result object.
            return method.invoke(delegate, args);
        }
    }

}
