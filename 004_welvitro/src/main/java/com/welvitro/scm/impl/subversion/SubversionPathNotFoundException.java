/*
 * Reports that a path is absent on the Subversion server, with that path in the message.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;

public class SubversionPathNotFoundException extends ScmCommunicationException {
  public SubversionPathNotFoundException(String serverPath) {
    super("Path does not exist on the Subversion server: " + serverPath);
	}
}
