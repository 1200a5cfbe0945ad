/*
 * One queued API call: the JSON request node, the handler that later receives its result, and the
 * result's target type.
 */
package com.welvitro.collaborator.json.utils;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class BatchCommand {
	final ObjectNode request;
	final ResponseHandler response;
	final Class<?> responseType;
	
	public BatchCommand(ObjectNode request, ResponseHandler response, Class<?> responseType) {
		this.request = request;
		this.response = response;
		this.responseType = responseType;
	}
}
