/*
 * Runs the sandboxinfo subcommand, selecting the sandbox either by its name or by a working
 * directory, and reads the work items it returns. getMKSSandboxInfo copies the fields of the first
 * work item into an MKSSandboxInfo value. validate only walks every item so that a failure
 * reported while reading the items is raised as a ScmCommunicationException that names the
 * directory. Each public method builds and executes its own command, so calls share no state.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.APIException;
import com.mks.api.response.Field;
import com.mks.api.response.Response;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public class MksCommandSandboxInfo extends MksCommandSi {
	private MksCommandSandboxInfo(MksClientConfiguration clientConfig, File directory) {
		super(clientConfig, "sandboxinfo");
		// The absolute path is passed as cwd, so a relative File still gives a full directory.
		addOption(OPTION_CWD, directory.getAbsolutePath());
	}

	private MksCommandSandboxInfo(MksClientConfiguration clientConfig, String sandbox) {
		super(clientConfig, "sandboxinfo");
		addOption(OPTION_SANDBOX, sandbox);
	}
	
	/**
	 * Plain holder for the sandbox fields. The constructor seeds sandboxName with the name the
	 * caller asked for, and getMKSSandboxInfo overwrites it with the value from the response.
	 */
	static class MKSSandboxInfo {
		MKSSandboxInfo(String sandbox) {
			this.sandboxName = sandbox;
			
		}
		String developmentPath;
		String fullConfigSyntax;
		int numMembers;
		int numSubprojects;
		String projectName;
		String sandboxName;
		public String getDevelopmentPath() {
			return developmentPath;
		}
		public void setDevelopmentPath(String developmentPath) {
			this.developmentPath = developmentPath;
		}
		public String getFullConfigSyntax() {
			return fullConfigSyntax;
		}
		public void setFullConfigSyntax(String fullConfigSyntax) {
			this.fullConfigSyntax = fullConfigSyntax;
		}
		public int getNumMembers() {
			return numMembers;
		}
		public void setNumMembers(int numMembers) {
			this.numMembers = numMembers;
		}
		public int getNumSubprojects() {
			return numSubprojects;
		}
		public void setNumSubprojects(int numSubprojects) {
			this.numSubprojects = numSubprojects;
		}
		public String getProjectName() {
			return projectName;
		}
		public void setProjectName(String projectName) {
			this.projectName = projectName;
		}
		public String getSandboxName() {
			return sandboxName;
		}
		public void setSandboxName(String sandboxName) {
			this.sandboxName = sandboxName;
		}
	}
	
	public static MKSSandboxInfo getMKSSandboxInfo(MksClientConfiguration clientConfig, String sandbox, IProgressMonitor monitor) throws ScmCommunicationException {
		MksCommandSandboxInfo cmd = new MksCommandSandboxInfo(clientConfig, sandbox);
		cmd.execute(monitor);

		MKSSandboxInfo sandboxInfo = null;
		try {
			Response response = cmd.getResponse();
			if (response != null) {

				WorkItemIterator iter = cmd.getResponse().getWorkItems();

				while (iter.hasNext()) {
					WorkItem item = iter.next();
					// Only the first work item is copied. Later items are still iterated but
					// ignored, so the result reflects the first entry alone.
					if (sandboxInfo == null) {
						sandboxInfo = new MKSSandboxInfo(sandbox);
						Field field = item.getField("developmentPath");
						sandboxInfo.setDevelopmentPath(MksUtils.getStringFromResponseField(field));

						field = item.getField("fullConfigSyntax");
						sandboxInfo.setFullConfigSyntax(MksUtils.getStringFromResponseField(field));

						field = item.getField("numMembers");
						sandboxInfo.setNumMembers(MksUtils.getIntFromResponseField(field));

						field = item.getField("numSubprojects");
						sandboxInfo.setNumSubprojects(MksUtils.getIntFromResponseField(field));

						field = item.getField("projectName");
						sandboxInfo.setProjectName(MksUtils.getStringFromResponseField(field));

						field = item.getField("sandboxName");
						sandboxInfo.setSandboxName(MksUtils.getStringFromResponseField(field));
					}
				}
			}
		} catch (APIException e) {
			throw new ScmCommunicationException("Error validating ", e);
		}
		// Null when the response is null or holds no work items. Callers such as
		// MksCommandViewCp.process check for this before reading the config syntax.
		return sandboxInfo;
	}

	public static void validate(MksClientConfiguration clientConfig,
			File directory, IProgressMonitor monitor) throws ScmCommunicationException {
		MksCommandSandboxInfo cmd = new MksCommandSandboxInfo(clientConfig, directory);
		cmd.execute(monitor);
		
		try {
			// Draining the iterator is the whole check. An APIException raised while reading items
			// is rethrown with the directory in its message; on success nothing is returned.
			WorkItemIterator iter = cmd.getResponse().getWorkItems();
			while (iter.hasNext())
				iter.next();
		} catch (APIException e) {
    		throw new ScmCommunicationException("Error validating "+directory, e);
		}
	}
}
