/*
 * Binds one endpoint name to a reflected service method, and runs a JSON command against that
 * method. runCommand makes a fresh service instance for each call, gives it the context, converts
 * the "args" node into the method's single parameter type, and wraps the result under "result" in
 * a JSON object.
 */
package com.welvitro.ccollab.jsonrpc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welvitro.ccollab.jsonrpc.impl.JsonError;
import com.welvitro.ccollab.jsonrpc.impl.Service;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class CommandHandler {
	private String endpointName;
	private Method method;
	private Class<?> implementation;
	private Class<?> requestType;
	private Class<?> returnType;
	private boolean returnIsVoid;

    public CommandHandler(
			String endpointName,
            Method method,
            Class<?> implementation ) {

		this.endpointName = endpointName;
        this.method = method;
        this.implementation = implementation;
        this.returnType = method.getReturnType();
	    // Both primitive void and the boxed Void type count as returning nothing, so either kind
	    // of method answers with an empty object.
	    this.returnIsVoid = returnType.equals(void.class) || returnType.equals(Void.class);

	    // Only methods with zero or one parameter are accepted; a method with more fails here,
	    // when the handler is built.
	    Class<?>[] paramTypes = method.getParameterTypes();
        if (paramTypes.length > 1) {
            throw new IllegalArgumentException(getFullName() + " takes too many parameters!");
        } else if (paramTypes.length == 1) {
            requestType = paramTypes[0];
        } else {
	        requestType = null;
        }
    }

	public String getFullName() {
		return endpointName + '.' + method.getName();
	}

    public ObjectNode runCommand( JsonNode command, CommandContext ctx ) throws Throwable {
        // Needs a public no-argument constructor, and the class must implement Service or the cast
        // below throws.
        Constructor<?> constructor = implementation.getConstructor();
        Object instance = constructor.newInstance();

        // inject the context into the service
        Service service = (Service) instance;
        service.setContext(ctx);

        // path never returns null; an absent "args" gives a missing node, which the checks below
        // test for.
        JsonNode args = command.path("args");

		Object methodReturn;
	    try {
            if (requestType == null) {
                // A method with no parameters still accepts an absent or empty "args", but rejects
                // one that has entries.
                if( !args.isMissingNode() && args.size() > 0 ) {
                    throw new JsonError("IllegalArgumentException", "The command '" + getFullName() + "' does not accept arguments");
                }

	            methodReturn = method.invoke(instance);
            } else {
                if( args.isMissingNode() ) {
                    throw new JsonError("IllegalArgumentException", "The command '" + getFullName() + "' requires an 'args' object.");
                }

                // Jackson maps the args node onto the parameter type; a mismatch throws from
                // convertValue before the method runs.
                Object request = JsonService.MAPPER.convertValue(args, requestType);
				methodReturn = method.invoke(instance, request);
            }
        } catch( InvocationTargetException wrapped ) {
			// Rethrows the service's own exception instead of the reflection wrapper, so callers
			// see the real error.
			throw wrapped.getCause();
		}

	    ObjectNode wrappedValue = wrapReturnValue(methodReturn);
		ObjectNode response = JsonService.MAPPER.createObjectNode();
		response.put("result", wrappedValue);
		return response;
    }

	/**
	 * Method results of 5, null and {"a":1} become {"value":5}, {} and {"a":1}, which runCommand
	 * then places under "result".
	 */
	private ObjectNode wrapReturnValue(Object methodReturn)
	{

		if ( returnIsVoid || methodReturn == null )
			return JsonService.MAPPER.createObjectNode();

		JsonNode json = JsonService.MAPPER.convertValue(methodReturn, JsonNode.class );
		if( json instanceof ObjectNode )
			// if it's already an object, return as-is
			return (ObjectNode) json;
		else {
			// otherwise wrap it in an object under "value"
			ObjectNode out = JsonService.MAPPER.createObjectNode();
			out.put("value", json);
			return out;
		}
	}

	Class<?> getRequestType() {
        return requestType;
    }

    Class<?> getResponseType() {
        return returnType;
    }
}
