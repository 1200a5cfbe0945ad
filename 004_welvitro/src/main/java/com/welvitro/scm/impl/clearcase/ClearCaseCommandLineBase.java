/*
 * Common base for cleartool commands: it takes the cleartool executable and the default working
 * directory from the shared configuration. It filters warning messages out of stderr before the
 * inherited handler sees it.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.CommandLineBase;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ClearCaseCommandLineBase extends CommandLineBase
{
	private final ClearCaseClientConfiguration clientConfig;

	public ClearCaseCommandLineBase(ClearCaseClientConfiguration clientConfig)
	{
		super(clientConfig);
		this.clientConfig = clientConfig;
	}

	public String getExe()
	{
		return clientConfig.getCleartoolExe();
	}

	@Override
	public void processStderr(String[] stderr) throws IOException, ScmCommunicationException
	{
		// Only lines left after warnings are removed count; if every line was a warning the
		// command is treated as successful.
		stderr = stripWarnings(stderr);
		if (stderr.length == 0) {
			return;
		}
		super.processStderr(stderr);
	}

	/**
	 * Example: lines 'cleartool: Warning: x', 'detail', 'cleartool: Error: y' keep only the last
	 * one, since the untagged detail line follows a warning; inError starts true, so untagged
	 * lines before any tag are kept, and null or empty input gives an empty array.
	 */
	public static String[] stripWarnings(String[] output)
	{
		List<String> result = new ArrayList<String>();
		if (!ArrayUtils.isEmpty(output)) {
			boolean inError = true;
			for (String line : output) {
				Matcher m = patternMatchMsg.matcher(line);
				if (m.matches() && m.groupCount() > 0) {
					if ("Error".equals(m.group(1))) {
						inError = true;
					} else if ("Warning".equals(m.group(1))) {
						inError = false;
					}
				}
				if (inError) {
					result.add(line);
				} else {
					ScmUtils.getLog().debug("Ignore cleartool line: " + line);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Determines what message type clearcase cmdline write to stderr is
	 */
	final static Pattern patternMatchMsg = Pattern.compile("[^:]+:\\s+(\\w+):.*");

	@Override
	public ClearCaseClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	@Override
	public File getWorkingDirectory() throws ScmCommunicationException
	{
		// Subclasses that act on one file override this to run in that file's directory.
		return clientConfig.getContextDirectory();
	}
}
