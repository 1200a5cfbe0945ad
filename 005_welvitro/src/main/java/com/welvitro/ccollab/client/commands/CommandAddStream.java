/*
 * Attaches the changes pending promotion in a named stream, or in the current workspace when no
 * stream is given, to a review as a single changelist. execute validates the review and gets the
 * client configuration. It then fetches the pending transactions, merges them into one changeset
 * and builds a default comment if none was supplied. Finally it resolves the Scm from the server
 * configuration, uploads the changeset and adds the changelist to the review. Progress uses 100
 * units split as 5, 5, 5, 35, 45 and a final 5.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.impl.accurev.AccuRevClientConfiguration;
import com.welvitro.scm.impl.accurev.AccuRevSystem;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandAddStream extends AbstractCreateReviewCommand
{
	/**
	 * The command is restricted to AccuRevSystem.INSTANCE.
	 */
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandAddStream.class, "addstream",
			"Attaches pending differences from an AccuRev stream",
			"Attaches differences pending promotion in an AccuRev stream. ",
			AccuRevSystem.INSTANCE);
	
	/**
	 * A blank or null value selects the current workspace, both in progress messages and in the
	 * default comment; it is passed as-is to getTransactionsPendingPromotion.
	 */
	private String stream;
	/**
	 * Null unless set; a blank value makes execute generate a comment from the transactions.
	 */
	private String uploadComment;
	
	@Command.Argument
	@ValidateBean.Ordering(2)
	@ValidateBean.Optional
	@ValidateBean.Description("Specify an AccuRev stream by name, or leave blank to use the current workspace")
	public void setStream(String stream)
	{
		this.stream = stream;
	}
	
	public String getStream()
	{
		return stream;
	}
	
	@ValidateBean.Optional
	@ValidateBean.Description("Comment used to upload files")
	public void setUploadComment(String uploadComment)
	{
		this.uploadComment = uploadComment;
	}

	public String getUploadComment()
	{
		return uploadComment;
	}
	
	@Override
	protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException
	{
		String progressMessage = StringUtils.isBlank(getStream())
				? "Attaching workspace changes to review"
				: "Attaching changes from \"" + getStream() + "\" to review";
		monitor.subTask(progressMessage);
		monitor.beginTask(progressMessage, 100);
		validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 5));
		AccuRevClientConfiguration scmClient = (AccuRevClientConfiguration) requireScm(
				AccuRevSystem.INSTANCE, new SubProgressMonitor(monitor, 5));
		
		List<IScmChangelist> changes = scmClient.getTransactionsPendingPromotion(getStream(),
				new SubProgressMonitor(monitor, 5));
		
		// An empty transaction list is rejected as invalid input before any upload.
		if (changes.size() == 0)
		{
			throw new CollabClientInvalidInputException(
					"No changes pending promotion in stream");
		}
		
		ScmChangeset changeset = new ScmChangeset();
		// All pending transactions are merged into one changeset, so the review gets a single
		// changelist.
		changeset.addAtomicChanges(changes, new SubProgressMonitor(monitor, 35));
		
		// The generated comment is stored through setUploadComment, so the getUploadComment call
		// at upload time returns it. For stream "dev" with one transaction 12, the comment is the
		// line about stream "dev", then a blank line, then "* Transaction ID 12 by" the author
		// "on" the date, then that transaction's comment on the next line.
		if (StringUtils.isBlank(getUploadComment()))
		{
			// 500 is only the initial capacity; the builder grows as transactions are appended.
			StringBuilder comment = new StringBuilder( 500 );
			
			comment.append( StringUtils.isBlank(getStream())
					? "Differences from workspace"
					: "Differences from stream \"" + getStream() + "\"" );
			for ( IScmChangelist change : changes )
			{
				comment.append( "\n\n* Transaction ID " ) .
						append( change.getId() ) .
						append( " by " ).
						append( change.getCommitInfo().getAuthor() ).
						append( " on " ).
						append( change.getCommitInfo().getDate() ).
						append( "\n" ).
						append( change.getCommitInfo().getComment() );
			}
			setUploadComment( comment.toString() );
		}
			
		monitor.subTask("Sending file contents to "
				+ Product.current.getProductName() + " server");
		
		String guid = "";
		
 		// The Scm is looked up from the client's server configuration rather than from a local
 		// checkout.
 		IScmConnectionParameters serverConfStrings = scmClient
 			.getServerConfiguration( null, null, null );
		Scm scm = review.getEngine().scmByServerConfiguration(
				scmClient.getScmSystem(), serverConfStrings );
 		
 		Changelist change;
 		try
 		{
 			
 			// The upload is stamped with the current UTC time and the SCM client's user name as
 			// author.
 			change = scm.uploadChangeset(
					new Scm.ChangesetParameters(changeset, getUploadComment())
					.setGuid(guid)
					// Upload from "now"
					.setDate(UtcDateUtils.UTC())
					/* author */
					.setAuthor(scmClient.getUserName()),
					new SubProgressMonitor(monitor, 45));
		}
		catch (IOException e)
		{
			// IOException from the upload becomes a CollabClientException before the review is
			// touched.
			throw new CollabClientException("Could not upload differences", e);
		}
		monitor.subTask("Associating differences with review "
				+ review.getId());
		monitor.subTask("Associating differences with review "
				+ review.getId());
		review.addChangelist(change, getCurrentUser());
		// The final 5 of the 100 units cover attaching the changelist to the review.
		monitor.worked(5);
		monitor.subTask("Differences successfully attached to "
				+ review.getDisplayText(true));
		monitor.done();
	}
}
