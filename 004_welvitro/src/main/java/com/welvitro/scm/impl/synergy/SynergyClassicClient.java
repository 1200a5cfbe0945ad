/*
 * Starts a ccm session with CcmStart against an engine host and database, then wraps the session
 * address that the command returns in a client whose history queries use CcmHistory. create runs
 * the start command, registers a shutdown hook for that address and only then builds the client,
 * so every client it returns has a started session behind it.
 */
package com.welvitro.scm.impl.synergy;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Client used when no server URL is set; the session is started against an engine host.
 */
final class SynergyClassicClient extends AbstractSynergyClient
{
  public static SynergyClassicClient create(File ccmExe, File root, String login, String password, String engineHost, String databasePath, String localDatabasePath, String project, boolean remoteClient, IProgressMonitor monitor) throws ScmCommunicationException
  {
    CcmStart cmd = new CcmStart(ccmExe.getPath(), root, login, password, engineHost, databasePath, localDatabasePath, null, remoteClient);
    CommandLine.executeCommandLine(cmd, monitor);
    String ccmAddr = cmd.getResult();
    addShutdownHook(ccmExe, root, ccmAddr);
    return new SynergyClassicClient(ccmExe, root, ccmAddr, login, engineHost, databasePath, project);
  }

  SynergyClassicClient(File ccmExe, File root, String ccmAddr, String login, String engineHost, String databasePath, String project)
  {
    super(ccmExe, root, ccmAddr, login, engineHost, databasePath, null, project);
  }

  protected AbstractCcmHistory getHistoryCommand(SynergyObject object)
  {
    // History is read for the object's full name within the session at ccmAddr.
    return new CcmHistory(ccmExe.getPath(), root, object.objectName, ccmAddr);
  }
}
