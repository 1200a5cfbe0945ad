package com.welvitro.scm.impl.synergy;

import java.io.File;

/**
 * History of an object in a session started against an engine host.
 */
final class CcmHistory extends AbstractCcmHistory
{
  CcmHistory(String exe, File root, String objectName, String ccmAddr)
  {
    super(exe, root, objectName, ccmAddr);
  }
}
