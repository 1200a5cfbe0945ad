/*
 * Carries the HTTP response code of a failed Azure Git API call as an IOException, together with
 * the parsed AzureError when one is available, so callers can branch on the code or on the error's
 * type key.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.git.exception;

import com.welvitro.ccollab.datamodel.remotesystem.azure.api.AzureError;

import java.io.IOException;

public class AzureGitApiException extends IOException {

  private static final String GIT_ITEM_NOT_FOUND_EXCEPTION = "GitItemNotFoundException";

  private int responseCode;
  private AzureError error;

  public AzureGitApiException(String message, Integer responseCode) {
    super(message);
    this.responseCode = responseCode;
}

  public AzureGitApiException(String message, int responseCode, AzureError error) {
    super(message);
    this.responseCode = responseCode;
    this.error = error;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public AzureError getError() {
    return error;
  }

  /**
   * This returns true only when an error is present and its type key equals the constant above, so
   * it is always false after the two-argument constructor, which leaves error null.
   */
  public boolean isFileNotFound() {
    return (error != null && GIT_ITEM_NOT_FOUND_EXCEPTION.equals(error.getTypeKey()));
  }
}
