/*
 * Gives review commands a way to target the whole review, one file, or one line of a file. The
 * optional file and lineNumber bean properties are checked by validate. The final execute then
 * resolves the file path to a Version of the review and passes review, version and line number to
 * the subclass's four-argument execute. getCreatedProgressMessage builds the matching confirmation
 * text.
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

/**
 * Base command class that operates on a specific version or specific line number of a review. 
 */
public abstract class AbstractVersionLineCommand extends AbstractExistingReviewCommand
{
	protected static String getCreatedProgressMessage( String object, Review review, Version version, Integer lineNumber )
	{
		StringBuilder message = new StringBuilder();
		message.append("Created ");
		
		if( lineNumber == null )
		{
			if( version == null )
			{
				message.append("general ");
			}
			else
			{
				message.append("overall ");
			}
		}
		
		message.append(object).append(" on ");
		
		if( lineNumber != null )
		{
			message.append("line number ").append(lineNumber).append(" of ");
		}
		
		if( version != null )
		{
			message.append("file '").append(PathUtils.getFileName(version.getFilePath())).append("' in ");
		}
		
		message.append(review.getDisplayText(true));
		
		return message.toString();
	}
	
	@ValidateBean.Optional
	@ValidateBean.Description("Full path of file in Review")
	public void setFile( String file )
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
	public void setLineNumber( Integer lineNumber )
	{
		this.lineNumber = lineNumber;
	}
	public Integer getLineNumber()
	{
		return lineNumber;
	}
	private Integer lineNumber = null;
	
	/**
	 * Rejects negative line numbers, and accepts a line number only when a file option is also
	 * given.
	 */
	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		super.validate();
		
		if( lineNumber != null )
		{
			if( lineNumber < 0 )
			{
				throw new ValidateBean.ValidationException("line-number must be greater than zero");
			}
			else if( file == null )
			{
				throw new ValidateBean.ValidationException("Cannot specify line-number without a file");
			}
		}
	}

	@Override
	protected final void execute( Review review, IProgressMonitor monitor ) throws CollabClientException
	{
		// Splits progress out of 100 units: 30 are reported after the file lookup. The rest (70,
		// or all 100 when no file is given) goes to the subclass through a SubProgressMonitor.
		monitor.beginTask("operating on comment", 100);
		int workRemaining = 100;
		
		Version version = null;
		
		// A blank or missing file leaves version null, so the subclass targets the review as a
		// whole.
		if( StringUtils.isNotBlank(file) )
		{
			version = Version.findVersionByFilePathNormalized(review.getAllVersions(),file,true);
			
			if( version == null )
			{
				throw new CollabClientInvalidInputException("Could not find file in "+review.getDisplayText(true)+" with path '"+file+"'");
			}
			
			monitor.worked( 30 );
			workRemaining -= 30;
		}
		
		execute( review, version, lineNumber, new SubProgressMonitor( monitor, workRemaining ) );
		monitor.done();
	}
	
	protected abstract void execute( Review review, 
			Version forVersion, Integer forLineNumber, IProgressMonitor monitor ) throws CollabClientException;

}
