package com.welvitro.scm.impl.synergy;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * "ccm start" without a GUI; it prints the address of the new session, which is the result.
 * Options left blank are not passed.
 */
class CcmStart extends CcmCommand
{
  CcmStart(String exe, File root, String login, String password, String engineHost, String databasePath, String localDatabasePath, String serverUrl, boolean remoteClient)
  {
    super(exe, root, null, "start", "-nogui", "-m", "-q");
    addOption("-n", login);
    addOption("-pw", password);
    addOption("-h", engineHost);
    addOption("-d", databasePath);
    addOption("-u", localDatabasePath);
    addOption("-s", serverUrl);
    if (remoteClient)
      getArgs().add("-rc");
  }

  private void addOption(String option, String value)
  {
    if (StringUtils.isNotBlank(value))
    {
      getArgs().add(option);
      getArgs().add(value);
    }
  }

  /**
   * The last line printed that is not blank, or null.
   */
  String getResult()
  {
    String result = null;
    for (String line : getOutput())
      if (StringUtils.isNotBlank(line))
        result = line.trim();
    return result;
  }
}
