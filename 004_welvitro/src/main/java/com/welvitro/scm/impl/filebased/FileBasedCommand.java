/*
 * Base for command lines run against a file-based configuration, which it passes on to
 * CommandLineBase.
 */
package com.welvitro.scm.impl.filebased;

import com.welvitro.scm.impl.common.CommandLineBase;

public abstract class FileBasedCommand extends CommandLineBase {

	public FileBasedCommand(FileBasedConfiguration clientConfig) {
		super(clientConfig);
	}
	
}
