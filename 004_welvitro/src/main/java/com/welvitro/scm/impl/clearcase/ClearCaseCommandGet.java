/*
 * Runs cleartool get -to <export path> to copy one version of an element out of the view; nothing
 * is read from its output.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ClearCaseCommandGet extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private final File localPath;
    private final String version;
    private final File exportPath;

    public ClearCaseCommandGet(ClearCaseClientConfiguration clientConfig, File localPath, String version, File exportPath)
    {
		super(clientConfig);
		this.localPath = localPath;
        this.version = version;
        this.exportPath = exportPath;
	}

	@Override
	public List<String> getArgs()
	{
		List<String> args = new ArrayList<String>();
		args.add("get");
        args.add("-to");
        args.add(exportPath.getAbsolutePath());
        // The element is named only by its file name joined to the version, which resolves because
        // getWorkingDirectory makes the command run in the file's parent directory.
        args.add(ClearCaseDecoratedName.joinParts(localPath.getName(), version));
		return args;
	}

	@Override
	public File getWorkingDirectory()
	{
		return localPath.getParentFile();
	}

    public void processStdout(String[] stdout, IProgressMonitor monitor)
	{
	}
}
