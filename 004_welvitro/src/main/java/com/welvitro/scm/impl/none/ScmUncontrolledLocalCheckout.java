package com.welvitro.scm.impl.none;

import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.impl.common.ScmLocalCheckoutFile;

import java.io.File;

/**
 * Represents a file on the local filesystem that is not under version
 * control.
 */
public class ScmUncontrolledLocalCheckout extends ScmLocalCheckoutFile {
	public ScmUncontrolledLocalCheckout(IScmClientConfiguration clientConfig, File localPath) {
		// The absolute local path is also used as the depot path, and the state is always
		// UNCONTROLLED.
		super(clientConfig, localPath, localPath.getAbsolutePath(), "Uncontrolled file", IScmCommitInfo.State.UNCONTROLLED, false, null);
	}
}
