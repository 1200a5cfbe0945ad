/*
 * Exposes one read-only Date echo value; its getter carries the NoAuthRequired annotation, and no
 * setter is declared.
 */
package com.welvitro.collaborator.json.interfaces.examples.request;

import com.welvitro.collaborator.json.services.NoAuthRequired;

import java.util.Date;

public interface DateEchoRequest {

	@NoAuthRequired
	Date getEcho();
}
