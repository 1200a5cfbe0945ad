/*
 * Uploads a just-committed Perforce changelist or Subversion revision to the server from an SCM
 * hook, without creating a review. The descriptor is hidden from help listings and supplies the
 * long description and, for each supported SCM, the hook type to install. The changelist argument
 * is injected through its annotated setter before execute runs. execute resolves the client
 * configuration, loads the changelist, looks up the matching server-side Scm and uploads to it. IO
 * failures are rethrown as client exceptions, while empty changelists are only logged.
 */
package com.welvitro.ccollab.client.commands.triggers;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmEmptyChangelistException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CommandUploadChangelist extends AbstractTriggerCommand {
	private static final Log log = LogFactory.getLog(CommandUploadChangelist.class);
	
	public static final ISimpleCommandDescriptor DESCRIPTOR =
			new AbstractTriggerDescriptor(CommandUploadChangelist.class,
					"upload-changelist",
					"Automatically upload completed changelists on commit",
					Arrays.asList(PerforceSystem.INSTANCE, SubversionSystem.INSTANCE)) {
				@Override
				public boolean isUndocumented() {
					return true;
				}

				@Override
				public String getLongDescription(IScmSystem scm) {
					StringBuilder desc = new StringBuilder();
					desc.append("The upload-changelist trigger automatically uploads ");
					// Any system other than the two supported ones gets wording that names both.
					if (PerforceSystem.INSTANCE.equals(scm)) {
						desc.append("Perforce Changelists");
					} else if (SubversionSystem.INSTANCE.equals(scm)) {
						desc.append("Subversion Revisions");
					} else {
						desc.append("Perforce Changelists or Subversion Revisions");
					}
					desc.append(" to " + Product.current.getProductName() + " after they are committed;\n");
					desc.append("This does not create a review; it just uploads the data.  "
							+ "If you want to create reviews automatically, use the create-review" + 
							" trigger.\n");
					desc.append("\n");
					desc.append("If you are exclusively doing post-commit reviews, " +
							"using this trigger allows your users to set up and perform reviews without " +
							"installing the " + Product.current.getProductName() + " Client.  Unreviewed changelists show up " +
							"in the built-in \"Changes, Unreviewed\" report.\n");
					desc.append("\n");

					// Install instructions use the commit and post-commit hook names, and give
					// sample Subversion arguments in two forms: a Windows svn.exe path and a
					// /usr/bin/svn path.
					desc.append(getInstallInstructions(scm, "commit", "post-commit",
								"--svn-repo-url svn://url/to/repo --svn-exe \"C:\\Program Files\\Subversion\\bin\\svn.exe\"",
								"--svn-repo-url svn://url/to/repo --svn-exe /usr/bin/svn", false));

					return desc.toString();
				}

				// Perforce triggers fire on commit for files under //depot/..., Subversion uses
				// its post-commit hook, and any other system is rejected with
				// IllegalArgumentException.
				public String getScmTriggerType(IScmSystem scmSystem) {
					if (PerforceSystem.INSTANCE.equals(scmSystem)) {
						return "commit //depot/...";
					} else if (SubversionSystem.INSTANCE.equals(scmSystem)) {
						return "post-commit";
					} else {
						throw new IllegalArgumentException("Unsupported SCM system: " + scmSystem.getName());
					}
				}
			};

	/**
	 * Must be set before execute runs, because execute dereferences it without a null check.
	 */
	private IChangelistRef changelist;

    @Command.Argument
    @ValidateBean.Description("SCM-specific ID of an atomic set of changes")
    public void setChangelist(IChangelistRef changelist) {
		this.changelist = changelist;
	}
    
    public IChangelistRef getChangelist() {
		return changelist;
	}

	protected void execute(IProgressMonitor monitor) throws CollabClientException {
    	log.debug("Trigger running upload changelist");
    	// Fails unless the configured SCM is one of the changelist-capable systems. Each step here
    	// is given a NullProgressMonitor, so the monitor passed to execute never receives
    	// progress.
    	IScmClientConfiguration clientConfig = requireScm(null, new NullProgressMonitor(), ScmUtils.CHANGELIST_SCMS);
		IScmChangelist scmChange = changelist.getChangelist(clientConfig, new NullProgressMonitor());
		IScmSystem scmSystem = clientConfig.getScmSystem();

    	// For Perforce, send stderr output to stdout
		if (PerforceSystem.INSTANCE.equals(scmSystem)) {
    		// This replaces standard error for the whole JVM for the rest of the process, not only
    		// for this upload.
    		System.setErr(System.out);
    	}
		
		// The server-side Scm record is chosen from the changelist itself, so the upload goes to
		// the repository that produced it.
		Scm scm = getEngine().scmByAtomicChange(scmChange);
		try {
			scm.uploadChangelist(scmChange, new NullProgressMonitor());
		} catch (IOException e) {
			throw new CollabClientException("Error uploading changelist " + scmSystem.formatChangelist(scmChange.getId()) + " to " + Product.current.getProductName() + " server", e);
		} catch (ScmEmptyChangelistException e) {
			log.warn("Skipping changelist " + scmSystem.formatChangelist(scmChange.getId()) + " because: " + e.getMessage());
		}
	}
}
