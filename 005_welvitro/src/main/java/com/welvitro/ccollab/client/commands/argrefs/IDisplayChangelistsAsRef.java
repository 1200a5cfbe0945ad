package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;

/**
 * Resolves the user's choice between one consolidated view and a separate view per changelist.
 */
public interface IDisplayChangelistsAsRef {
	/**
	 * Retrieve how changelists are displayed in a review.
	 * @return display method for changelists.  never <code>null</code>
	 * @throws CollabClientInvalidInputException
	 */
	DisplayChangelistsAs getDisplayChangelistsMethod() throws CollabClientInvalidInputException;
}
