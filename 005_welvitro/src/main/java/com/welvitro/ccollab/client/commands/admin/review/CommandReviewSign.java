/*
 * Signs off on a completed review by passing the review ID, together with the login and password
 * collected by the electronic-signature base command, to the SOAP client, then reports success to
 * the monitor.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewSign extends AbstractElectronicSignatureCommand
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandReviewSign.class, "sign", "Sign-off on a completed Review");

	@Override
	protected void execute(final int reviewId, final String promptedLogin, final String promptedPassword,
			final IProgressMonitor monitor) throws CollabClientException
	{
		getSoapClient().signReview(reviewId, promptedLogin, promptedPassword);
		monitor.subTask("Review signed");
	}
}
