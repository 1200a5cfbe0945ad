/*
 * Holds a server's title, matching patterns, access-permission enforcement flag and SCM options,
 * each with a getter and setter.
 */
package com.welvitro.scm;

import com.welvitro.beans.ScmOptions;

public interface IScmServer {
	String getTitle();
	void setTitle(String value);

	IScmMatchingPatterns getScmMatchingPatterns();
	void setScmMatchingPatterns(IScmMatchingPatterns value);

	boolean isEnforceAccessPermission();
	void setEnforceAccessPermission(boolean value);

	ScmOptions getConfiguration();
	void setConfiguration(ScmOptions value);
}
