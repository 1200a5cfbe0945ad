/*
 * Thrown when a requested revision does not exist; it carries that number, which is -1 when it
 * could not be parsed.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;

public class SubversionNoSuchRevisionException extends ScmCommunicationException {

  private final int revision;

  public SubversionNoSuchRevisionException(final int revision) {
    super("No such revision " + revision);
    this.revision = revision;
  }

  public int getRevision() {
    return revision;
  }
}
