/*
 * Exposes read-only error code and error message strings. Each getter carries the NoAuthRequired
 * annotation, and neither property has a setter.
 */
package com.welvitro.collaborator.json.interfaces.examples.request;

import com.welvitro.collaborator.json.services.NoAuthRequired;

public interface SimulateErrorRequest {

	@NoAuthRequired
	String getErrorCode();

	@NoAuthRequired
	String getErrorMessage();
}
