/*
 * An IRef that resolves to a role. It is given the engine, a review template and a progress
 * monitor, and throws an invalid-input error on failure.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IRoleRef extends IRef {
	Role getRole(Engine engine, ReviewTemplate reviewTemplate, IProgressMonitor monitor) throws CollabClientInvalidInputException;
}
