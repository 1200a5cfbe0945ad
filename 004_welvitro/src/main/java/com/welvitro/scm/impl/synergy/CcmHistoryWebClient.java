package com.welvitro.scm.impl.synergy;

import java.io.File;

/**
 * History of an object in a session started against a Synergy server URL.
 */
final class CcmHistoryWebClient extends AbstractCcmHistory
{
  CcmHistoryWebClient(String exe, File root, String objectName, String ccmAddr)
  {
    super(exe, root, objectName, ccmAddr);
  }
}
