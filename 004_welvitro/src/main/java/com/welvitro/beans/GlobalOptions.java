/*
 * Holds the global command-line options as nullable fields, each set through an annotated setter
 * and read through a getter that supplies the default. Several getters fall back on a deprecated
 * alias field before the default, so the alias setters (setServerUrl, setServerLogin,
 * setNoBrowserLegacy) still take effect, while the matching deprecated getters return the resolved
 * new value. copy makes a shallow duplicate by reflecting over every instance field, so a newly
 * added field is copied without extra code.
 */
package com.welvitro.beans;

import com.welvitro.util.EnvironmentUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * Global CodeCollaborator-related options supplied on the command line.
 */
public final class GlobalOptions extends ConfigOptions implements ISettableGlobalOptions {
	private static final long serialVersionUID = -934493710227646749L;

	/**
	 * Copies values from <code>options</code> into a new options object. At the moment, this code uses some smartish
	 * reflection to copy all fields from the parameter to the new instance.
	 *
	 * @param options Options to be copied
	 * @return options copy. Be aware that this relies on reflection, so if a complex object is used in a global option,
	 *         the object itself is copied, not cloned. Modification of object type fields will affect both original
	 *         and clones object field contents. YMMV.
	 */
	
	static public ISettableGlobalOptions copy(IGlobalOptions options) {
		// The cast fails with ClassCastException for any IGlobalOptions implementation other than
		// GlobalOptions.
		final GlobalOptions oldOptions = (GlobalOptions) options;
		final GlobalOptions newOptions = new GlobalOptions();
		
		// getDeclaredFields includes private fields, and reading and writing them works without
		// setAccessible because the call is made from inside GlobalOptions itself. Raw field
		// values are copied, so an unset option stays null in the copy and the getters' defaults
		// apply to both objects alike.
		for (Field field : GlobalOptions.class.getDeclaredFields()) {
			final int modifiers = field.getModifiers();
			// Static fields such as serialVersionUID are skipped; setting a static final field
			// this way would throw.
			if (Modifier.isStatic(modifiers)) {
				continue;
			}
			try {
				field.set(newOptions, field.get(oldOptions));
			} catch (IllegalArgumentException e) {
				throw new RuntimeException("Could not copy global option " + field.getName());
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Could not copy global option " + field.getName());
			}
		}
		
		return newOptions;
	}

	/**
	 * Defines a named profile to use.
	 */
	@Override
	@Optional
	@Description("Profile config name")
	@Undocumented
	public void setProfile(String profile) {
		this.profile = profile;
	}
	@Override
	public String getProfile() {
		return profile;
	}

	/**
	 * profile has no default or fallback, so getProfile returns null until it is set.
	 */
	private String profile = null;

	@Override
	@Optional
	@Description("Do not pop up a web browser when the command completes")
	public void setNoBrowser(Boolean noBrowser) {
		this.noBrowser = noBrowser;
	}
	@Override
	public Boolean isNoBrowser() {
		// Precedence is noBrowser, then the deprecated noBrowserLegacy, then FALSE; e.g. noBrowser
		// null and noBrowserLegacy TRUE gives TRUE, while noBrowser FALSE wins over a legacy TRUE.
		return ObjectUtils.defaultIfNull(ObjectUtils.defaultIfNull(noBrowser, noBrowserLegacy), Boolean.FALSE);
	}
	private Boolean noBrowser = null;

	private String password;
	@Override
	@Optional
	@Password(secureKeyNameOverride = "serverPassKey")
	@Description("Password to use when connecting to the application server")
	public void setPassword(String password) {
		this.password = password;
	}
	@Override
	public String getPassword() {
		return password;
	}

	@Override
	@Optional
	@Description("Do not interact with user")
	public void setNonInteractive(Boolean nonInteractive) {
		this.nonInteractive = nonInteractive;
	}
	@Override
	public Boolean isNonInteractive() {
		// As with quiet, debug, editorPrompt and the trust store flag, an unset value reads as
		// FALSE.
		return ObjectUtils.defaultIfNull(nonInteractive, Boolean.FALSE);
	}
	private Boolean nonInteractive = null;

	private URL url;
	@Override
	@Optional
	@Description("URL to use when connecting to the application server")
	public void setUrl(URL url) {
		this.url = url;
	}
	@Override
	public URL getUrl() {
		// A URL given to setUrl wins; otherwise the deprecated serverUrl is used, and getServerUrl
		// returns this same result.
		return ObjectUtils.defaultIfNull(url, serverUrl);
	}

	private String user;
	@Override
	@Optional
	@Description("Username to use when connecting to the application server")
	public void setUser(String user) {
		this.user = user;
	}
	@Override
	public String getUser() {
		// Only a null user falls through, so an empty user is returned as is; next comes
		// serverLogin if it is non-empty, then the user.name system property, then an empty
		// string. E.g. user null and serverLogin "" gives the name of the account running the JVM.
		return ObjectUtils.defaultIfNull(user, StringUtils.defaultIfEmpty(serverLogin, System.getProperty("user.name", "")));
	}

	@Override
	@Optional
	@Description("Do not display progress messages")
	public void setQuiet(Boolean quiet) {
		this.quiet = quiet;
	}
	@Override
	public Boolean isQuiet() {
		return ObjectUtils.defaultIfNull(quiet, Boolean.FALSE);
	}
	private Boolean quiet = null;

	@Optional
	@Description("External editor to use for editing file list")
	public void setEditor(String editor) {
		this.editor = editor;
	}
	@Override
	public String getEditor() {
		// A null or empty editor falls through to an environment variable, whose value is used
		// trimmed unless it is blank; null means no editor is configured.
		if (!StringUtils.isEmpty(editor)) {
			return editor;
		}
		final String environmentEditor = EnvironmentUtils.getEnv("SMARTBEAR_VISUAL_EDITOR");
		if (!StringUtils.isBlank(environmentEditor)) {
			return environmentEditor.trim();
		}
		return null;
	}
	/**
	 * Starts empty rather than null; getEditor treats both the same way.
	 */
	private String editor = "";

	@Optional
	@Description("Prompt user for input to signal editing of file list complete")
	public void setEditorPrompt(Boolean editorPrompt) {
		this.editorPrompt = editorPrompt;
	}
	@Override
	public Boolean isEditorPrompt() {
		return ObjectUtils.defaultIfNull(editorPrompt, Boolean.FALSE);
	}
	private Boolean editorPrompt = null;
	
	@Override
	@Optional
	@Description("Whether to overwrite the trust store in SSL")
	public void setOverwriteTrustStoreInSsl(Boolean overwriteTrustStore) {
		this.overwriteTrustStoreInSSL = overwriteTrustStore;
	}

	@Override
	public Boolean isOverwriteTrustStoreInSsl() {
		return ObjectUtils.defaultIfNull(overwriteTrustStoreInSSL, Boolean.FALSE);
	}
	private Boolean overwriteTrustStoreInSSL = null;
	
	@Override
	@Optional
	@Description("Proxy server URL to use to connect to the application server")
	public void setServerProxyHost(String serverProxyHost) {
		this.serverProxyHost = serverProxyHost;
	}
	@Override
	public String getServerProxyHost() {
		return this.serverProxyHost;
	}
	/**
	 * Proxy host and port default to empty strings and are returned unchanged, with no fallback.
	 */
	private String serverProxyHost = "";

	@Override
	@Optional
	@Description("Proxy server port number to use to connect to the application server")
	public void setServerProxyPort(String serverProxyPort) {
		this.serverProxyPort = serverProxyPort;
	}
	@Override
	public String getServerProxyPort() {
		return this.serverProxyPort;
	}
	private String serverProxyPort = "";
	
	@Optional
	@Undocumented
	@Description("Prompt for keystroke before exiting if there was an error")
	public void setPauseOnError(Boolean pauseOnError) {
		this.pauseOnError = pauseOnError;
	}
	@Override
	public Boolean isPauseOnError() {
		// Returned without a null check, so unlike most Boolean getters here it yields null after
		// setPauseOnError(null); the field starts as false.
		return pauseOnError;
	}

	private Boolean pauseOnError = false;
	
	@Override
	@Optional
	@Undocumented
	@Description("User provided authentication credentials - use them")
	public void setUserProvidedAuth(Boolean userProvidedAuth) {
		this.userProvidedAuth = userProvidedAuth;
	}
	@Override
	public Boolean isUserProvidedAuth() {
		// As with isPauseOnError, there is no null default; the field starts as false.
		return userProvidedAuth;
	}
	
	private Boolean userProvidedAuth = false;
	

	private Boolean debug;

	@Optional
	@Description("Run in debug mode, create a ccollab.log file in current directory")
	public void setDebug(Boolean debug) {
		this.debug = debug;
	}
	@Override
	public Boolean isDebug() {
		return ObjectUtils.defaultIfNull(debug, Boolean.FALSE);
	}
	@Deprecated
	@Undocumented
	@Optional
	@Description("Alias for 'debug'")
	public void setVerbose(Boolean verbose) {
		// verbose has no field of its own and writes debug, so the later of setDebug and
		// setVerbose wins and isVerbose reads isDebug.
		setDebug(verbose);
	}

	@Deprecated
	public Boolean isVerbose() {
		return this.isDebug();
	}

	private URL serverUrl;
	/**
	 * URL of the CodeCollaborator server to connect to.
	 */
	@Deprecated
	@Optional
	@Undocumented
	@Description("Alias for 'url'")
	public void setServerUrl(URL serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Deprecated
	public URL getServerUrl() {
		return this.getUrl();
	}

	private String serverLogin;

	/**
	 * Username to authenticate as on the CodeCollaborator server.<br>
	 * Defaults to the username currently logged into this workstation.
	 */
	@Deprecated
	@Optional
	@Undocumented
	@Description("Alias for 'user'")
	public void setServerLogin(String serverLogin) {
		this.serverLogin = serverLogin;
	}

	@Deprecated
	public String getServerLogin() {
		// Returns the resolved user from getUser, not the raw serverLogin field, so the two can
		// differ.
		return this.getUser();
	}

	private Boolean noBrowserLegacy = null;

	@Deprecated
	@Undocumented
	@Optional
	@Token("nobrowser")
	@Description("Alias for 'no-browser'")
	public void setNoBrowserLegacy(Boolean noBrowserLegacy) {
		this.noBrowserLegacy = noBrowserLegacy;
	}
	@Deprecated
	public Boolean isNoBrowserLegacy() {
		// Returns the combined result of isNoBrowser, not just the legacy field.
		return isNoBrowser();
	}

	@Override
	@Optional
	@Undocumented
	@Description("The directory name where we keep ccollab preference text files")
	public void setPrefDir(String prefDir) {
		this.prefDir = prefDir;
	}
	@Override
	public String getPrefDir() {
		return prefDir;
	}
	private String prefDir = null;

	@Optional
	@Description("Use the legacy API instead of the JSON API to talk to the server")
	public void setUseLegacyApi(Boolean useLegacyApi) {
		this.useLegacyApi = useLegacyApi;
	}
	@Override
	public Boolean isUseLegacyApi() {
		return ObjectUtils.defaultIfNull(useLegacyApi, Boolean.FALSE);
	}
	@Override
	public boolean isUseJsonApi() {
		// With useLegacyApi unset or null, isUseLegacyApi gives FALSE, so the JSON API is the
		// default.
		return !isUseLegacyApi().booleanValue();
	}
	private Boolean useLegacyApi = null;

	/**
	 * Stored apart from password and returned as given; no getter here falls back from one to the
	 * other.
	 */
	private String serverPassword;
	/**
	 * MD5 hash of the password, as older configurations saved it.
	 */
	@Deprecated
	@Optional
	@Undocumented
	@Password
	@Description("Hash of the password to use when connecting to the application server")
	public void setServerPassword(String serverPassword) {
		this.serverPassword = serverPassword;
	}
	@Override
	public String getServerPassword() {
		return serverPassword;
	}

	/**
	 * External diff commands and their argument strings are plain stored values with no defaults.
	 */
	private File externalDiffSingleFileCommand;
	@Optional
	@Description("External diff program to run for a single file")
	public void setExternalDiffSingleFileCommand(File externalDiffSingleFileCommand) {
		this.externalDiffSingleFileCommand = externalDiffSingleFileCommand;
	}
	@Override
	public File getExternalDiffSingleFileCommand() {
		return externalDiffSingleFileCommand;
	}

	private String externalDiffSingleFileCommandArgs;
	@Optional
	@Description("Arguments of the external diff program for a single file")
	public void setExternalDiffSingleFileCommandArgs(String externalDiffSingleFileCommandArgs) {
		this.externalDiffSingleFileCommandArgs = externalDiffSingleFileCommandArgs;
	}
	@Override
	public String getExternalDiffSingleFileCommandArgs() {
		return externalDiffSingleFileCommandArgs;
	}

	private File externalDiffMultipleFilesCommand;
	@Optional
	@Description("External diff program to run for multiple files")
	public void setExternalDiffMultipleFilesCommand(File externalDiffMultipleFilesCommand) {
		this.externalDiffMultipleFilesCommand = externalDiffMultipleFilesCommand;
	}
	@Override
	public File getExternalDiffMultipleFilesCommand() {
		return externalDiffMultipleFilesCommand;
	}

	private String externalDiffMultipleFilesCommandArgs;
	@Optional
	@Description("Arguments of the external diff program for multiple files")
	public void setExternalDiffMultipleFilesCommandArgs(String externalDiffMultipleFilesCommandArgs) {
		this.externalDiffMultipleFilesCommandArgs = externalDiffMultipleFilesCommandArgs;
	}
	@Override
	public String getExternalDiffMultipleFilesCommandArgs() {
		return externalDiffMultipleFilesCommandArgs;
	}
}
