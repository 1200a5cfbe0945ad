/*
 * Captures the fields of one sandbox member from an MKS API WorkItem and turns them on demand into
 * an MksMember, a revision string and a check-out status. create is the entry point: it drops work
 * items that are not members, reads their fields and passes them to the package-private
 * constructor.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.Field;
import com.mks.api.response.WorkItem;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class MksSandboxItem {

    private final String memberName;
    private final String name;
	private final String parent;
	private final String project;
	private final String memberrev;
	private final String workingrev;
	private final String lockrecord;
    private final String projectDevpath;

    /**
     * Built lazily by getMember and cached, so each call returns the same instance.
     */
    private MksMember member;

    MksSandboxItem(String memberName, String name, String parent, String project, String memberrev,
        String workingrev, String lockrecord, String projectDevpath)
    {
        this.memberName = memberName;
        this.name = name;
		this.parent = parent;
		this.project = project;
		this.memberrev = memberrev;
		this.workingrev = workingrev;
		this.lockrecord = lockrecord;
        this.projectDevpath = projectDevpath;
	}
	
	public MksMember getMember() {
		if (member == null) {
            // Because name is passed as the local file, MksMember makes that path absolute and
            // never derives one from the sandbox parent.
            member = new MksMember(memberName, project, new File(name), parent);
            // The variant is set only when a development path is present, and only when the member
            // is first built.
            if (!StringUtils.isEmpty(projectDevpath)) {
                member.setVariant(projectDevpath);
            }
		}
		return member;
	}
	
	public String getRevision() throws ScmCommunicationException {
		// The working revision takes precedence; the member revision is used only when the working
		// revision is null or empty.
		String revision = StringUtils.defaultIfEmpty(workingrev, memberrev);
		if (StringUtils.isEmpty(revision)) {
			// With both revisions empty this fails rather than return an empty revision.
			throw new ScmCommunicationException("No revision found for member " + memberName);
		}
		return revision;
	}

    /**
     * Return true if the member has been checked out.
     */
    public boolean isCheckedOut() {
        // A lock record of only whitespace does not count as checked out.
        return StringUtils.isNotBlank(lockrecord);
    }

    /**
     * Return a string representation of this sandbox item.
     */
	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

    /**
     * Create a {@link MksSandboxItem} instance for the given {@link WorkItem}, or null if the item is not a member.
     */
    public static MksSandboxItem create(WorkItem item) throws ScmCommunicationException {

        // Any other model type yields null, so callers must handle a null result.
        if (!isMember(item)) {
            return null;
        }

        String memberName = item.getId();

        // member details
        String name = item.getField("name").getValueAsString();
        String parent = item.getField("parent").getValueAsString();

        // gleaned from the context
        String project = item.getContext();

        String memberrev = item.getField("memberrev").getValueAsString();
        String workingrev = item.getField("workingrev").getValueAsString();
        String lockrecord = item.getField("lockrecord").getValueAsString();

        // this field may be absent, so must check for existence
        String projectDevpath = null;
        Field fieldProjectDevpath = item.getField("projectDevpath");
        if (fieldProjectDevpath != null) {
            projectDevpath = fieldProjectDevpath.getValueAsString();
        }

        return new MksSandboxItem(memberName, name, parent, project, memberrev, workingrev, lockrecord, projectDevpath);
    }

    private static boolean isMember(WorkItem item) {
        // An exact match against "si.Member"; a null model type gives false.
        return "si.Member".equals(item.getModelType());
    }
}
