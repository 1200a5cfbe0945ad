package com.welvitro.ccollab.datamodel;

/**
 * Exception for when a page is not found
 *
 */
public class PageNotFoundException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked and carries no message or cause.
   */
  public PageNotFoundException() {
    super();
  }

}
