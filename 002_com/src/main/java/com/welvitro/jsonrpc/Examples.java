package com.welvitro.jsonrpc;

import java.util.Date;

/**
 * This service contains various rpc methods to help with testing and connection checking.
 *
 */
public interface Examples {

   LoggedInResponse checkLoggedIn();

   /**
    * Request and reply share one type, so a field added to EchoRequest has to come back unchanged.
    */
   EchoRequest echo(EchoRequest echoRequest);

   void simulateError(SimulateErrorRequest request);

   void doNothing();

   DateEchoRequest dateEcho(DateEchoRequest request);

   /** Request for simulateError method */
   public interface SimulateErrorRequest {
      String getErrorCode();
      String getErrorMessage();
   }

   public interface DateEchoRequest {
      Date getEcho();
   }

   /** Return type of checkLoggedIn method. */
   public interface LoggedInResponse {
      /**
       * Boxed Boolean, so null is possible; unboxing it unchecked throws.
       */
      Boolean isLoggedIn();
   }

   /** Request and return type for echo method. */
   public interface EchoRequest {
      String getEcho();
   }
}
