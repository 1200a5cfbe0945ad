/*
 * Lists the current user's pending change packages. viewcps, filtered by the configured user name,
 * returns the ids; closed and discarded packages are skipped, and each remaining id is loaded in
 * full through MksCommandViewCp.getChangePackage. The monitor gives one unit to the listing and
 * one unit that is divided among the ids.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.APIException;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.welvitro.cmdline.ScmCommunicationException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class MksCommandViewCps extends MksCommandSi {
	private MksCommandViewCps(MksClientConfiguration clientConfig) {
		super(clientConfig, "viewcps");
		addOption(OPTION_FILTER, "user:" + clientConfig.getUserName());
	}
	
	private List<String> process() throws ScmCommunicationException {
		List<String> changePackages = new ArrayList<String>();
		try {
			WorkItemIterator iter = getResponse().getWorkItems(); 
			while (iter.hasNext()) {
				final WorkItem item = iter.next();
	
				final String state = item.getField("state").getValueAsString();
				// The state comparison ignores case. Any other state, including an empty one,
				// counts as pending.
				if ("closed".equalsIgnoreCase(state) || "discarded".equalsIgnoreCase(state)) {
					continue;
				}
				changePackages.add(item.getId());
			}
		} catch (APIException e) {
			throw new ScmCommunicationException("Error listing change packages", e);
		}
		return changePackages;
	}
	
	public static MksChangePackage[] getPendingChangePackages(MksClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Listing pending change packages", 2);
		final MksCommandViewCps viewCps = new MksCommandViewCps(clientConfig);
		viewCps.execute(new SubProgressMonitor(monitor, 1));
		List<String> ids = viewCps.process();
		// One unit of the loop monitor goes to each package, and the array keeps the order of the
		// ids. An exception from any getChangePackage call ends the whole call, so no partial
		// array is returned.
		final IProgressMonitor loopMonitor = new SubProgressMonitor(monitor, 1);
		loopMonitor.beginTask("Querying pending change packages", ids.size());
		MksChangePackage[] changePackages = new MksChangePackage[ids.size()];
		int i = 0;
		for (String id : ids) {
			final MksChangePackage cp = MksCommandViewCp.getChangePackage(clientConfig, id, new SubProgressMonitor(loopMonitor, 1));
			changePackages[i++] = cp;
		}
		loopMonitor.done();
		monitor.done();
		return changePackages;
	}
}
