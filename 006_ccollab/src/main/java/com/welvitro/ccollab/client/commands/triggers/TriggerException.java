/*
 * Client exception for trigger commands, which can carry an SCM communication failure as its
 * cause.
 */
package com.welvitro.ccollab.client.commands.triggers;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.cmdline.ScmCommunicationException;

public class TriggerException extends CollabClientException {
	public TriggerException(String message) {
		super(message);
	}

	public TriggerException(String message, ScmCommunicationException cause) {
		super(message, cause);
	}
}
