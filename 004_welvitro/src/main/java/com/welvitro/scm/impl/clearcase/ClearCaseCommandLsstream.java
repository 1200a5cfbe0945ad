package com.welvitro.scm.impl.clearcase;

import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "cleartool lsstream" for the stream of the current view; reads its default deliver target, as
 * a stream selector such as "stream:project_int@\pvob".
 */
public class ClearCaseCommandLsstream extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private String defaultDeliverStream;

	public ClearCaseCommandLsstream(ClearCaseClientConfiguration clientConfig)
	{
		super(clientConfig);
	}

	@Override
	public List<String> getArgs()
	{
		return Arrays.asList("lsstream", "-fmt", "%[def_deliver_tgt]Xp\\n", "-cview");
	}

	public void processStdout(String[] stdout, IProgressMonitor monitor) throws IOException
	{
		for (String line : stdout) {
			if (StringUtils.isNotBlank(line)) {
				defaultDeliverStream = line.trim();
				return;
			}
		}
	}

	/** The selector of the default deliver stream, or null when the stream has none. */
	public String getDefaultDeliverStream()
	{
		return defaultDeliverStream;
	}
}
