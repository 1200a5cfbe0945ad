package com.welvitro.scm.impl.concurrentvs;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "cvs diff -U10000 -N" with the user's arguments, run in the working directory; its output is read
 * as a stream by the caller. Output on stderr other than cvs's own progress notes is an error.
 */
public class CvsDiffCommand implements ICommandLineText {
	private final File cvsExe;
	private final List<String> userArgs;

	public CvsDiffCommand(File cvsExe, List<String> userArgs) {
		this.cvsExe = cvsExe;
		this.userArgs = userArgs;
	}

	public CvsDiffCommand(List<String> userArgs) {
		this(null, userArgs);
	}

	public String getExe() {
		return cvsExe == null ? "cvs" : cvsExe.getAbsolutePath();
	}

	public List<String> getArgs() {
		List<String> args = new ArrayList<String>();
		args.add("-q");
		args.add("diff");
		// Unified, with context enough to give the whole files
		args.add("-U10000");
		// Added and removed files too
		args.add("-N");
		args.addAll(userArgs);
		return args;
	}

	public String getStdin() {
		return null;
	}

	public Charset getIOCharset() {
		return null;
	}

	public Map<String, String> getAdditionalEnvironmentVariables() {
		return null;
	}

	public File getWorkingDirectory() {
		return PathUtils.getDefaultWorkingDirectory();
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) {
	}

	public void processStderr(String[] stderr) throws ScmCommunicationException {
		List<String> errors = new ArrayList<String>();
		for (String line : stderr) {
			if (!line.startsWith("cvs diff: Diffing ")) {
				errors.add(line);
			}
		}
		if (!errors.isEmpty()) {
			throw new ScmCommunicationException(StringUtils.join(errors, "\n"));
		}
	}
}
