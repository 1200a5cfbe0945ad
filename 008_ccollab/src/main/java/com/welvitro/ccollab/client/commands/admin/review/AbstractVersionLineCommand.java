/*
 * Base for review commands that act on an optional file and line within an existing review. It
 * takes file and line-number options and checks that a line number is not negative and comes with
 * a file. It then resolves the file to a Version of the review and hands review, version and line
 * number to the subclass's four-argument execute. The base execute is final, so subclasses plug in
 * only through that hook; resolving the file takes 30 of the 100 progress units.
 * getCreatedProgressMessage builds the completion text.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.util.PathUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class AbstractVersionLineCommand extends AbstractExistingReviewCommand
{

	protected static String getCreatedProgressMessage(String object, Review review, Version version, Integer lineNumber)
	{
		StringBuilder message = new StringBuilder();
		message.append("Created ");
		if (lineNumber == null)
		{
			if (version == null)
			{
				message.append("general ");
			}
			else
			{
				message.append("overall ");
			}
		}
		message.append(object).append(" on ");
		if (lineNumber != null)
		{
			message.append("line number ").append(lineNumber).append(" of ");
		}
		if (version != null)
		{
			message.append("file '").append(PathUtils.getFileName(version.getFilePath())).append("' in ");
		}
		message.append(review.getDisplayText(true));
		return message.toString();
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Full path of file in Review")
	public void setFile(String file)
	{
		this.file = file;
	}

	public String getFile()
	{
		return file;
	}

	private String file = null;

	@ValidateBean.Optional
	@ValidateBean.Description("Line number in file")
	public void setLineNumber(Integer lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public Integer getLineNumber()
	{
		return lineNumber;
	}

	private Integer lineNumber = null;

	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		super.validate();
		if (lineNumber != null)
		{
			if (lineNumber < 0)
			{
				throw new ValidateBean.ValidationException("line-number must be greater than zero");
			}
			if (file == null)
			{
				throw new ValidateBean.ValidationException("Cannot specify line-number without a file");
			}
		}
	}

	@Override
	protected final void execute(Review review, IProgressMonitor monitor) throws CollabClientException
	{

		monitor.beginTask("operating on comment", 100);
		int workRemaining = 100;

		Version version = null;
		// A blank file string is treated like no file, so version stays null and no lookup is
		// made.
		if (StringUtils.isNotBlank(file))
		{
			version = Version.findVersionByFilePathNormalized(review.getAllVersions(), file, true);
			if (version == null)
			{
				throw new CollabClientInvalidInputException("Could not find file in " + review.getDisplayText(true) + " with path '" + file + "'");
			}
			monitor.worked(30);
			workRemaining -= 30;
		}

		// Without a file, all 100 units pass to the subclass; after a successful lookup, the
		// remaining 70 do.
		execute(review, version, lineNumber, new SubProgressMonitor(monitor, workRemaining));
		
		monitor.done();
	}

	protected abstract void execute(Review review, Version version, Integer lineNumber, IProgressMonitor monitor) throws CollabClientException;

}
