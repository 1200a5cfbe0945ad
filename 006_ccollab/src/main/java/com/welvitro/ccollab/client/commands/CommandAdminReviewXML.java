/*
 * Fetches the server's XML description of one or more reviews in a single request and writes it to
 * standard output. The output is either the raw XML, the result of an XSL transform, or the result
 * of an XPath expression. Review references are resolved to numeric IDs as in the archive command;
 * on the JSON API path getReview can also create a review for the spec "new". When XSL or XPath is
 * used, the whole response is first buffered in memory and then processed. Unlike the archive
 * command, a failure at any step aborts the whole command with an exception.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabServerSession;
import com.welvitro.ccollab.client.HttpClientResponseException;
import com.welvitro.ccollab.client.commands.argrefs.IInputStreamRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.ReviewSuggestorFactory;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.CreateReviewRequest;
import com.welvitro.jsonrpc.review.HasReviewId;
import com.welvitro.jsonrpc.review.ReviewFindByIdRequest;
import com.welvitro.jsonrpc.review.ReviewInfo;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CommandAdminReviewXML extends Command implements ICliCommand
{
	private static final Log LOG = LogFactory.getLog( CommandAdminReviewXML.class );
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor( CommandAdminReviewXML.class,
		"review-xml", "Extract the state of a review in XML form",
		"You may specify an XPath expression to evaluate against the resulting XML.\n" +
			"\n" +
			"Examples:\n" +
			"\n" +
			"\tGet ID of 'last' review:\n" +
			"\tccollab admin review-xml last --xpath string(//reviews/review/@reviewId)\n" +
			"\n" +
			"\tGet title of review 1354:\n" +
			"\tccollab admin review-xml 1354 --xpath //reviews/review/general/title/text()\n" +
			"\n" +
			"\tGet number of defects in review 2478 with 'Major' severity:\n" +
			"\tccollab admin review-xml 2478 " +
			"--xpath count(//reviews/review/defects/defect[custom-defect-fields/severity='Major'])\n" +
			"\nYou may alternately specify an XSL file to post-process the XML." );

	public boolean overrideQuiet()
	{
		return true;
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
	@ValidateBean.Description( "Reviews to dump to XML" )
	public void setReviews( IReviewRef... reviews )
	{
		this.reviews = reviews;
	}

	public IReviewRef[] getReviews()
	{
		return reviews;
	}

	private String xpath;

	@ValidateBean.Optional
	@ValidateBean.Description( "XPath expression to evaluate against XML" )
	public void setXpath( String xpath )
	{
		this.xpath = xpath;
	}

	public String getXpath()
	{
		return xpath;
	}

	private IInputStreamRef xslFile;

	@ValidateBean.Optional
	@ValidateBean.Description( "XSL file to use to post-process XML, or '-' to read XSL from STDIN" )
	public void setXslFile( IInputStreamRef xslFile )
	{
		this.xslFile = xslFile;
	}

	public IInputStreamRef getXslFile()
	{
		return xslFile;
	}

	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		super.validate();
		// A non-null but empty xpath still counts here, while execute treats a blank xpath as
		// absent: --xpath "" together with --xsl-file is rejected, but --xpath "" alone prints raw
		// XML.
		if( xpath != null && xslFile != null )
			throw new ValidateBean.ValidationException( "At most one of '--xpath' or '--xsl-file' may be specified" );
	}

	protected void executeJson( IProgressMonitor monitor ) throws CollabClientException
	{
		execute( monitor );
	}

	/**
	 * "new" creates a review, with the current user as creator when there is one, and returns its
	 * ID. Any other spec is parsed as an integer and looked up on the server. Either way the ID is
	 * saved as the last review.
	 */
	private int getReview( boolean resolvedReviewSpec, String reviewSpec, IProgressMonitor monitor )
		throws CollabClientException
	{
		if( !resolvedReviewSpec )
			throw new IllegalStateException( "ReviewRefBySpec must be resolved before getting the review" );

		// The match ignores case, so "NEW" also creates a review.
		if( "new".equalsIgnoreCase( reviewSpec ) )
		{
			BatchRequest batch = createBatchRequest();
			ReviewService reviewSvc = JsonRpcUtils.create( ReviewService.class, batch );
			CreateReviewRequest req = JsonRpcUtils.create( CreateReviewRequest.class );
			User creator = getCurrentUser();
			if( creator != null )
			{
				monitor.subTask( "Setting creator to " + creator.getLogin() );
				req.setCreator( creator.getLogin() );
			}
			HasReviewId response = reviewSvc.createReview( req );
			sendBatch( batch );
			int reviewId = response.getReviewId();
			ConfigUtils.saveLastReview( reviewId );
			return reviewId;
		}
		else
		{
			monitor.subTask( "Loading review ID " + reviewSpec );
			monitor.beginTask( "Loading review ID " + reviewSpec, 75 );
			// A spec that is not a number parses to -1, and like 0 it is rejected as an invalid
			// review ID.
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
	}


	protected void execute( IProgressMonitor monitor ) throws CollabClientException
	{
		monitor.beginTask( "Review XML dump", 100 );
		// One reviewid parameter is appended per review, so "1354 1234" gives
		// "data/server?reviewxml=1&reviewid=1354&reviewid=1234" and all of them arrive in one
		// response.
		StringBuilder servletUrl = new StringBuilder( "data/server?reviewxml=1" );
		CollabServerSession session = new CollabServerSession( getGlobalOptions(), getClient() );
		Review review = null;
		for( IReviewRef reviewRef : reviews )
		{
			// No try block surrounds this loop, so a failure to resolve or look up any one review
			// aborts the command before anything is fetched.
			reviewRef.resolve( getClient(), null, false, ReviewSuggestorFactory.createUploadReviewSuggestor( this ) );
			int reviewId = -1;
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

			// On the legacy path a null review leaves -1 and that reference is simply left out of
			// the URL.
			if( -1 != reviewId )
				servletUrl.append( "&reviewid=" + reviewId );
		}
		monitor.worked( 10 );

		OutputStream outputStream;
		// Raw output is streamed straight to stdout; XSL and XPath need the complete document, so
		// the response is held in a ByteArrayOutputStream instead.
		if( StringUtils.isBlank( xpath ) && xslFile == null )
			outputStream = System.out;
		else
		{
			outputStream = new ByteArrayOutputStream();
			monitor.worked( 10 );
		}

		try
		{
			InputStream body = session.getPageAsStream( servletUrl.toString() );
			try
			{
				monitor.worked( 40 );
				IOUtilsWithProgress.copy( body, outputStream, new SubProgressMonitor( monitor, 90 ) );
			}
			finally
			{
				// The response stream is closed even if the copy fails part way.
				body.close();
			}
		}
		catch( HttpClientResponseException hcre )
		{
			// The HTTP error is shown on the monitor and printed to stdout before it is wrapped
			// and rethrown.
			monitor.subTask( hcre.toString() );
			System.out.println( hcre );
			throw new CollabClientException( "Error accessing URL", hcre );
		}
		catch( IOException ioe )
		{
			throw new CollabClientException( "Error accessing URL", ioe );
		}

		if( xslFile != null )
		{
			// The cast holds because a non-null xslFile made the earlier branch choose a
			// ByteArrayOutputStream.
			ByteArrayOutputStream buffer = (ByteArrayOutputStream) outputStream;

			Source xslSource;
			InputStream xslStream;
			try
			{
				xslStream = xslFile.getInputStream();
				xslSource = new StreamSource( xslStream );
			}
			catch( IOException e )
			{
				throw new CollabClientInvalidInputException( "Could not get xsl: " + e.getMessage(), e );
			}

			try
			{
				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer transformer = factory.newTransformer( xslSource );
				// Without the XML declaration, stdout carries only what the stylesheet produces.
				transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
				transformer.transform(
					new StreamSource( new ByteArrayInputStream( buffer.toByteArray() ) ),
					new StreamResult( System.out ) );
			}
			catch( TransformerConfigurationException e )
			{
				throw new CollabClientException( e );
			}
			catch( TransformerFactoryConfigurationError e )
			{
				throw new CollabClientException( e );
			}
			catch( TransformerException e )
			{
				throw new CollabClientInvalidInputException( "Error evaluating XSL: " + e.getMessage(), e );
			}
			finally
			{
				try
				{
					// Closing is done in finally, and a close failure is only logged so it does
					// not replace the transform's result or exception.
					xslStream.close();
				}
				catch( IOException e )
				{
					LOG.debug( "Could not close xsl stream", e );
				}
			}
		}
		else if( !StringUtils.isBlank( xpath ) )
		{
			// This branch runs only for a non-blank xpath, so the output was buffered in memory.
			ByteArrayOutputStream buffer = (ByteArrayOutputStream) outputStream;
			SmartBearUtils.setupXmlParser();
			Document dom;
			try
			{
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				// the XML comes from the server; do not resolve external entities
				documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				documentBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				dom = documentBuilderFactory
					.newDocumentBuilder()
					.parse( new ByteArrayInputStream( buffer.toByteArray() ) );
			}
			catch( SAXException e )
			{
				throw new CollabClientException( e );
			}
			catch( IOException e )
			{
				throw new CollabClientException( e );
			}
			catch( ParserConfigurationException e )
			{
				throw new CollabClientException( e );
			}

			NodeList resultNodes;
			String resultString;
			try
			{
				// Evaluation as a node set is tried first. Expressions that yield a number or
				// string, such as count(...) or string(...), throw here and are evaluated again as
				// a string; a count of 3 then prints "3".
				resultNodes = (NodeList) XPathFactory.newInstance().newXPath()
					.evaluate( xpath, dom, XPathConstants.NODESET );
				resultString = null;
			}
			catch( XPathExpressionException e )
			{
				LOG.debug( "Could not evaluate expression as nodeset - falling back to string", e );
				try
				{
					resultString = (String) XPathFactory.newInstance().newXPath()
						.evaluate( xpath, dom, XPathConstants.STRING );
					resultNodes = null;
				}
				catch( XPathExpressionException e1 )
				{
					String errMsg = e1.getMessage();
					// Some XPath errors carry their text only on the cause, so that message is
					// used when the outer one is blank.
					if( StringUtils.isBlank( errMsg ) && e1.getCause() != null )
						errMsg = e1.getCause().getMessage();
					throw new CollabClientInvalidInputException( "Error evaluating XPATH: " + errMsg );
				}
			}

			if( resultNodes != null )
			{
				try
				{
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );

					// An attribute node prints only its value, and other nodes are serialized as
					// XML. A newline goes between results but not after the last, so two reviewId
					// attributes print "1354", a newline, then "1234". An empty node set prints
					// nothing.
					for( int i = 0; i < resultNodes.getLength(); i++ )
					{
						Node node = resultNodes.item( i );
						if( node.getNodeType() == Node.ATTRIBUTE_NODE )
							System.out.print( ( (Attr) node ).getValue() );
						else
							transformer.transform(
								new DOMSource( node ),
								new StreamResult( System.out ) );
						if( i < resultNodes.getLength() - 1 )
							System.out.println();
					}
				}
				catch( TransformerConfigurationException e )
				{
					throw new CollabClientException( e );
				}
				catch( TransformerFactoryConfigurationError e )
				{
					throw new CollabClientException( e );
				}
				catch( TransformerException e )
				{
					throw new CollabClientException( e );
				}
			}
			else
				System.out.print( resultString );
		}
		monitor.done();
	}


}
