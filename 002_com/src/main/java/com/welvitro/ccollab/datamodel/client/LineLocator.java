/*
 * Immutable locator that pins a comment to one line number, and orders, compares and hashes by
 * that number alone.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.annotations.Immutable;

import java.util.logging.Logger;

@Immutable
public final class LineLocator extends AbstractLocator<LineLocator> {
  private int lineNumber;

  /**
   * This is for internal use only!
   */
  private LineLocator() {
  }

  @SuppressWarnings("WeakerAccess")
  public LineLocator(int lineNumber) {
    // Negative and zero line numbers are only logged as warnings and then stored as given; no
    // value is rejected.
    if (lineNumber < 0) {
      LOG.warning("Line locator has a negative line number: " + lineNumber);
    }
    if (lineNumber == 0) {
      LOG.warning("Line locator has zero line number.");
    }
    this.lineNumber = lineNumber;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  @Override
  public LocatorType getType() {
    return LocatorType.LINE;
  }

  @Override
  public <T> T accept(ILocator.ILocatorVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public String toString() {
    return "Line " + Integer.toString(lineNumber);
  }

  @Override
  protected int compareToSame(LineLocator that) {
    return Integer.valueOf(this.lineNumber).compareTo(that.getLineNumber());
  }

  @Override
  protected boolean equalsSame(LineLocator that) {
    return this.lineNumber == that.getLineNumber();
  }

  @Override
  public int hashCode() {
    // The hash is the line number itself, consistent with equalsSame comparing only that field.
    return lineNumber;
  }

  private static final Logger LOG = Logger.getLogger(LineLocator.class.getName());
}
