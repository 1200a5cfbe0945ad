/*
 * Wraps a local file as a checkout whose depot path is its own path string, with the fixed status
 * "SYNCHED".
 */
package com.welvitro.scm.impl.diffsonly;

import com.welvitro.scm.impl.common.ScmLocalCheckoutFile;

import java.io.File;

public class DiffsOnlyFile extends ScmLocalCheckoutFile {

	public DiffsOnlyFile(DiffsOnlyConfiguration clientConfig, File localPath) {
		super(clientConfig, localPath, localPath.getPath(), "SYNCHED", false, null);
	}

}
