/*
 * Synergy client that connects through a server URL instead of an engine host. create runs ccm
 * start, takes the session address it returns, registers a shutdown hook for that address and
 * builds the client around it. History queries use the web-client history command.
 */
package com.welvitro.scm.impl.synergy;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

final class SynergyWebClient extends AbstractSynergyClient
{
  public static SynergyWebClient create(File ccmExe, File root, String login, String password, String databasePath, String localDatabasePath, String serverUrl, String project, boolean remoteClient, IProgressMonitor monitor) throws ScmCommunicationException
  {
    CcmStart cmd = new CcmStart(ccmExe.getPath(), root, login, password, "" /*engine host not needed*/, databasePath, localDatabasePath, serverUrl, remoteClient);
    CommandLine.executeCommandLine(cmd, monitor);
    // The command's result is the session address, which is later passed to the history command.
    String ccmAddr = cmd.getResult();
    addShutdownHook(ccmExe, root, ccmAddr);
    return new SynergyWebClient(ccmExe, root, ccmAddr, login, databasePath, serverUrl, project);
  }
  
  SynergyWebClient(File ccmExe, File root, String ccmAddr, String login, String databasePath, String serverUrl, String project)
  {
    super(ccmExe, root, ccmAddr, login, "", databasePath, serverUrl, project);
  }

  protected AbstractCcmHistory getHistoryCommand(SynergyObject object)
  {
    return new CcmHistoryWebClient(ccmExe.getPath(), root, object.objectName, ccmAddr);
  }
}
