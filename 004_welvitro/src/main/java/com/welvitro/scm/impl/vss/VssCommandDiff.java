/*
 * Builds the argument list for one "ss diff" run from the client configuration and the arguments
 * collected on it. Each getArgs call puts together, in order, the diff verb, the user arguments,
 * the -Y login and the -O output file.
 */
package com.welvitro.scm.impl.vss;

import com.welvitro.scm.impl.common.CommandLineBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * "ss diff" with the user's arguments, the login as -Y when a user is set, and -O when an output
 * file is set.
 */
public class VssCommandDiff extends CommandLineBase {
	private final VssClientConfiguration clientConfig;
	/**
	 * Arguments from each addUserArgs call are appended in the order of the calls.
	 */
	private final List<String> userArgs = new ArrayList<String>();
	private File outputFile;

	public VssCommandDiff(VssClientConfiguration clientConfig) {
		super(clientConfig);
		this.clientConfig = clientConfig;
	}

	public void addUserArgs(List<String> args) {
		userArgs.addAll(args);
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	public String getExe() {
		return clientConfig.getSsExe().getPath();
	}

	public List<String> getArgs() {
		List<String> args = new ArrayList<String>();
		args.add("diff");
		args.addAll(userArgs);
		// A null or empty user adds no -Y switch, even when a password is set.
		if (StringUtils.isNotEmpty(clientConfig.getUser())) {
			// With user build and password x the switch is -Ybuild,x; a null password gives
			// -Ybuild, and an empty password gives -Ybuild, with a trailing comma.
			args.add("-Y" + clientConfig.getUser() + (clientConfig.getPassword() == null ? "" : "," + clientConfig.getPassword()));
		}
		// Only the output file set at the time of the getArgs call counts, so setOutputFile may
		// come before or after addUserArgs.
		if (outputFile != null) {
			args.add("-O" + outputFile.getPath());
		}
		return args;
	}
}
