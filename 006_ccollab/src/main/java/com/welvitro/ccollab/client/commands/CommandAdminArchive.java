/*
 * Downloads a server-built archive for each review given and writes it to a file under zipPath, as
 * a PDF for the onlyreport option and as a zip otherwise. For each review reference it resolves
 * the reference and gets the numeric review ID. The legacy path loads the Review object; the JSON
 * API path calls getReview, which looks the ID up over JSON-RPC. It then requests the archive URL
 * through a CollabServerSession. Each review is handled separately: any failure is shown on the
 * monitor, logged at debug level, and the loop moves on to the next review.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabServerSession;
import com.welvitro.ccollab.client.HttpClientResponseException;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.ReviewSuggestorFactory;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.ReviewFindByIdRequest;
import com.welvitro.jsonrpc.review.ReviewInfo;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.util.NumberUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandAdminArchive extends Command implements ICliCommand
{
	private static final Log LOG = LogFactory.getLog( CommandAdminArchive.class );
	/**
	 * These option values are sent to the server unchanged as the option parameter; only
	 * OPTION_ONLY_REPORT is also checked here, to pick the file extension.
	 */
	private static final String OPTION_ONLY_REPORT = "onlyreport";
	private static final String OPTION_ALL = "all";
	private static final String OPTION_LATESTVERSIONS = "latestversions";

	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor( CommandAdminArchive.class,
		"archive", "Get the archive zip file for the review. ",
		"You may specify a path for the zip file.  The following options are available as well \n" +
			"to determine the information saved \n" +
			OPTION_ONLY_REPORT + "     -- Only Save Review Details as PDF .\n" +
			OPTION_ALL + "             -- Create zip with Review Details and all files/versions.\n" +
			OPTION_LATESTVERSIONS + "   -- Create zip with Review Details and all files/versions.\n" +
			"Examples:\n" +
			"\n" +
			"\tGet ID of 'last' review:\n" +
			"\tccollab admin archive last --zip-path \"c:\temp\"  --zip-option all\n" +
			"\n" +
			"\tGet archive of review 1354 and 1234:\n" +
			"\tccollab admin archive 1354 1234 --zip-path \"c:\temp\"  --zip-option latestversions\n" );

	public boolean overrideQuiet()
	{
		return false;
	}

	public boolean overrideNonInteractive()
	{
		return true;
	}

	public boolean needsLogin()
	{
		return true;
	}

	private IReviewRef[] reviews;

	@Argument
	@ValidateBean.Token( "review" )
	@ValidateBean.Description( "Reviews to Archive" )
	public void setReviews( IReviewRef... reviews )
	{
		this.reviews = reviews;
	}

	public IReviewRef[] getReviews()
	{
		return reviews;
	}

	@ValidateBean.Optional
	@ValidateBean.Description( "Directory for storing the archive zip file in client side" )
	public void setZipPath( String zipPath )
	{
		this.zipPath = zipPath;
	}

	public String getZipPath()
	{
		return zipPath;
	}

	/**
	 * The file name is built as zipPath + "/" + name, so the default gives
	 * ".//review-1354-archive.zip" relative to the working directory.
	 */
	private String zipPath = "./";

	@ValidateBean.Optional
	@ValidateBean.Description( "Option for Zip" )
	public void setZipOption( String zipOption )
	{
		this.zipOption = zipOption;
	}

	public String getZipOption()
	{
		return zipOption;
	}

	private String zipOption = OPTION_ALL;

	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		super.validate();
	}

	/**
	 * Both API modes run the same execute, which checks isUseJsonApi itself.
	 */
	protected void executeJson( IProgressMonitor monitor ) throws CollabClientException
	{
		execute( monitor );
	}


	/**
	 * Requires a resolved spec. It parses the spec as an integer and asks the server for that
	 * review in a JSON-RPC batch. The server's ID is returned and saved as the last review.
	 */
	private int getReview( boolean resolvedReviewSpec, String reviewSpec, IProgressMonitor monitor )
		throws CollabClientException
	{
		if( !resolvedReviewSpec )
			throw new IllegalStateException( "ReviewRefBySpec must be resolved before getting the review" );

		monitor.subTask( "Loading review ID " + reviewSpec );
		monitor.beginTask( "Loading review ID " + reviewSpec, 75 );
		// A spec that is not a number parses to -1, and like 0 it is rejected as an invalid ID.
		int reviewId = NumberUtils.parseInteger( reviewSpec, -1 );

		if( reviewId <= 0 )
			throw new CollabClientInvalidInputException( "Invalid review ID" );
		else
		{
			LOG.debug( "loading review: " + reviewId );
			BatchRequest otherBatch = createBatchRequest();
			ReviewService otherReviewSvc = JsonRpcUtils.create( ReviewService.class, otherBatch );
			ReviewFindByIdRequest reviewFindByIdRequest = JsonRpcUtils.create( ReviewFindByIdRequest.class );
			reviewFindByIdRequest.setReviewId( reviewId );

			ReviewInfo createdReviewInfo = otherReviewSvc.findReviewById( reviewFindByIdRequest );
			// createdReviewInfo is read only after otherBatch has been sent with sendBatch.
			sendBatch( otherBatch );

			monitor.worked( 75 );

			reviewId = createdReviewInfo.getReviewId();
			String displayText = createdReviewInfo.getDisplayText();
			LOG.debug( "Review loaded: " + displayText );
			ConfigUtils.saveLastReview( reviewId );
			LOG.debug( "Review check out OK; returning: " + displayText );
		}

		monitor.done();
		return reviewId;
	}

	protected void execute( IProgressMonitor monitor ) throws CollabClientException
	{
		monitor.beginTask( "Archive review.......", 125 );
		monitor.subTask( "Archive reviews......." );
		CollabServerSession session = new CollabServerSession( getGlobalOptions(), getClient() );
		Review review = null;
		// servletUrl is rebuilt from baseUrl for each review, so IDs do not pile up: review 1354
		// with the default option gives "data/server?archive=true&option=all&reviewid=1354".
		String baseUrl = new String( "data/server?archive=true&option=" + zipOption );
		String servletUrl = baseUrl;

		for( IReviewRef reviewRef : reviews )
		{
			try
			{
				reviewRef.resolve( getClient(), null, false, ReviewSuggestorFactory.createUploadReviewSuggestor( this ) );
				int reviewId = -1;
				// On the legacy path a null review leaves reviewId at -1, which leads to the
				// invalid-ID exception below; the catch blocks report it.
				if( !getGlobalOptions().isUseJsonApi() )
				{
					review = reviewRef.getReview( getCurrentUser(), monitor );
					if( review != null )
						reviewId = review.getId();
				}
				else
					reviewId = getReview(
						( (ReviewRefBySpec) reviewRef ).getResolvedReviewSpec(),
						( (ReviewRefBySpec) reviewRef ).getReviewSpec(), monitor );

				if( -1 != reviewId )
					servletUrl = baseUrl + "&reviewid=" + reviewId;
				else
					throw new CollabClientInvalidInputException( "Invalid review ID" );

				monitor.subTask( "Archiving the review  " + reviewId );
				// The flag is reset before each request so that isInvalidRequest reflects only
				// this review's response.
				session.resetInvalidRequest();
				InputStream body = session.getPageAsStream( servletUrl );
				monitor.worked( 40 );
				if( session.isInvalidRequest() )
				{
					// For a rejected request the body holds the server's message, so it is read as
					// UTF-8 text and shown instead of being written to a file.
					StringWriter writer = new StringWriter();
					IOUtils.copy( body, writer, "UTF-8" );
					String serverMessage = writer.toString();
					monitor.subTask( serverMessage );
				}
				else
				{
					// For review 42 with option "all" this gives "./" + "/review-42-archive.zip";
					// with "onlyreport", in any letter case, the extension is pdf.
					String filePathName = zipPath + "/" + "review-" + reviewId + "-archive.";
					if( OPTION_ONLY_REPORT.equalsIgnoreCase( zipOption ) )
						filePathName += "pdf";
					else
						filePathName += "zip";
					FileOutputStream fos = new FileOutputStream( filePathName );
					try
					{
						IOUtilsWithProgress.copy( body, fos, new SubProgressMonitor( monitor, 90 ) );
					}
					finally
					{
						// The file stream is closed even if the copy fails part way.
						fos.close();
					}
					monitor.subTask( "The archive file " + filePathName + " is generated under the directory " + zipPath );
				}
			}
			catch( HttpClientResponseException hcre )
			{
				monitor.subTask( hcre.getMessage() );
				LOG.debug( hcre );
			}
			catch( IOException ioe )
			{
				monitor.subTask( ioe.getMessage() );
				LOG.debug( ioe );
			}
			catch( CollabClientException e )
			{
				monitor.subTask( e.getMessage() );
				LOG.debug( e );
			}
			catch( Exception e )
			{
				monitor.subTask( e.getMessage() );
				LOG.debug( e );
			}
		}
	}
}
