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

/**
 * A static class that tries to interpret exceptions that occur on client XML/RPC communication.
 */
final class ClientExceptionExpert {

   private static final Log LOG = LogFactory.getLog(ClientExceptionExpert.class);

   /**
    * Try to interpret the exception back to the caller.
    * If it cannot be interpreted, then return immediately and the calling code will throw a generic Exception.
    * If it is interpretable and NOT recoverable, them calling code will throw a specific exception.
    *
    * @param config - the client configuration used for the failed call
    * @param t - the exception to interpret
    * @throws CollabClientLoginCredentialsInvalidException -
    * @throws CollabClientServerUrlConnectionException - 
    */

   static final void analyze(XmlRpcClientConfig config, Throwable t)
           throws CollabClientServerConnectivityException {

      // Each check throws on a match, so the first match in this order decides the exception. The
      // search walks the whole cause chain and also matches subclasses. FileNotFound, UnknownHost
      // and SocketTimeout are IOExceptions, so they must stay ahead of checkIoException, which
      // would otherwise report them as HTTP_ERROR_STATUS. A chain holding both an IOException and
      // an XmlRpcNotAuthorizedException is reported as the I/O error. If nothing matches, analyze
      // returns normally and the caller decides what to throw.
      checkFileNotFoundException(config, t);
      checkUknownHostException(config, t);
      checkSaxParseException(config, t);
      checkClassCastException(t);
      checkSocketTimeoutException(config, t);
      checkIoException(t);
      checkXmlRpcNotAuthorizedException(config, t);
      checkDataModelCommunicationException(config, t);

   }

   private static void checkFileNotFoundException(XmlRpcClientConfig config, Throwable t)
           throws CollabClientServerUrlConnectionException {
      /* check of file not found : which most likely means the url was wrong */
      if (ExceptionUtils.indexOfType(t, FileNotFoundException.class) >= 0) {
         throw new CollabClientServerUrlConnectionException(
                 CollabClientServerConnectivityException.ConnectionErrorType.ACCESSED_SERVER_MACHINE_BUT_COLLAB_SERVER_NOT_RUNNING,
                 config.getUrl().toExternalForm(), "File not found", t);
      }
   }

   private static void checkUknownHostException(XmlRpcClientConfig config, Throwable t)
           throws CollabClientServerUrlConnectionException {
      if (ExceptionUtils.indexOfType(t, UnknownHostException.class) >= 0) {
         throw new CollabClientServerUrlConnectionException(
                 CollabClientServerConnectivityException.ConnectionErrorType.COLLAB_SERVER_HOST_NOT_FOUND,
                 config.getUrl().toExternalForm(), "Unknown Host", t);
      }
   }

   private static void checkSaxParseException(XmlRpcClientConfig config, Throwable t)
           throws CollabClientServerUrlConnectionException {
      /* check of not well-formed XML : which most likely means the wrong protocol or wrong port number */
      if (ExceptionUtils.indexOfType(t, SAXParseException.class) >= 0) {
         throw new CollabClientServerUrlConnectionException(
                 CollabClientServerConnectivityException.ConnectionErrorType.UNSUPPORTED_PROTOCOL,
                 config.getUrl().toExternalForm(), "Bad Protocol", t);
      }
   }

   private static void checkClassCastException(Throwable t)
           throws CollabClientIncompatibleVersionException {
      /* older versions of the server would cause a cast exception on the client */
      if (ExceptionUtils.indexOfType(t, ClassCastException.class) >= 0) {
         String errorMessage = "Incompatible client and server versions.  This client does not support downlevel servers.  Install the correct client for your server.";
         throw new CollabClientIncompatibleVersionException(
                 CollabClientServerConnectivityException.ConnectionErrorType.OLD_SERVER,
                 errorMessage, t);

      }
   }

   private static void checkSocketTimeoutException(XmlRpcClientConfig config, Throwable t)
           throws CollabClientServerUrlConnectionException {
      if (ExceptionUtils.indexOfType(t, SocketTimeoutException.class) >= 0) {
         /* this should not happen if accessing a valid server and running the correct protocol */
         throw new CollabClientServerUrlConnectionException(
                 CollabClientServerConnectivityException.ConnectionErrorType.NETWORK_TIMEOUT,
                 config.getUrl().toExternalForm(), "Network socket timed out waiting for server to respond", t);
      }
   }

   private static void checkIoException(Throwable t)
           throws CollabClientServerConnectivityException {
      /* Broad-category exception, accessed server machine but not necesarily the collab server and not necessarily using the configured protocol */
      if (ExceptionUtils.indexOfType(t, IOException.class) >= 0) {
         // The message comes from the outermost throwable, not from the IOException found deeper
         // in the chain.
         throw new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.HTTP_ERROR_STATUS,
                 "I/O Error: " + t.getMessage(), t);
      }
   }

   private static void checkXmlRpcNotAuthorizedException(XmlRpcClientConfig config, Throwable t)
           throws CollabClientLoginCredentialsInvalidException {
      /* XML/RPC 401 Unauthorized response */
      if (ExceptionUtils.indexOfType(t, XmlRpcNotAuthorizedException.class) >= 0) {
         // Only the user name is passed; the cause t is not attached.
         throw new CollabClientLoginCredentialsInvalidException(config.getUsername());
      }
   }

   private static void checkDataModelCommunicationException(XmlRpcClientConfig config, Throwable t)
           throws CollabClientServerConnectivityException {
      /* An catch-all, once the xml/rpc calls are running, are problems here -- local API calls that are using XML/RPC under the covers */
      if (ExceptionUtils.indexOfType(t, DataModelCommunicationException.class) >= 0) {

         // Probes for check.properties under the configured URL to tell a running server from some
         // other host answering there.
         String ccollabSigHex = null;
         try {
            Properties checkProps = new Properties();

            try (InputStream checkStream = URIUtils.appendUrl(config.getUrl(), "check.properties").openStream()) {
               checkProps.load(checkStream);
            }

            ccollabSigHex = checkProps.getProperty("nonce");
         }
         catch (Throwable t2) {
            // This catch block only catches exceptions in opening the connection which may be various based on
            // the variety of url formatting mistakes.
         }

         // Only an exact match of the nonce property with this constant keeps the failure as
         // HTTP_ERROR_STATUS with the original message. A missing property or any other value is
         // treated as a different server.
         if ("e28062d01e4c2707f6433397985b19bf".equals(ccollabSigHex)) {
            /* Error not caused by wrong URL, versions of server/client, or protocol. Needs examination. */
            throw new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.HTTP_ERROR_STATUS, t.getMessage(), t);
         }
         else {
            // The thrown exception carries no cause, so the original error is visible only in this
            // debug log.
            LOG.debug("url '" + config.getUrl().toExternalForm() + "' does not appear to be a ccollab server", t);
            throw new CollabClientServerUrlConnectionException(CollabClientServerConnectivityException.ConnectionErrorType.NOT_COLLAB_SERVER,
                    config.getUrl().toExternalForm(), "Does not appear to be a running " + Product.current.getProductName() + " Server");
         }
      }
   }
}
