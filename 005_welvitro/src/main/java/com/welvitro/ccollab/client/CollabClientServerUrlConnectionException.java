package com.welvitro.ccollab.client;

import com.welvitro.ccollab.datamodel.Product;

/**
 * An exception raised when the client cannot connect to the configured URL.
 */
public class CollabClientServerUrlConnectionException extends CollabClientServerConnectivityException {

  /**
   * Constructs a new CollabClientServerUrlConnectionException.
   *
   * @param errorType why the connection failed.
   * @param url     the url that was attempted.
   * @param summary a text summarization of the reason we couild not connect.
   */
  public CollabClientServerUrlConnectionException(ConnectionErrorType errorType, String url, String summary) {
    // Same as the four-argument form with no cause.
    this(errorType, url, summary, null);
  }

  /**
   * Constructs a new CollabClientServerUrlConnectionException.
   *
   * @param errorType why the connection failed.
   * @param url     the url that was attempted.
   * @param summary a text summarization of the reason we couild not connect.
   * @param t       an optional throwable
   */
  public CollabClientServerUrlConnectionException(ConnectionErrorType errorType, String url, String summary, Throwable t) {
    super(errorType, "Could not connect to a "+Product.current.getProductName()+" Server at " + url + ": " + summary, t);
  }
}
