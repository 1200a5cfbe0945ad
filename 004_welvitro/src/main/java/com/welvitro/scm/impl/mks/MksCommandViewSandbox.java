/*
 * Lists the members of a sandbox as IScmLocalCheckout objects, optionally only those with working
 * changes. viewsandbox runs recursively, either from a directory or from a file's parent with the
 * file as selection, and requests a fixed field list. Each work item accepted by
 * MksSandboxItem.create is paired with an MksScmVersion for its revision and wrapped in an
 * MksLocalCheckout together with its checked-out flag.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.APIException;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MksCommandViewSandbox extends MksCommandSi {
	private MksCommandViewSandbox(MksClientConfiguration clientConfig,
			File localPath, boolean onlyChanged) {
		super(clientConfig, "viewsandbox");
		
		addOption("recurse");
		
		// A directory becomes cwd with no selection, so the recursion covers the whole tree below
		// it. A file narrows the command to that one name in its parent directory.
		if (localPath.isDirectory()) {
			addOption(OPTION_CWD, localPath.toString());
		} else {
			addOption(OPTION_CWD, MksUtils.getAbsoluteParentPath(localPath));
			addSelection(localPath.getName());
		}
		
		if (onlyChanged) {
			// With onlyChanged, the changed:working filter limits the output to members with
			// working changes.
			addOption(OPTION_FILTER, "changed:working");
		}
		
		addOption("fields", "name", "context", "memberrev", "workingrev", "wfdelta", "lockrecord");
	}
	
	public static List<IScmLocalCheckout> getMembers(MksClientConfiguration clientConfig, File localPath, boolean onlyChanged, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Querying sandox "+localPath, 2);
		MksCommandViewSandbox cmd = new MksCommandViewSandbox(clientConfig, localPath, onlyChanged);
        cmd.execute(new SubProgressMonitor(monitor, 1));
		
		List<IScmLocalCheckout> members = new ArrayList<IScmLocalCheckout>();
		
		try {
			IProgressMonitor loopMonitor = new SubProgressMonitor(monitor, 1);
			// The loop task is sized to the number of work items. Each accepted item spends one
			// unit on its version lookup, so items that create rejects with null leave their units
			// unused.
			loopMonitor.beginTask("Processing MKS members", cmd.getResponse().getWorkItemListSize());
			WorkItemIterator iter = cmd.getResponse().getWorkItems(); 
			while (iter.hasNext()) {
				WorkItem item = iter.next();
	
				MksSandboxItem sandboxItem = MksSandboxItem.create(item);

				if (sandboxItem != null) {
					if (ScmUtils.getLog().isDebugEnabled()) {
						ScmUtils.getLog().debug("Found member in WorkItems: " + sandboxItem.getMember());
					}
					// Makes one getVersion call per member, for the revision that MksSandboxItem
					// reports for that member.
					MksScmVersion version = MksScmVersion.getVersion(clientConfig, sandboxItem.getMember(), sandboxItem.getRevision(), new SubProgressMonitor(loopMonitor, 1));
					MksLocalCheckout checkout = new MksLocalCheckout(clientConfig, sandboxItem.getMember().getLocalPath(), sandboxItem.getMember(), version, sandboxItem.isCheckedOut());
					if (ScmUtils.getLog().isDebugEnabled()) {
						ScmUtils.getLog().debug(checkout.toString());
					}
					members.add(checkout);
				}
			}
			loopMonitor.done();
		} catch (APIException e) {
    		throw new ScmCommunicationException("Error listing sandbox members", e);
		}
		monitor.done();
		return members;
	}
}
