package com.welvitro.ccollab.client;

import com.welvitro.CollabClientException;

/**
 * Exception interpreted from a XML/RPC or related exception.
 * The possible causes of this exception are codified in the ConnectionErrorType enum.
 */
public class CollabClientServerConnectivityException extends CollabClientException
{
   /**
    * ClientExceptionExpert produces only some of these types. It uses HTTP_ERROR_STATUS for any
    * IOException in the chain, and also for data model errors on a server that passed the
    * check.properties probe. So HTTP_ERROR_STATUS does not imply that an HTTP status code was
    * received. Credential failures there use CollabClientLoginCredentialsInvalidException rather
    * than NOT_AUTHORIZED.
    */
   public enum ConnectionErrorType
   {
      /**
       * <p/>
       * This is thrown as a result of a File Not Found Exception.
       * <p/>
       * Normally, this means that the network is ok, the host machine is ok, and the host machine is running
       * plain old web server that is not running the collab server. The URL is incorrect or the application server is not running.
       * <p/>
       * This might also mean that the host machine is an unknown host, but thats not certain.
       */
      ACCESSED_SERVER_MACHINE_BUT_COLLAB_SERVER_NOT_RUNNING,

      /**
       * This is thrown as a result of a Unknown Host Exception (not a file not found).
       * <p/>
       * This mean that either the specified proxy host (if any) was wrong or the specified host in the url is wrong.
       */
      COLLAB_SERVER_HOST_NOT_FOUND,

      PROXY_SERVER_HOST_NOT_FOUND,

      /**
       * This is thrown as a result Authentication failed (401).
       */
      NOT_AUTHORIZED,

      /**
       * The collab server is running, a database is configured, but the database is not available, or
       * it's not running.
       * The HTMl error message will have an exact issue to address.
       */
      DATABASE_NOT_AVAILABLE,

      /**
       * At File --> New , the DB is either not existing or does not have the server's tables in it
       */
      DATABASE_NOT_INITIALIZED,

      /**
       * At File --> Upgrade , the database detected an older schema version and needs to be upgraded
       * to the version of the server
       */
      DATABASE_NEEDS_UPGRADE,

      DATABASE_NEEDS_UPGRADE_BUT_NOT_LICENSED,

      /**
       * This is thrown as a result of a SAXParseException.  This means that the XML received back from
       * the host on the specific URI is not well-formed.  The server may not be running, a different server
       * may be listening on the specified port, the wrong port was specified.
       * <p/>
       * This may also mean that the server is not running because the url restarted page really has the text
       * <html> at the top, which is not an XML-RPC response.
       */
      UNSUPPORTED_PROTOCOL,

      /**
       * Indicates that the attempt to connect resulted in an old-style version of the server that
       * is too out-of-date for this client.
       * <p/>
       * This condition is indicated by a ClassCastException or malformed XML-RPC response
       */
      OLD_SERVER,

      /**
       * Indicates that this client is so out-dated that it is no longer compatible with the server.
       */
      OLD_CLIENT,

      /**
       * The URL does not point to a running collab server
       */
      NOT_COLLAB_SERVER,

      /**
       * Any IOException
       */
      HTTP_ERROR_STATUS,

      /**
       * No URL was supplied so an attempt what not even made.
       */
      NO_URL,

      /**
       * The process was idle, waiting for the expected data,
       * and too much time went by.
       */
      NETWORK_TIMEOUT
   }

   /**
    * May be null; neither constructor checks it.
    */
   private final ConnectionErrorType errorType;

   public CollabClientServerConnectivityException(ConnectionErrorType errorType, String message, Throwable e) {
      super(message, e);

      this.errorType = errorType;
   }


   public CollabClientServerConnectivityException(ConnectionErrorType errorType, String message) {
      super(message);

      this.errorType = errorType;
   }



   public ConnectionErrorType getErrorType() {
      return errorType;
   }

}
