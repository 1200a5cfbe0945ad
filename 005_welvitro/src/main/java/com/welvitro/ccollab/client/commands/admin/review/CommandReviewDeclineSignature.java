/*
 * Declines sign-off on a completed review by passing the review id and the prompted login and
 * password to the SOAP client, then reports the result on the progress monitor.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewDeclineSignature extends AbstractElectronicSignatureCommand
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandReviewDeclineSignature.class, "decline", "Decline to sign-off on a completed Review");

	@Override
	protected void execute(int reviewId, String promptedLogin, String promptedPassword, IProgressMonitor monitor) throws CollabClientException
	{
		// If this call throws CollabClientException, the exception propagates before the next
		// line, so the "declined" status is never shown.
		getSoapClient().declineReviewSignOff(reviewId, promptedLogin, promptedPassword);
		monitor.subTask("Review signature declined");
	}
}
