/*
 * Base for SCM command lines that keeps the client configuration and supplies defaults: no stdin,
 * no charset, no working directory and no extra environment. Any stderr output is treated as a
 * failure. Two static helpers write command input to temporary files that are marked for deletion
 * when the JVM exits, and they wrap any IOException in a RuntimeException.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CommandLineBase implements IScmCommandLine {

	private final IScmClientConfiguration clientConfig;

	public CommandLineBase(IScmClientConfiguration clientConfig) {
		this.clientConfig = clientConfig;
	}

	public IScmClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	public String getStdin() {
		return null;
	}
	
	public Charset getIOCharset() {
		return null;
	}
	
	public File getWorkingDirectory()  throws ScmCommunicationException {
		return null;
	}
	
	public Map<String, String> getAdditionalEnvironmentVariables() {
		return null;
	}
	
	/**
	 * Subclasses whose tools write warnings to stderr must override this, or every such run fails.
	 * The message joins the lines with the platform line separator.
	 */
	public void processStderr(String[] stderr) throws IOException, ScmCommunicationException {
		// the default behavior is to consider lines written to stderr as error messages
		throw new ScmCommunicationException(StringUtils.join(stderr, SystemUtils.LINE_SEPARATOR));
	}

	/**
	 * The null encoding makes commons-io write with the platform default charset. With debug
	 * logging on, the whole text is logged, and no newline is added after it.
	 */
	protected static File putStringInTempFile(String text) {
		try {
			File tmpFile = PathUtils.createTempFile(
					"ccollab-scmcommand", "tmp", null, false);
			FileUtils.writeStringToFile(tmpFile, text, (String) null);
			if (log.isDebugEnabled()) {
				log.debug("created temp file '" + tmpFile.getName()
						+ "' with content: " + text);
			}
			// The file stays on disk until the JVM exits normally, so callers running many
			// commands keep all their temp files until then.
			tmpFile.deleteOnExit();
			return tmpFile;
		} catch (IOException e) {
			log.error("Failure putting data in temporary file", e);
			throw new RuntimeException("Failure putting data in temporary file",
					e);
		}
	}

	/**
	 * Writes each element followed by the platform line separator, since the line-ending argument
	 * is null. The encoding argument is null as well, so the platform default charset is used.
	 */
	protected static File putStringsInTempFile(Collection<String> lines) {
		try {
			File tmpFile = PathUtils.createTempFile(
					"ccollab-scmcommand", "tmp");
			FileUtils.writeLines(tmpFile, null, lines);
			if (log.isDebugEnabled()) {
				log.debug("created temp file '" + tmpFile.getName()
						+ "' with content: " + lines);
			}
			tmpFile.deleteOnExit();
			return tmpFile;
		} catch (IOException e) {
			log.error("Failure putting data in temporary file", e);
			throw new RuntimeException("Failure putting data in temporary file",
					e);
		}
	}

	private static final Log log = LogFactory
			.getLog(CommandLineBase.class);
}
