/*
 * String counterpart of DateEchoRequest: one read-only echo getter annotated with NoAuthRequired,
 * with no setter.
 */
package com.welvitro.collaborator.json.interfaces.examples.request;

import com.welvitro.collaborator.json.services.NoAuthRequired;

public interface EchoRequest {

	@NoAuthRequired
	String getEcho();
}
