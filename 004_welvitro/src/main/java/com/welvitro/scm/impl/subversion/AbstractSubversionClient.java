/*
 * Implements the batch info call on top of the single-file info call that subclasses provide,
 * handling the files one after another with one unit of progress per file.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Base for clients that read the info of one path at a time.
 */
public abstract class AbstractSubversionClient implements ISubversionClient {

	public List<Info> info(List<File> files, IProgressMonitor monitor) throws ScmCommunicationException,
			SubversionNotWorkingCopyException, SubversionNotVersionedResourceException {
		// The monitor must not be null; each file gets one tick through a sub-monitor, and a
		// failing file stops the batch with its exception.
		monitor.beginTask("Reading Subversion info", files.size());
		List<Info> infos = new ArrayList<Info>(files.size());
		for (File file : files) {
			infos.add(info(file, new SubProgressMonitor(monitor, 1)));
		}
		monitor.done();
		return infos;
	}
}
