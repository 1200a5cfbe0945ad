/*
 * Writable form of IScmOptions, pairing a setter with each of its getters under the same name and
 * type, so code that fills in the options can hand the object on as the read-only IScmOptions. The
 * one getter without a partner is getSvnRequireClientCertificatePassword, which cannot be set
 * through this interface. Setters for Boolean options take the wrapper type, so null can be passed
 * as well as true or false.
 */
package com.welvitro.beans;

import java.io.File;

public interface ISettableScmOptions extends IScmOptions {

	/**
	 * The scm value is a free String; nothing in this interface limits it to the systems listed
	 * below.
	 */
	void setScm(String scm);
	void setCurrentDirectory(File currentDirectory);

	void setAccurevDepot(String accurevDepot);
	void setAccurevExe(File accurevExe);
	void setAccurevAncAlgorithm(String accurevAncAlgorithm);

	void setCcrcServerUrl(String ccrcServerUrl);
	void setCcrcUser(String ccrcUser);
	void setCcrcPasswd(String ccrcPasswd);

	void setClearcaseExe(File clearcaseExe);
	void setClearcaseUpdateSnapshot(Boolean clearcaseUpdateSnapshot);
	void setClearcaseViewDirectory(File clearcaseViewDirectory);

	void setCvsExe(File cvsExe);
	void setCvsRoot(String cvsRoot);

	void setMksHost(String mksHost);
	void setMksPort(String mksPort);
	void setMksUser(String mksUser);
	void setMksPasswd(String mksPasswd);
	void setMksExpandKeywords(Boolean mksExpandKeywords);

	/**
	 * Takes a File, matching getP4; the name carries no Exe suffix, unlike the other executables.
	 */
	void setP4(File p4);
	void setP4Port(String p4Port);
	void setP4User(String p4User);
	void setP4IgnoreIntegrationHistory(Boolean p4IgnoreIntegrationHistory);
	void setP4Passwd(String p4Passwd);
	void setP4Charset(String p4Charset);
	/**
	 * Named with P4 in the middle rather than as a prefix, yet it belongs with the P4 group and
	 * pairs with getSpecifyP4CommandCharset.
	 */
	void setSpecifyP4CommandCharset(Boolean specifyP4CommandCharset);
	void setP4Client(String p4Client);
	void setP4ProtectsScript(File p4ProtectsScript);
	void setP4TestP4Java(Boolean p4TestP4Java);
	void setP4ChangeContentTrigger(Boolean p4ChangeContentTrigger);

	void setP4RequireEmptyDefaultChangelist(Boolean p4RequireEmptyDefaultChangelist);

	void setStcmdExe(File stcmdExe);

	void setSurroundExe(File surroundExe);
	void setSurroundServer(String surroundServer);
	void setSurroundSingleSignOn(Boolean surroundSingleSignOn);

	void setSurroundUser(String surroundUser);

	void setSurroundPasswd(String surroundPasswd);

	void setSvnUser(String svnUser);
	void setSvnPasswd(String svnPasswd);
	void setSvnRepoUrl(String svnRepoUrl);
	/**
	 * The repository path is a File, while the repository URL beside it is a String.
	 */
	void setSvnRepoPath(File svnRepoPath);
	void setSvnTestJavaHL(Boolean svnTestJavaHL);
	void setSvnAutoAdd(Boolean svnAutoAdd);
	void setSvnRecurseExternals(Boolean svnRecurseExternals);
	void setSvnExe(File svnExe);
	void setSvnLookExe(File svnLookExe);

	void setCcmExe(File ccmExe);
	void setCcmUser(String ccmUser);
	void setCcmPasswd(String ccmPasswd);
	void setCcmRemoteClient(Boolean ccmRemoteClient);
	/**
	 * Ccm engine host, server URL and database paths are Strings, not Files, matching their
	 * getters.
	 */
	void setCcmEngineHost(String ccmEngineHost);
	void setCcmServerUrl(String ccmServerUrl);
	void setCcmDatabasePath(String ccmDatabasePath);
	void setCcmLocalDatabasePath(String ccmLocalDatabasePath);
	
	void setTfsCollection(String tfsCollection);
	void setTfsUser(String tfsUser);
	void setTfsPasswd(String tfsPasswd);

	/**
	 * Set a Vault profile.
	 * @param profile The Vault profile to use, e.g. "productname"
	 */

	void setVaultProfile(String profile);
	void setVaultServer(String vaultServer);
	void setVaultRepo(String vaultRepo);
	void setVaultUser(String vaultUser);
	void setVaultPasswd(String vaultPasswd);
	void setVaultProxyDomain(String vaultProxyDomain);
	void setVaultProxyServer(String vaultProxyServer);
	void setVaultProxyPort(String vaultProxyPort);
	void setVaultProxyUser(String vaultProxyUser);
	void setVaultProxyPasswd(String vaultProxyPasswd);

	void setVssExe(File vssExe);
	void setVssUser(String vssUser);
	void setVssPasswd(String vssPasswd);
	
	void setGitExe(File gitExe);
	void setGitSkipIndex(Boolean gitSkipIndex);
	void setGitRepository(File gitRepository);
	
	void setMercurialExe(File mercurialExe);
	
	/**
	 * The URI setter keeps the upper-case URI suffix of getRtcRepositoryURI, so names must match
	 * exactly.
	 */
	void setRtcRepositoryURI(String rtcRepositoryURI);
	void setRtcImpl(String rtcImpl);
	void setRtcUsername(String rtcUsername);
	void setRtcPassword(String rtcPassword);
}
