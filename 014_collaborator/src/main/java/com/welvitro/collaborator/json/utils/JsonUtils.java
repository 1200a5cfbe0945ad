/*
 * Shared Jackson setup for the JSON API: one configured mapper, a factory for empty instances of
 * interface types, and proxies that turn service method calls into batched command nodes. A call
 * on a proxy from create(service, batch) reaches RequestHandler, which builds a node with
 * createRequest and queues it on the BatchRequest.
 */
package com.welvitro.collaborator.json.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.module.mrbean.MrBeanModule;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum JsonUtils {
	/**
	 * An enum with no constants, so it can never be instantiated.
	 */
	;

	public static final ObjectMapper MAPPER = createObjectMapper();
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";
	private static final Log LOG = LogFactory.getLog(JsonUtils.class);

	/**
	 * Returns a new format on each call because SimpleDateFormat is not thread-safe; XXX writes
	 * the zone offset as Z or +HH:MM.
	 */
	public static final SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat(DATE_PATTERN);
	}

	/**
	 * The mapper uses only public getters, ignores unknown incoming properties, leaves out nulls,
	 * and escapes non-ASCII text. MrBeanModule lets interface types be deserialized into generated
	 * implementations.
	 */
	public static ObjectMapper createObjectMapper() {
		return new ObjectMapper().setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY)
				.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY)
				.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE)
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
				.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false)
				.configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true)
				.setSerializationInclusion(JsonInclude.Include.NON_NULL)
				.setDateFormat(getDateFormat())
				.registerModule(new MrBeanModule());
	}


	/**
	 * Reading an empty object gives a fresh instance, which MrBean generates for an interface; on
	 * failure the error is logged at debug level and null is returned.
	 */
	public static <T> T create(Class<T> objectClass) {
		T instance = null;
		try {
			instance = MAPPER.readValue("{}", objectClass);
		} catch (IOException e) {
			LOG.debug("Could not create instance for class " + objectClass.getName(), e);
		}
		return instance;
	}

	public static <T> T create(final Class<T> service, BatchRequest batch) {
		RequestHandler handler = new RequestHandler(service, batch);
		return (T)Proxy.newProxyInstance(JsonUtils.class.getClassLoader(),
				new Class<?>[] { service }, handler);
	}

	/**
	 * The command name joins the interface's simple name and the method name: method run on
	 * interface Svc gives Svc.run.
	 */
	public static ObjectNode createRequest(Class<?> service, Method action, Object parameter) {
		return createRequest(service.getSimpleName() + "." + action.getName(), parameter);
	}

	private static ObjectNode createRequest(String command, Object parameter) {
		ObjectNode node = JsonUtils.MAPPER.createObjectNode();
		node.put("command", command);
		node.put("args", MAPPER.convertValue(parameter, JsonNode.class));
		return node;
	}
}
