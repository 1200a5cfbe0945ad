/*
 * Reads a member's revision history with viewhistory and turns each revision into an
 * MksScmVersion. The package-private constructor chooses how to address the member: by project and
 * devpath when it has no local file or has a variant, otherwise by working directory and file
 * name. The private constructor adds an rfilter revision range built from a latest revision and a
 * count. getHistory runs the command, collects HistoryItem records from the revisions list of the
 * first work item, and passes them to the static overload, which builds the versions.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.APIException;
import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class MksCommandViewHistory extends MksCommandSi {
	MksCommandViewHistory(MksClientConfiguration clientConfig,
			MksMember member) {
		super(clientConfig, "viewhistory");
		
		// A variant forces the project route even when a local file exists, because only
		// addMemberProjectOption can carry the variant. Without a project that route cannot be
		// taken, so the member is rejected with IllegalArgumentException.
		if (member.getLocalPath() == null || StringUtils.isNotEmpty(member.getVariant())) {
			// use member.project and member.devPath lookup
			if (StringUtils.isEmpty(member.getProject())) {
				throw new IllegalArgumentException("Member has no path or project:"+member);
			}
			addMemberProjectOption(member);
			addSelection(member.getMember());
		} else {
			// For the local route, cwd is the file's parent directory and the selection is the
			// bare file name.
			addOption(OPTION_CWD, MksUtils.getAbsoluteParentPath(member.getLocalPath()));
			addSelection(member.getLocalPath().getName());
		}
	}

	private MksCommandViewHistory(MksClientConfiguration clientConfig, MksMember member, String latestRevision, int maxRevisions) {
		this(clientConfig, member);
		// The range string from MksRevisionNumber.getRfilterRange is added after the member
		// options set by the chained constructor.
		addOption("rfilter", MksRevisionNumber.getRfilterRange(latestRevision, maxRevisions));
	}

	public static List<IScmVersion> getHistory(MksClientConfiguration clientConfig, MksMember member, String startRevision, int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		MksCommandViewHistory cmd = new MksCommandViewHistory(clientConfig, member, startRevision, numVersions);
        cmd.execute(monitor);
    	
        List<HistoryItem> historyItems = new ArrayList<>();
        
		try {
			WorkItemIterator iter = cmd.getResponse().getWorkItems(); 
			// Only the first work item is read. With none, the result is an empty history rather
			// than an error.
			if (iter.hasNext()) {
				WorkItem workItem = iter.next();
				
				Field revisions = workItem.getField("revisions");

				for (Item item : (List<Item>) revisions.getList()) {
					String revision = item.getId();
					Date date = item.getField("date").getDateTime();
					String author = item.getField("author").getValueAsString();
					String description = item.getField("description").getValueAsString();

					historyItems.add(new HistoryItem(member, revision, date, author, description));
				}
			}
		} catch (APIException e) {
    		throw new ScmCommunicationException("Error querying member history", e);
		}
		
		return getHistory(clientConfig, historyItems);
	}
	
	/**
	 * Immutable record of one revision. It lets the static getHistory build versions from any list
	 * of revisions, not only from a command response.
	 */
	static class HistoryItem {
		public final MksMember member;
		public final String revision;
		public final Date date;
		public final String author;
		public final String description;
		
		public HistoryItem(MksMember member, String revision, Date date,
				String author, String description) {
			this.member = member;
			this.revision = revision;
			this.date = date;
			this.author = author;
			this.description = description;
		}
	}
	
	/**
	 * Keeps the input order and skips items whose revision is empty. The revision that
	 * MksRevisionNumber reports as initial becomes ADDING and every other one becomes CONTROLLED.
	 */
	static List<IScmVersion> getHistory(final MksClientConfiguration clientConfig, List<HistoryItem> historyItems) {
		List<IScmVersion> history = new ArrayList<IScmVersion>();

		for (HistoryItem historyItem : historyItems) {
			if (StringUtils.isNotEmpty(historyItem.revision)) {
				// Only the initial revision is ADDING.
				IScmCommitInfo.State state = (new MksRevisionNumber(historyItem.revision).isInitialRevision()) ? IScmCommitInfo.State.ADDING : IScmCommitInfo.State.CONTROLLED;
				MksScmVersion version = new MksScmVersion(clientConfig, historyItem.member, historyItem.revision, state, historyItem.date, historyItem.author, historyItem.description);
				if (ScmUtils.getLog().isDebugEnabled()) {
					ScmUtils.getLog().debug(version.toString());
				}
				history.add(version);
			} else {
				ScmUtils.getLog().debug("Ignoring empty revision in " + historyItem.member + " history");
			}
		}
		return history;
	}
}
