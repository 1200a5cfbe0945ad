/*
 * Turns a failure from an XML-RPC call into a more specific connectivity exception with a readable
 * message. analyze runs one check per known cause type in a fixed order. Each check searches the
 * whole cause chain and throws on a match, so the earliest matching check decides the result. When
 * nothing matches, analyze returns normally and the caller keeps handling the original throwable.
 * The last check requests check.properties from the server to tell a running server from a wrong
 * URL.
 */
package com.welvitro.ccollab.client;

import com.welvitro.ccollab.datamodel.DataModelCommunicationException;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcClientConfig;
import com.welvitro.util.URIUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.common.XmlRpcNotAuthorizedException;
import org.xml.sax.SAXParseException;

final class ClientExceptionExpert
{
	private static final Log LOG = LogFactory.getLog(ClientExceptionExpert.class);

	// this method will throw the most appropriate exception for the caught exception, with the most friendly
	// message possible
	static final void analyze( final XmlRpcClientConfig config, final Throwable t) throws CollabClientServerConnectivityException
	{
		checkFileNotFoundException(config, t);
		checkUknownHostException(config, t);
		checkSaxParseException(config, t);
		checkClassCastException(t);
		checkSocketTimeoutException(config, t);
		checkIoException(t);
		checkXmlRpcNotAuthorizedException(config, t);
		checkDataModelCommunicationException( config, t );
	}

	private static void checkFileNotFoundException( final XmlRpcClientConfig config, final Throwable t) throws CollabClientServerUrlConnectionException
	{
		// The search covers every cause in the chain, not just the outer throwable, so a wrapped
		// FileNotFoundException still matches.
		if( ExceptionUtils.indexOfType( t, FileNotFoundException.class) >= 0 )
		{
			throw new CollabClientServerUrlConnectionException( CollabClientServerConnectivityException.ConnectionErrorType.ACCESSED_SERVER_MACHINE_BUT_COLLAB_SERVER_NOT_RUNNING,
					config.getUrl().toExternalForm(),
					"File not found", t);
		}
	}

	private static void checkUknownHostException( final XmlRpcClientConfig config, final Throwable t) throws CollabClientServerUrlConnectionException
	{
		if( ExceptionUtils.indexOfType( t, UnknownHostException.class) >= 0 )
		{
			throw new CollabClientServerUrlConnectionException( CollabClientServerConnectivityException.ConnectionErrorType.COLLAB_SERVER_HOST_NOT_FOUND,
					config.getUrl().toExternalForm(),
					"Unknown Host", t);
		}
	}

	private static void checkSaxParseException( final XmlRpcClientConfig config, final Throwable t) throws CollabClientServerUrlConnectionException
	{
		if( ExceptionUtils.indexOfType( t, SAXParseException.class) >= 0 )
		{
			throw new CollabClientServerUrlConnectionException( CollabClientServerConnectivityException.ConnectionErrorType.UNSUPPORTED_PROTOCOL,
					config.getUrl().toExternalForm(),
					"Bad Protocol", t);
		}
	}

	private static void checkClassCastException( final Throwable t) throws CollabClientIncompatibleVersionException
	{
		// Unlike the URL checks, this error carries a fixed message and no server URL.
		if( ExceptionUtils.indexOfType( t, ClassCastException.class) >= 0 )
		{
			final String errorMessage = "Incompatible client and server versions.  This client does not support downlevel servers.  Install the correct client for your server.";
			throw new CollabClientIncompatibleVersionException( CollabClientServerConnectivityException.ConnectionErrorType.OLD_SERVER,errorMessage,t);
		}
	}

	private static void checkSocketTimeoutException( final XmlRpcClientConfig config, final Throwable t) throws CollabClientServerUrlConnectionException
	{
		if( ExceptionUtils.indexOfType( t, SocketTimeoutException.class) >= 0 )
		{
			throw new CollabClientServerUrlConnectionException( CollabClientServerConnectivityException.ConnectionErrorType.NETWORK_TIMEOUT,
					config.getUrl().toExternalForm(),
					"Network socket timed out waiting for server to respond", t);
		}
	}

	private static void checkIoException( final Throwable t) throws CollabClientServerConnectivityException
	{
		// This catches any IOException the earlier checks did not claim. The message text comes
		// from the outer throwable, not from the IOException itself.
		if( ExceptionUtils.indexOfType( t, IOException.class) >= 0 )
		{
			throw new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.HTTP_ERROR_STATUS,
					"I/O Error: " + t.getMessage(), t);
		}
	}

	// this is invalid login credentials
	private static void checkXmlRpcNotAuthorizedException( final XmlRpcClientConfig config, final Throwable t) throws CollabClientLoginCredentialsInvalidException
	{
		// Only the username from the config goes into the exception.
		if( ExceptionUtils.indexOfType( t, XmlRpcNotAuthorizedException.class) >= 0 )
		{
			throw new CollabClientLoginCredentialsInvalidException( config.getUsername());
		}
	}

	// this generally means the URL isnt correct, or not running a collab server
	private static void checkDataModelCommunicationException( final XmlRpcClientConfig config, final Throwable t) throws CollabClientServerConnectivityException
	{
		if( ExceptionUtils.indexOfType( t, DataModelCommunicationException.class) >= 0 )
		{
			// Fetch check.properties to tell whether the URL points at a collab server
	        String nonce = null;
	        // Any failure while fetching or parsing check.properties is swallowed and leaves nonce
	        // null, which leads to the not-a-server branch.
	        try
	        {
				final Properties checkProps = new Properties();
				final InputStream checkStream = URIUtils.appendUrl(config.getUrl(), "check.properties").openStream();
				try
				{
					checkProps.load(checkStream);
				}
				finally
				{
					// Closed in finally so the stream is released even when parsing fails.
					checkStream.close();
				}
				nonce = checkProps.getProperty("nonce");
			}
	        catch(Throwable e)
	        {
			}

	        // Only the exact expected value counts as a match. A missing file or missing property
	        // gives null and fails this test.
	        if("e28062d01e4c2707f6433397985b19bf".equals(nonce))
	        {
	        	// in this instance we assume we are talking to a collab
	        	// server, so spit back whatever it is we are seeing.
	            throw new CollabClientServerConnectivityException( CollabClientServerConnectivityException.ConnectionErrorType.HTTP_ERROR_STATUS,
	            		t.getMessage(), t);
	        }
	        else
	        {
	            // The original throwable reaches only the debug log, because the exception thrown
	            // here is built without a cause.
	            LOG.debug("url '" + config.getUrl().toExternalForm()
	            		+ "' does not appear to be a ccollab server", t);
	            throw new CollabClientServerUrlConnectionException(
	                     CollabClientServerConnectivityException.ConnectionErrorType.NOT_COLLAB_SERVER,
	                     config.getUrl().toExternalForm(),
	                     "Does not appear to be a running " + Product.current.getProductName() + " Server");
	        }
		}
	}

}
