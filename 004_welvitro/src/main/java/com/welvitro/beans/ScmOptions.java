/*
 * Holds one SCM configuration as a mutable bean: each option has a private field, a setter that
 * stores its argument unchanged, and a getter that returns it. create starts a fresh instance from
 * the field initializers and sets only the system token, while copy duplicates an existing
 * instance field by field through reflection. Annotations sit on the setters rather than the
 * fields, so option metadata is read from setter methods. Defaults exist only as initializers; no
 * setter checks, converts or rejects a value, and passing null clears the field.
 */
package com.welvitro.beans;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The options that choose and configure the SCM system, set on the command line, in the saved
 * configuration, or from an SCM configuration stored on the server. Each SCM-specific option
 * names its system through {@link ValidateBean.ScmSpecific}.
 */
public class ScmOptions extends ConfigOptions implements ISettableScmOptions {
	/**
	 * Pinned so Java serialization does not derive an id from the class shape, which changes
	 * whenever an option is added; because it is static, the copy loop below skips it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * New options for the SCM system with the given token, everything else unset.
	 */
	public static ScmOptions create(String scm) {
		// The constructor has already run every field initializer, so create changes only scm on
		// top of those defaults: the new instance's svnExe and ccmExe hold their initializer
		// Files, its gitExe and p4 are null, and each Boolean option is FALSE or null as
		// initialized.
		ScmOptions options = new ScmOptions();
		options.setScm(scm);
		return options;
	}

	/**
	 * A shallow copy of the options.
	 */
	public static ISettableScmOptions copy(IScmOptions options) {
		// The cast throws ClassCastException for an IScmOptions that is not a ScmOptions. A null
		// argument passes the cast but fails at the first field.get, which throws
		// NullPointerException for an instance field with a null target.
		final ScmOptions oldOptions = (ScmOptions) options;
		// This new instance starts with the initializer defaults, but every instance field
		// declared here is overwritten below, so the copy mirrors the source: a source whose
		// accurevExe was set to null yields a copy with null there, not the bare accurev File.
		final ScmOptions newOptions = new ScmOptions();
		// getDeclaredFields returns only fields declared in this class, private ones included, in
		// no fixed order; order does not matter since each field is copied on its own. Fields
		// inherited from ConfigOptions are not visited and keep what construction gave the new
		// instance.
		for (Field field : ScmOptions.class.getDeclaredFields()) {
			// Static fields belong to the class, not the instance; serialVersionUID is static
			// final, and Field.set on a static final field throws IllegalAccessException, so
			// skipping them keeps the loop from failing.
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				// Private fields are writable here without setAccessible because the reflective
				// access check looks at the calling class, which is ScmOptions itself. Only
				// references are copied; String, Boolean and File are immutable, so a later setter
				// call on either instance replaces its own field and leaves the other unchanged.
				field.set(newOptions, field.get(oldOptions));
			} catch (IllegalAccessException e) {
				// copy declares no checked exceptions, so the failure is rethrown unchecked, with
				// the field name in the message to show which option stopped the copy.
				throw new RuntimeException("Could not copy SCM option " + field.getName(), e);
			}
		}
		// Returned as ISettableScmOptions so callers can change the copy; those changes do not
		// reach the source instance's fields.
		return newOptions;
	}

	/**
	 * Token of the chosen system, null until set. Any String is stored as given, including one
	 * that matches no ScmSpecific token on the other setters; create sets it through setScm and
	 * copy writes it directly by reflection.
	 */
	private String scm;
	@Optional
	@Description("SCM system to use (e.g. git, subversion, perforce, none)")
	public void setScm(String scm) {
		this.scm = scm;
	}

	public String getScm() {
		return scm;
	}

	/**
	 * Null until set. The File is kept exactly as passed, relative or absolute, without resolving
	 * it or checking that it exists, so a relative path is interpreted only where it is later
	 * used.
	 */
	private File currentDirectory;
	@Optional
	@Undocumented
	@Description("Directory in which SCM commands are run")
	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	public File getCurrentDirectory() {
		return currentDirectory;
	}

	private String accurevDepot;
	@Optional
	@ScmSpecific("accurev")
	@Description("Accurev depot")
	public void setAccurevDepot(String accurevDepot) {
		this.accurevDepot = accurevDepot;
	}

	public String getAccurevDepot() {
		return accurevDepot;
	}

	/**
	 * Starts as a File holding a bare name with no directory part, so getAccurevExe returns a
	 * non-null value unless null is set or copied in; executables without an initializer, such as
	 * clearcaseExe and cvsExe, start null.
	 */
	private File accurevExe = new File("accurev");
	@Optional
	@ScmSpecific("accurev")
	@Description("Accurev exe")
	public void setAccurevExe(File accurevExe) {
		this.accurevExe = accurevExe;
	}

	public File getAccurevExe() {
		return accurevExe;
	}

	/**
	 * Stored as free text; this class holds no list of permitted algorithm names, so an unknown
	 * one is accepted here.
	 */
	private String accurevAncAlgorithm;
	@Optional
	@ScmSpecific("accurev")
	@Description("Accurev anc algorithm")
	public void setAccurevAncAlgorithm(String accurevAncAlgorithm) {
		this.accurevAncAlgorithm = accurevAncAlgorithm;
	}

	public String getAccurevAncAlgorithm() {
		return accurevAncAlgorithm;
	}

	/**
	 * Kept as an unparsed String, so a malformed address is accepted by the setter and can only
	 * fail where the value is parsed.
	 */
	private String ccrcServerUrl;
	@Optional
	@ScmSpecific("clearcase")
	@Description("Ccrc server url")
	public void setCcrcServerUrl(String ccrcServerUrl) {
		this.ccrcServerUrl = ccrcServerUrl;
	}

	public String getCcrcServerUrl() {
		return ccrcServerUrl;
	}

	private String ccrcUser;
	@Optional
	@ScmSpecific("clearcase")
	@Description("Ccrc user")
	public void setCcrcUser(String ccrcUser) {
		this.ccrcUser = ccrcUser;
	}

	public String getCcrcUser() {
		return ccrcUser;
	}

	/**
	 * Held as plain text like every other String option; the Password annotation on the setter is
	 * what marks it, and copy duplicates this reference exactly as it does ccrcUser.
	 */
	private String ccrcPasswd;
	@Optional
	@ScmSpecific("clearcase")
	@Password
	@Description("Ccrc passwd")
	public void setCcrcPasswd(String ccrcPasswd) {
		this.ccrcPasswd = ccrcPasswd;
	}

	public String getCcrcPasswd() {
		return ccrcPasswd;
	}

	private File clearcaseExe;
	@Optional
	@ScmSpecific("clearcase")
	@Description("Clearcase exe")
	public void setClearcaseExe(File clearcaseExe) {
		this.clearcaseExe = clearcaseExe;
	}

	public File getClearcaseExe() {
		return clearcaseExe;
	}

	/**
	 * Initialized to Boolean.FALSE, but the setter accepts null, so isClearcaseUpdateSnapshot may
	 * still return null; unboxing that in a condition throws NullPointerException, whereas
	 * Boolean.TRUE.equals(value) reads null as false without unboxing.
	 */
	private Boolean clearcaseUpdateSnapshot = Boolean.FALSE;
	@Optional
	@ScmSpecific("clearcase")
	@Description("Clearcase update snapshot")
	public void setClearcaseUpdateSnapshot(Boolean clearcaseUpdateSnapshot) {
		this.clearcaseUpdateSnapshot = clearcaseUpdateSnapshot;
	}

	public Boolean isClearcaseUpdateSnapshot() {
		return clearcaseUpdateSnapshot;
	}

	private File clearcaseViewDirectory;
	@Optional
	@ScmSpecific("clearcase")
	@Description("Clearcase view directory")
	public void setClearcaseViewDirectory(File clearcaseViewDirectory) {
		this.clearcaseViewDirectory = clearcaseViewDirectory;
	}

	public File getClearcaseViewDirectory() {
		return clearcaseViewDirectory;
	}

	private File cvsExe;
	@Optional
	@ScmSpecific("cvs")
	@Description("Cvs exe")
	public void setCvsExe(File cvsExe) {
		this.cvsExe = cvsExe;
	}

	public File getCvsExe() {
		return cvsExe;
	}

	private String cvsRoot;
	@Optional
	@ScmSpecific("cvs")
	@Description("Cvs root")
	public void setCvsRoot(String cvsRoot) {
		this.cvsRoot = cvsRoot;
	}

	public String getCvsRoot() {
		return cvsRoot;
	}

	private String mksHost;
	@Optional
	@ScmSpecific("mks")
	@Description("Mks host")
	public void setMksHost(String mksHost) {
		this.mksHost = mksHost;
	}

	public String getMksHost() {
		return mksHost;
	}

	/**
	 * A port held as text: a value such as 7001 is stored as the String "7001", and nothing here
	 * checks that it is numeric or within 0 to 65535.
	 */
	private String mksPort;
	@Optional
	@ScmSpecific("mks")
	@Description("Mks port")
	public void setMksPort(String mksPort) {
		this.mksPort = mksPort;
	}

	public String getMksPort() {
		return mksPort;
	}

	private String mksUser;
	@Optional
	@ScmSpecific("mks")
	@Description("Mks user")
	public void setMksUser(String mksUser) {
		this.mksUser = mksUser;
	}

	public String getMksUser() {
		return mksUser;
	}

	private String mksPasswd;
	@Optional
	@ScmSpecific("mks")
	@Password
	@Description("Mks passwd")
	public void setMksPasswd(String mksPasswd) {
		this.mksPasswd = mksPasswd;
	}

	public String getMksPasswd() {
		return mksPasswd;
	}

	/**
	 * Defaults to FALSE, so an instance that never calls the setter reads as off rather than null.
	 */
	private Boolean mksExpandKeywords = Boolean.FALSE;
	@Optional
	@ScmSpecific("mks")
	@Description("Mks expand keywords")
	public void setMksExpandKeywords(Boolean mksExpandKeywords) {
		this.mksExpandKeywords = mksExpandKeywords;
	}

	public Boolean isMksExpandKeywords() {
		return mksExpandKeywords;
	}

	/**
	 * Unlike svnExe, ccmExe and mercurialExe, this executable path has no initializer, so getP4
	 * returns null until set and any fallback must come from the code that reads it.
	 */
	private File p4;
	@Optional
	@ScmSpecific("perforce")
	@Description("Path to the p4 executable")
	public void setP4(File p4) {
		this.p4 = p4;
	}

	public File getP4() {
		return p4;
	}

	private String p4Port;
	@Optional
	@ScmSpecific("perforce")
	@Description("P4 port")
	public void setP4Port(String p4Port) {
		this.p4Port = p4Port;
	}

	public String getP4Port() {
		return p4Port;
	}

	private String p4User;
	@Optional
	@ScmSpecific("perforce")
	@Description("P4 user")
	public void setP4User(String p4User) {
		this.p4User = p4User;
	}

	public String getP4User() {
		return p4User;
	}

	/**
	 * Its getter uses the get prefix while several other Boolean options here use is, for example
	 * isP4TestP4Java; callers and any code that finds accessors by name must use the exact method
	 * name of each option.
	 */
	private Boolean p4IgnoreIntegrationHistory = Boolean.FALSE;
	@Optional
	@ScmSpecific("perforce")
	@Description("P4 ignore integration history")
	public void setP4IgnoreIntegrationHistory(Boolean p4IgnoreIntegrationHistory) {
		this.p4IgnoreIntegrationHistory = p4IgnoreIntegrationHistory;
	}

	public Boolean getP4IgnoreIntegrationHistory() {
		return p4IgnoreIntegrationHistory;
	}

	private String p4Passwd;
	@Optional
	@ScmSpecific("perforce")
	@Password
	@Description("P4 passwd")
	public void setP4Passwd(String p4Passwd) {
		this.p4Passwd = p4Passwd;
	}

	public String getP4Passwd() {
		return p4Passwd;
	}

	/**
	 * Independent of specifyP4CommandCharset below: setting a charset here leaves that flag at
	 * FALSE, and nothing in this class ties one to the other or checks the charset name.
	 */
	private String p4Charset;
	@Optional
	@ScmSpecific("perforce")
	@Description("P4 charset")
	public void setP4Charset(String p4Charset) {
		this.p4Charset = p4Charset;
	}

	public String getP4Charset() {
		return p4Charset;
	}

	private Boolean specifyP4CommandCharset = Boolean.FALSE;
	@Optional
	@ScmSpecific("perforce")
	@Description("Specifyp4 command charset")
	public void setSpecifyP4CommandCharset(Boolean specifyP4CommandCharset) {
		this.specifyP4CommandCharset = specifyP4CommandCharset;
	}

	public Boolean getSpecifyP4CommandCharset() {
		return specifyP4CommandCharset;
	}

	private String p4Client;
	@Optional
	@ScmSpecific("perforce")
	@Description("P4 client")
	public void setP4Client(String p4Client) {
		this.p4Client = p4Client;
	}

	public String getP4Client() {
		return p4Client;
	}

	/**
	 * A File kept as given, null until set; nothing here checks that it exists or can run.
	 */
	private File p4ProtectsScript;
	@Optional
	@ScmSpecific("perforce")
	@Description("P4 protects script")
	public void setP4ProtectsScript(File p4ProtectsScript) {
		this.p4ProtectsScript = p4ProtectsScript;
	}

	public File getP4ProtectsScript() {
		return p4ProtectsScript;
	}

	private Boolean p4RequireEmptyDefaultChangelist = Boolean.FALSE;
	@Optional
	@ScmSpecific("perforce")
	@Description("P4 require empty default changelist")
	public void setP4RequireEmptyDefaultChangelist(Boolean p4RequireEmptyDefaultChangelist) {
		this.p4RequireEmptyDefaultChangelist = p4RequireEmptyDefaultChangelist;
	}

	public Boolean getP4RequireEmptyDefaultChangelist() {
		return p4RequireEmptyDefaultChangelist;
	}

	/**
	 * No initializer, so this Boolean has three states: null until set, then TRUE or FALSE. Code
	 * reading it must handle null apart from FALSE; the same holds for surroundSingleSignOn,
	 * gitSkipIndex and the three rtc assignment options at the end.
	 */
	private Boolean p4TestP4Java;
	@Optional
	@ScmSpecific("perforce")
	@Description("P4 testp4 java")
	public void setP4TestP4Java(Boolean p4TestP4Java) {
		this.p4TestP4Java = p4TestP4Java;
	}

	public Boolean isP4TestP4Java() {
		return p4TestP4Java;
	}

	private Boolean p4ChangeContentTrigger = Boolean.FALSE;
	@Optional
	@ScmSpecific("perforce")
	@Description("P4 change content trigger")
	public void setP4ChangeContentTrigger(Boolean p4ChangeContentTrigger) {
		this.p4ChangeContentTrigger = p4ChangeContentTrigger;
	}

	public Boolean isP4ChangeContentTrigger() {
		return p4ChangeContentTrigger;
	}

	/**
	 * Its setter has Optional and Description but no ScmSpecific annotation, so, unlike the
	 * options around it, it names no system.
	 */
	private File stcmdExe;
	@Optional
	@Description("Stcmd exe")
	public void setStcmdExe(File stcmdExe) {
		this.stcmdExe = stcmdExe;
	}

	public File getStcmdExe() {
		return stcmdExe;
	}

	private File surroundExe;
	@Optional
	@ScmSpecific("surround")
	@Description("Surround exe")
	public void setSurroundExe(File surroundExe) {
		this.surroundExe = surroundExe;
	}

	public File getSurroundExe() {
		return surroundExe;
	}

	private String surroundServer;
	@Optional
	@ScmSpecific("surround")
	@Description("Surround server")
	public void setSurroundServer(String surroundServer) {
		this.surroundServer = surroundServer;
	}

	public String getSurroundServer() {
		return surroundServer;
	}

	private Boolean surroundSingleSignOn;
	@Optional
	@ScmSpecific("surround")
	@Description("Surround single sign on")
	public void setSurroundSingleSignOn(Boolean surroundSingleSignOn) {
		this.surroundSingleSignOn = surroundSingleSignOn;
	}

	public Boolean getSurroundSingleSignOn() {
		return surroundSingleSignOn;
	}

	private String surroundUser;
	@Optional
	@ScmSpecific("surround")
	@Description("Surround user")
	public void setSurroundUser(String surroundUser) {
		this.surroundUser = surroundUser;
	}

	public String getSurroundUser() {
		return surroundUser;
	}

	private String surroundPasswd;
	@Optional
	@ScmSpecific("surround")
	@Password
	@Description("Surround passwd")
	public void setSurroundPasswd(String surroundPasswd) {
		this.surroundPasswd = surroundPasswd;
	}

	public String getSurroundPasswd() {
		return surroundPasswd;
	}

	private String svnUser;
	@Optional
	@ScmSpecific("subversion")
	@Description("Svn user")
	public void setSvnUser(String svnUser) {
		this.svnUser = svnUser;
	}

	public String getSvnUser() {
		return svnUser;
	}

	private String svnPasswd;
	@Optional
	@ScmSpecific("subversion")
	@Password
	@Description("Svn passwd")
	public void setSvnPasswd(String svnPasswd) {
		this.svnPasswd = svnPasswd;
	}

	public String getSvnPasswd() {
		return svnPasswd;
	}

	/**
	 * The repository location as a URL String, while svnRepoPath below holds a local File; the two
	 * are separate fields, both may be set at once, and neither setter clears the other.
	 */
	private String svnRepoUrl;
	@Optional
	@ScmSpecific("subversion")
	@Description("Svn repo url")
	public void setSvnRepoUrl(String svnRepoUrl) {
		this.svnRepoUrl = svnRepoUrl;
	}

	public String getSvnRepoUrl() {
		return svnRepoUrl;
	}

	private File svnRepoPath;
	@Optional
	@ScmSpecific("subversion")
	@Description("Svn repo path")
	public void setSvnRepoPath(File svnRepoPath) {
		this.svnRepoPath = svnRepoPath;
	}

	public File getSvnRepoPath() {
		return svnRepoPath;
	}

	private Boolean svnRequireClientCertificatePassword = Boolean.FALSE;
	@Optional
	@ScmSpecific("subversion")
	@Password
	@Description("Svn require client certificate password")
	public void setSvnRequireClientCertificatePassword(Boolean svnRequireClientCertificatePassword) {
		this.svnRequireClientCertificatePassword = svnRequireClientCertificatePassword;
	}

	public Boolean getSvnRequireClientCertificatePassword() {
		return svnRequireClientCertificatePassword;
	}

	private Boolean svnTestJavaHL = Boolean.FALSE;
	@Optional
	@ScmSpecific("subversion")
	@Description("Svn test javahl")
	public void setSvnTestJavaHL(Boolean svnTestJavaHL) {
		this.svnTestJavaHL = svnTestJavaHL;
	}

	public Boolean isSvnTestJavaHL() {
		return svnTestJavaHL;
	}

	private Boolean svnAutoAdd = Boolean.FALSE;
	@Optional
	@ScmSpecific("subversion")
	@Description("Svn auto add")
	public void setSvnAutoAdd(Boolean svnAutoAdd) {
		this.svnAutoAdd = svnAutoAdd;
	}

	public Boolean isSvnAutoAdd() {
		return svnAutoAdd;
	}

	private Boolean svnRecurseExternals = Boolean.FALSE;
	@Optional
	@ScmSpecific("subversion")
	@Description("Svn recurse externals")
	public void setSvnRecurseExternals(Boolean svnRecurseExternals) {
		this.svnRecurseExternals = svnRecurseExternals;
	}

	public Boolean isSvnRecurseExternals() {
		return svnRecurseExternals;
	}

	/**
	 * Defaults, like svnLookExe below, to a File made from a bare command name with no directory,
	 * so both getters return non-null values on a fresh instance.
	 */
	private File svnExe = new File("svn");
	@Optional
	@ScmSpecific("subversion")
	@Description("Svn exe")
	public void setSvnExe(File svnExe) {
		this.svnExe = svnExe;
	}

	public File getSvnExe() {
		return svnExe;
	}

	private File svnLookExe = new File("svnlook");
	@Optional
	@ScmSpecific("subversion")
	@Description("Svn look exe")
	public void setSvnLookExe(File svnLookExe) {
		this.svnLookExe = svnLookExe;
	}

	public File getSvnLookExe() {
		return svnLookExe;
	}

	private File ccmExe = new File("ccm");
	@Optional
	@ScmSpecific("synergy")
	@Description("Ccm exe")
	public void setCcmExe(File ccmExe) {
		this.ccmExe = ccmExe;
	}

	public File getCcmExe() {
		return ccmExe;
	}

	private String ccmUser;
	@Optional
	@ScmSpecific("synergy")
	@Description("Ccm user")
	public void setCcmUser(String ccmUser) {
		this.ccmUser = ccmUser;
	}

	public String getCcmUser() {
		return ccmUser;
	}

	private String ccmPasswd;
	@Optional
	@ScmSpecific("synergy")
	@Password
	@Description("Ccm passwd")
	public void setCcmPasswd(String ccmPasswd) {
		this.ccmPasswd = ccmPasswd;
	}

	public String getCcmPasswd() {
		return ccmPasswd;
	}

	/**
	 * Defaults to FALSE; the engine host and database path options below are separate fields that
	 * this flag neither clears nor requires.
	 */
	private Boolean ccmRemoteClient = Boolean.FALSE;
	@Optional
	@ScmSpecific("synergy")
	@Description("Ccm remote client")
	public void setCcmRemoteClient(Boolean ccmRemoteClient) {
		this.ccmRemoteClient = ccmRemoteClient;
	}

	public Boolean getCcmRemoteClient() {
		return ccmRemoteClient;
	}

	private String ccmEngineHost;
	@Optional
	@ScmSpecific("synergy")
	@Description("Ccm engine host")
	public void setCcmEngineHost(String ccmEngineHost) {
		this.ccmEngineHost = ccmEngineHost;
	}

	public String getCcmEngineHost() {
		return ccmEngineHost;
	}

	/**
	 * Both database paths, this one and ccmLocalDatabasePath, are kept as Strings rather than
	 * Files, so no path handling of the local file system is applied to them here.
	 */
	private String ccmDatabasePath;
	@Optional
	@ScmSpecific("synergy")
	@Description("Ccm database path")
	public void setCcmDatabasePath(String ccmDatabasePath) {
		this.ccmDatabasePath = ccmDatabasePath;
	}

	public String getCcmDatabasePath() {
		return ccmDatabasePath;
	}

	private String ccmServerUrl;
	@Optional
	@ScmSpecific("synergy")
	@Description("Ccm server url")
	public void setCcmServerUrl(String ccmServerUrl) {
		this.ccmServerUrl = ccmServerUrl;
	}

	public String getCcmServerUrl() {
		return ccmServerUrl;
	}

	private String ccmLocalDatabasePath;
	@Optional
	@ScmSpecific("synergy")
	@Description("Ccm local database path")
	public void setCcmLocalDatabasePath(String ccmLocalDatabasePath) {
		this.ccmLocalDatabasePath = ccmLocalDatabasePath;
	}

	public String getCcmLocalDatabasePath() {
		return ccmLocalDatabasePath;
	}

	private String tfsCollection;
	@Optional
	@ScmSpecific("tfs")
	@Description("Tfs collection")
	public void setTfsCollection(String tfsCollection) {
		this.tfsCollection = tfsCollection;
	}

	public String getTfsCollection() {
		return tfsCollection;
	}

	private String tfsUser;
	@Optional
	@ScmSpecific("tfs")
	@Description("Tfs user")
	public void setTfsUser(String tfsUser) {
		this.tfsUser = tfsUser;
	}

	public String getTfsUser() {
		return tfsUser;
	}

	private String tfsPasswd;
	@Optional
	@ScmSpecific("tfs")
	@Password
	@Description("Tfs passwd")
	public void setTfsPasswd(String tfsPasswd) {
		this.tfsPasswd = tfsPasswd;
	}

	public String getTfsPasswd() {
		return tfsPasswd;
	}

	/**
	 * The vault options below are all Strings without initializers; each starts null and is set on
	 * its own, so setting a profile does not fill in server, repository or user.
	 */
	private String vaultProfile;
	@Optional
	@ScmSpecific("vault")
	@Description("Vault profile")
	public void setVaultProfile(String vaultProfile) {
		this.vaultProfile = vaultProfile;
	}

	public String getVaultProfile() {
		return vaultProfile;
	}

	private String vaultServer;
	@Optional
	@ScmSpecific("vault")
	@Description("Vault server")
	public void setVaultServer(String vaultServer) {
		this.vaultServer = vaultServer;
	}

	public String getVaultServer() {
		return vaultServer;
	}

	private String vaultRepo;
	@Optional
	@ScmSpecific("vault")
	@Description("Vault repo")
	public void setVaultRepo(String vaultRepo) {
		this.vaultRepo = vaultRepo;
	}

	public String getVaultRepo() {
		return vaultRepo;
	}

	private String vaultUser;
	@Optional
	@ScmSpecific("vault")
	@Description("Vault user")
	public void setVaultUser(String vaultUser) {
		this.vaultUser = vaultUser;
	}

	public String getVaultUser() {
		return vaultUser;
	}

	private String vaultPasswd;
	@Optional
	@ScmSpecific("vault")
	@Password
	@Description("Vault passwd")
	public void setVaultPasswd(String vaultPasswd) {
		this.vaultPasswd = vaultPasswd;
	}

	public String getVaultPasswd() {
		return vaultPasswd;
	}

	private String vaultProxyDomain;
	@Optional
	@ScmSpecific("vault")
	@Description("Vault proxy domain")
	public void setVaultProxyDomain(String vaultProxyDomain) {
		this.vaultProxyDomain = vaultProxyDomain;
	}

	public String getVaultProxyDomain() {
		return vaultProxyDomain;
	}

	private String vaultProxyServer;
	@Optional
	@ScmSpecific("vault")
	@Description("Vault proxy server")
	public void setVaultProxyServer(String vaultProxyServer) {
		this.vaultProxyServer = vaultProxyServer;
	}

	public String getVaultProxyServer() {
		return vaultProxyServer;
	}

	/**
	 * Text, like mksPort, with no numeric or range check.
	 */
	private String vaultProxyPort;
	@Optional
	@ScmSpecific("vault")
	@Description("Vault proxy port")
	public void setVaultProxyPort(String vaultProxyPort) {
		this.vaultProxyPort = vaultProxyPort;
	}

	public String getVaultProxyPort() {
		return vaultProxyPort;
	}

	private String vaultProxyUser;
	@Optional
	@ScmSpecific("vault")
	@Description("Vault proxy user")
	public void setVaultProxyUser(String vaultProxyUser) {
		this.vaultProxyUser = vaultProxyUser;
	}

	public String getVaultProxyUser() {
		return vaultProxyUser;
	}

	private String vaultProxyPasswd;
	@Optional
	@ScmSpecific("vault")
	@Password
	@Description("Vault proxy passwd")
	public void setVaultProxyPasswd(String vaultProxyPasswd) {
		this.vaultProxyPasswd = vaultProxyPasswd;
	}

	public String getVaultProxyPasswd() {
		return vaultProxyPasswd;
	}

	/**
	 * No initializer, so null until set, unlike the bare-name defaults given to some other
	 * executables.
	 */
	private File vssExe;
	@Optional
	@ScmSpecific("vss")
	@Description("Vss exe")
	public void setVssExe(File vssExe) {
		this.vssExe = vssExe;
	}

	public File getVssExe() {
		return vssExe;
	}

	private String vssUser;
	@Optional
	@ScmSpecific("vss")
	@Description("Vss user")
	public void setVssUser(String vssUser) {
		this.vssUser = vssUser;
	}

	public String getVssUser() {
		return vssUser;
	}

	private String vssPasswd;
	@Optional
	@ScmSpecific("vss")
	@Password
	@Description("Vss passwd")
	public void setVssPasswd(String vssPasswd) {
		this.vssPasswd = vssPasswd;
	}

	public String getVssPasswd() {
		return vssPasswd;
	}

	private File gitExe;
	@Optional
	@ScmSpecific("git")
	@Description("Git exe")
	public void setGitExe(File gitExe) {
		this.gitExe = gitExe;
	}

	public File getGitExe() {
		return gitExe;
	}

	/**
	 * Three-state like p4TestP4Java: null until set, then TRUE or FALSE.
	 */
	private Boolean gitSkipIndex;
	@Optional
	@ScmSpecific("git")
	@Description("Git skip index")
	public void setGitSkipIndex(Boolean gitSkipIndex) {
		this.gitSkipIndex = gitSkipIndex;
	}

	public Boolean getGitSkipIndex() {
		return gitSkipIndex;
	}

	/**
	 * A File rather than a URL String, kept as given without checking that the directory exists.
	 */
	private File gitRepository;
	@Optional
	@ScmSpecific("git")
	@Description("Git repository")
	public void setGitRepository(File gitRepository) {
		this.gitRepository = gitRepository;
	}

	public File getGitRepository() {
		return gitRepository;
	}

	/**
	 * Defaults to a bare-name File, so getMercurialExe is non-null on a fresh instance.
	 */
	private File mercurialExe = new File("hg");
	@Optional
	@ScmSpecific("mercurial")
	@Description("Mercurial exe")
	public void setMercurialExe(File mercurialExe) {
		this.mercurialExe = mercurialExe;
	}

	public File getMercurialExe() {
		return mercurialExe;
	}

	/**
	 * Held as a String, not a java.net.URI, so no syntax check happens when it is set.
	 */
	private String rtcRepositoryURI;
	@Optional
	@ScmSpecific("rtc")
	@Description("Rtc repositoryuri")
	public void setRtcRepositoryURI(String rtcRepositoryURI) {
		this.rtcRepositoryURI = rtcRepositoryURI;
	}

	public String getRtcRepositoryURI() {
		return rtcRepositoryURI;
	}

	private String rtcImpl;
	@Optional
	@ScmSpecific("rtc")
	@Description("Rtc impl")
	public void setRtcImpl(String rtcImpl) {
		this.rtcImpl = rtcImpl;
	}

	public String getRtcImpl() {
		return rtcImpl;
	}

	private String rtcUsername;
	@Optional
	@ScmSpecific("rtc")
	@Description("Rtc username")
	public void setRtcUsername(String rtcUsername) {
		this.rtcUsername = rtcUsername;
	}

	public String getRtcUsername() {
		return rtcUsername;
	}

	private String rtcPassword;
	@Optional
	@ScmSpecific("rtc")
	@Password
	@Description("Rtc password")
	public void setRtcPassword(String rtcPassword) {
		this.rtcPassword = rtcPassword;
	}

	public String getRtcPassword() {
		return rtcPassword;
	}

	/**
	 * First of three rtc options whose setters also carry ClientAffinity with includes set to
	 * SERVER; all three are Booleans with no initializer, so they read null until set.
	 */
	private Boolean approveAssignments;
	@Optional
	@ScmSpecific("rtc")
	@ClientAffinity(includes = ClientAffinity.Client.SERVER)
	@Description("Approve the work item approvals of reviewers when they finish the review")
	public void setApproveAssignments(Boolean approveAssignments) {
		this.approveAssignments = approveAssignments;
	}

	public Boolean isApproveAssignments() {
		return approveAssignments;
	}

	private Boolean addAssignments;
	@Optional
	@ScmSpecific("rtc")
	@ClientAffinity(includes = ClientAffinity.Client.SERVER)
	@Description("Add review participants as approvers of the linked work item")
	public void setAddAssignments(Boolean addAssignments) {
		this.addAssignments = addAssignments;
	}

	public Boolean isAddAssignments() {
		return addAssignments;
	}

	/**
	 * Like the two above, null until set and changed independently of addAssignments.
	 */
	private Boolean removeAssignments;
	@Optional
	@ScmSpecific("rtc")
	@ClientAffinity(includes = ClientAffinity.Client.SERVER)
	@Description("Remove approvers from the linked work item when they leave the review")
	public void setRemoveAssignments(Boolean removeAssignments) {
		this.removeAssignments = removeAssignments;
	}

	public Boolean isRemoveAssignments() {
		return removeAssignments;
	}
}
