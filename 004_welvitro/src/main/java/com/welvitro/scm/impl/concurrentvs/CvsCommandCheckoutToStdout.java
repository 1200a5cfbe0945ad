/*
 * Describes one cvs call that prints a revision's bytes to stdout. The executable, arguments and
 * working directory all come from the version's CvsClientConfiguration. The command runner
 * delivers the output to processStdout, and getResult returns it afterwards; getResult is null
 * until that has happened.
 */
package com.welvitro.scm.impl.concurrentvs;

import com.welvitro.cmdline.ICommandLineBinary;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "cvs co -p -r &lt;revision&gt; &lt;path&gt;": the content of one revision of a file.
 */
public class CvsCommandCheckoutToStdout implements ICommandLineBinary {
	private final CvsVersion version;
	private final int maxContentSize;
	private byte[] result;

	public CvsCommandCheckoutToStdout(CvsVersion version, int maxContentSize) {
		this.version = version;
		this.maxContentSize = maxContentSize;
	}

	/**
	 * This cast requires the version's configuration to be a CvsClientConfiguration; any other
	 * type throws ClassCastException.
	 */
	private CvsClientConfiguration config() {
		return (CvsClientConfiguration) version.getClientConfiguration();
	}

	public String getExe() {
		return config().getCvsExe();
	}

	public List<String> getArgs() {
		// "-d" names the repository root explicitly, and "-p" sends the content to stdout instead
		// of writing files. For revision 1.4 this runs "cvs -d ROOT -q co -p -r 1.4 <raw depot
		// path>".
		return Arrays.asList("-d", config().getCvsRoot(), "-q", "co", "-p", "-r", version.getVersion(), version.getRawDepotPath());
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
		return config().getWorkingDirectory();
	}

	public void processStdout(byte[] stdout, IProgressMonitor monitor) {
		// Stores the output after ScmUtils.truncateIfNeeded has applied maxContentSize to it.
		result = ScmUtils.truncateIfNeeded(maxContentSize, stdout);
	}

	public void processStderr(String[] stderr) throws ScmCommunicationException {
		// Any stderr the runner hands in, warnings included, becomes the exception message, with
		// its lines joined by newlines.
		throw new ScmCommunicationException(StringUtils.join(stderr, "\n"));
	}

	public byte[] getResult() {
		return result;
	}
}
