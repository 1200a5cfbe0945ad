package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * "cleartool lsvtree -short -all": the branches and versions of an element.
 */
public class ClearCaseCommandLsvtree extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private final File file;
	private String[] output = new String[0];

	private ClearCaseCommandLsvtree(ClearCaseClientConfiguration clientConfig, File file)
	{
		super(clientConfig);
		this.file = file;
	}

	@Override
	public List<String> getArgs()
	{
		return Arrays.asList("lsvtree", "-short", "-all", file.getPath());
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor)
	{
		output = stdout;
	}

	/**
	 * The selector of the latest version on the branch of the default deliver (integration)
	 * stream, such as "/main/project_int/LATEST", or null when the element has no such branch.
	 */
	public static String getIntegrationLatest(ClearCaseClientConfiguration clientConfig, File file, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		monitor.beginTask("Querying version tree of " + file, 2);
		try {
			String stream = clientConfig.getDefaultDeliverStream(new SubProgressMonitor(monitor, 1));
			if (StringUtils.isEmpty(stream))
				return null;
			// "stream:project_int@\pvob" names the branch "project_int".
			String branch = StringUtils.substringBefore(StringUtils.removeStart(stream, "stream:"), "@");
			ClearCaseCommandLsvtree cmd = new ClearCaseCommandLsvtree(clientConfig, file);
			CommandLine.executeCommandLine(cmd, new SubProgressMonitor(monitor, 1));
			for (String line : cmd.output) {
				String version = new ClearCaseDecoratedName(line.trim()).getVersion();
				if (version == null)
					continue;
				int at = version.indexOf("/" + branch + "/");
				if (at < 0 && version.endsWith("/" + branch))
					return version + "/LATEST";
				if (at >= 0)
					return version.substring(0, at + branch.length() + 1) + "/LATEST";
			}
			return null;
		} finally {
			monitor.done();
		}
	}
}
