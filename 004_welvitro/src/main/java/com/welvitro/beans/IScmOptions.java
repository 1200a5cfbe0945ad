/*
 * Read-only view of the SCM options: which system is chosen, the working directory, and for each
 * supported system its executables, server or repository locations, credentials and flags, grouped
 * under a shared name prefix per system. Values are object types (File, String, Boolean), and
 * ISettableScmOptions adds a setter for nearly every one.
 */
package com.welvitro.beans;

import java.io.File;

/**
 * This interface should provide all the SCM options for specific SCM systems in an abstract way, without showing the
 * implementation details that we are not too interested in.
 * <p>
 * Getters should exist for all the values.
 * </p>
 * 
 * @see IGlobalOptions
 */

public interface IScmOptions {
	/**
	 * The chosen system comes back as a plain String, not a typed value.
	 */
	String getScm();
	/**
	 * Returns a File, like the executables and repository paths, while server URLs stay Strings.
	 */
	File getCurrentDirectory();

	String getAccurevDepot();
	File getAccurevExe();
	String getAccurevAncAlgorithm();

	String getCcrcServerUrl();
	String getCcrcUser();
	String getCcrcPasswd();

	File getClearcaseExe();
	Boolean isClearcaseUpdateSnapshot();
	File getClearcaseViewDirectory();

	File getCvsExe();
	String getCvsRoot();

	String getMksHost();
	String getMksPort();
	String getMksUser();
	String getMksPasswd();
	Boolean isMksExpandKeywords();

	File getP4();
	String getP4Port();
	String getP4User();
	/**
	 * Boolean getters mix is and get prefixes, e.g. isClearcaseUpdateSnapshot but
	 * getP4IgnoreIntegrationHistory, so the exact name must be used when implementing or calling
	 * them.
	 */
	Boolean getP4IgnoreIntegrationHistory();
	String getP4Passwd();
	String getP4Charset();
	
	Boolean getSpecifyP4CommandCharset();

	String getP4Client();
	File getP4ProtectsScript();

	Boolean getP4RequireEmptyDefaultChangelist();
	
	Boolean isP4TestP4Java();
	Boolean isP4ChangeContentTrigger();

	File getStcmdExe();

	File getSurroundExe();
	String getSurroundServer();
	Boolean getSurroundSingleSignOn();
	String getSurroundUser();
	String getSurroundPasswd();

	String getSvnUser();
	String getSvnPasswd();
	String getSvnRepoUrl();
	File getSvnRepoPath();
	/**
	 * ISettableScmOptions offers no setter for this value.
	 */
	Boolean getSvnRequireClientCertificatePassword();
	Boolean isSvnTestJavaHL();
	Boolean isSvnAutoAdd();
	Boolean isSvnRecurseExternals();
	File getSvnExe();
	File getSvnLookExe();

	File getCcmExe();
	String getCcmUser();
	String getCcmPasswd();
	Boolean getCcmRemoteClient();
	String getCcmEngineHost();
	String getCcmDatabasePath();
	String getCcmServerUrl();
	String getCcmLocalDatabasePath();
	
	String getTfsCollection();
	String getTfsUser();
	String getTfsPasswd();

	String getVaultProfile();
	String getVaultServer();
	String getVaultRepo();
	String getVaultUser();
	String getVaultPasswd();
	String getVaultProxyDomain();
	String getVaultProxyServer();
	String getVaultProxyPort();
	String getVaultProxyUser();
	String getVaultProxyPasswd();
	File getVssExe();
	String getVssUser();
	String getVssPasswd();
	
	File getGitExe();
	Boolean getGitSkipIndex();
	File getGitRepository();
	
	File getMercurialExe();
	
	String getRtcRepositoryURI();
	String getRtcImpl();
	String getRtcUsername();
	String getRtcPassword();
}
