package com.welvitro.beans;

import java.io.File;
import java.net.URL;

/**
 * At our best, we're trying to present
 * CcCliOptions independent interface for the options.
 */
public interface IGlobalOptions {
	/**
	 * Mostly read-only; setUrl and setUserProvidedAuth are the only setters callers get through
	 * this interface.
	 */
	String getProfile();
	Boolean isNoBrowser();
	String getPassword();
	Boolean isNonInteractive();
	URL getUrl();
	void setUrl(URL newUrl);
	String getUser();
	Boolean isQuiet();
	String getServerProxyHost();
	String getServerProxyPort();
	String getEditor();
	Boolean isEditorPrompt();

	Boolean isPauseOnError();
	
	Boolean isUserProvidedAuth();
	void setUserProvidedAuth(Boolean userProvidedAuth);

	Boolean isDebug();
	Boolean isOverwriteTrustStoreInSsl();
	
	String getPrefDir();

	/**
	 * The JSON API is used unless the legacy API is asked for.
	 */
	Boolean isUseLegacyApi();
	boolean isUseJsonApi();

	/** The MD5 hash of the password, as older configurations saved it. */
	String getServerPassword();

	File getExternalDiffSingleFileCommand();
	String getExternalDiffSingleFileCommandArgs();
	File getExternalDiffMultipleFilesCommand();
	String getExternalDiffMultipleFilesCommandArgs();
}
