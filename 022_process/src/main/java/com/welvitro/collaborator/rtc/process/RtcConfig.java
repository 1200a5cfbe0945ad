/*
 * Gives server-side process code an RTC client configuration built on injected repository
 * services. It reports the repository URL and an optional component, both for display and as
 * connection parameters, and it fetches file items, file contents and contributors. Content
 * retrieval runs from fetchContent through fetchFileItem and fetchVersionable, which use the SCM
 * service, to loadContent, which streams from the versioned content service into an in-memory
 * buffer. Repository failures from these fetches reach callers as ScmCommunicationException. The
 * component is the one piece of mutable state: it is set after construction through setComponent
 * and read by the display and connection methods.
 */
package com.welvitro.collaborator.rtc.process;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.rtc.IRtcClientConfiguration;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.rtc.RtcSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;

public class RtcConfig implements IRtcClientConfiguration
{

	/**
	 * Read only by fetchVersionable, both for the reflective fetchState lookup and for the direct
	 * fallback call.
	 */
	IScmService scmService;
	/**
	 * Used by loadContent to stream a file item's bytes.
	 */
	IServerSideVersionedContentService ssvcs;
	
	String publicRepoURL;
	/**
	 * Resolves contributor handles in fetchContributor.
	 */
	ICollaboratorService cocoService;
	/**
	 * Stays null until setComponent is called; while null, the display text and the connection
	 * parameters carry only the repository URL.
	 */
	IComponent component;
	
	public RtcConfig(final ICollaboratorService cocoService, final IScmService scmService,
			IServerSideVersionedContentService ssvcs, final String publicRepoURL)
	{
		this.cocoService = cocoService;
		this.scmService = scmService;
		this.ssvcs = ssvcs;
		this.publicRepoURL = publicRepoURL;
		
	}
	
	/**
	 * Replaces any earlier component, so later calls to getDisplayableConfiguration and
	 * getServerConfiguration describe the new one.
	 */
	public void setComponent(IComponent component)
	{
		this.component = component;
	}
	
	/**
	 * @param String id
	 * @param IProgressMonitor monitor
	 * @return IScmChangelist
	 * @throws ScmCommunicationException
	 */
	@Override
	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	/**
	 * @return String
	 */
	@Override
	public String getDisplayableConfiguration()
	{
		// With URL u and a component named c, the result is "Team Repository: u - Component: c";
		// with no component it ends after u.
		String config = "Team Repository: " + publicRepoURL;
		if (component != null)
		{
			config += " - Component: " + component.getName();
		}
		return config;
	}

	/**
	 * @param IProgressMonitor monitor
	 * @return IScmChangelist[]
	 * @throws ScmCommunicationException
	 */
	@Override
	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	/**
	 * @param File path
	 * @param IProgressMonitor monitor
	 * @return IScmLocalCheckout
	 * @throws ScmCommunicationException
	 */
	@Override
	public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	/**
	 * @param File directory
	 * @param IProgressMonitor  monitorWrapper
	 * @return List
	 * @throws ScmCommunicationException
	 */
	@Override
	public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor  monitorWrapper) throws ScmCommunicationException
	{
		return null;
	}

	/**
	 * @return IScmSystem
	 */
	@Override
	public IScmSystem getScmSystem()
	{
		// Returns the shared RtcSystem singleton on every call, not a per-configuration object.
		return RtcSystem.INSTANCE;
	}

	/**
	 * @param IScmLocalCheckout scmCheckout
	 * @param IScmVersion scmVersion
	 * @param IScmChangelist scmChangelist
	 * @return IScmConnectionParameters
	 * @throws ScmConfigurationException
	 * @throws ScmCommunicationException
	 */
	@Override
	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout scmCheckout, 
									 IScmVersion scmVersion, IScmChangelist scmChangelist) 
			throws ScmConfigurationException, ScmCommunicationException
	{
		IScmConnectionParameters result;
		// With a component set, the parameters also carry its name and the UUID string of its item
		// id; the checkout, version and changelist arguments are not consulted.
		if (component != null)
		{
			result = new ScmConnectionParameters(publicRepoURL, component.getName(), component.getItemId().getUuidValue());
			
		}
		else
		{
			result = new ScmConnectionParameters(publicRepoURL);
		}
		return result;
	}

	/**
	 * @return String
	 */
	@Override
	public String getUserName() 
	{
		return null;
	}

	/**
	 * @param Tuple<String> spec
	 * @param IProgressMonitor Monitor
	 * @return IScmVersion
	 * @throws ScmCommunicationException
	 */
	@Override
	public IScmVersion getVersion(Tuple<String> spec, IProgressMonitor monitor)
			throws ScmCommunicationException 
	{
		return null;
	}

	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
		Log log = LogFactory.getLog("com.welvitro.collaborator.rtc.process");
		// Exits before building any message strings unless debug logging is enabled for this
		// package's logger.
		if (!log.isDebugEnabled()) { return; }
		log.debug("public repo: " + this.publicRepoURL);
		log.debug("IScmService: " + this.scmService);
		log.debug("Content Service: " + this.ssvcs);
	}
	
	/**
	 * Narrows the versionable to a file item and turns a repository failure into the SCM-level
	 * exception that callers of this configuration expect.
	 */
	public IFileItem fetchFileItem(IVersionableHandle handle, IProgressMonitor monitor) throws ScmCommunicationException {
        try {
	        return (IFileItem)fetchVersionable(handle, monitor);
			} catch (TeamRepositoryException e) {
				throw new ScmCommunicationException(e);
			}
    }
    
    public byte[] fetchContent(IVersionableHandle state, IProgressMonitor monitor) throws ScmCommunicationException {
        // This check runs before any repository access, so a folder or other non-file handle fails
        // fast with an unchecked exception rather than a wrapped repository error.
        if (!(state instanceof IFileItemHandle)) throw new IllegalArgumentException("content only makes sense for file items");
        try {
	        // The whole file content is held in memory and then copied out as a byte array, so
	        // memory use grows with file size.
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        IFileItem fileItem = fetchFileItem(state, monitor);
	        loadContent(fileItem, baos);
	        return baos.toByteArray();
        } catch (TeamRepositoryException e) {
        	throw new ScmCommunicationException(e);
        }
    }

	public IContributor fetchContributor(IContributorHandle handle, IProgressMonitor monitor) throws ScmCommunicationException {
        try {
	        // Fetches the full contributor item through the collaborator service; the monitor is
	        // not passed on.
	        return cocoService.fetch(IContributor.class, handle);
        } catch (TeamRepositoryException e) {
        	throw new ScmCommunicationException(e);
        }
    }

	private IVersionable fetchVersionable(IVersionableHandle handle, IProgressMonitor monitor) throws TeamRepositoryException {
        // Try the fetchState overload that takes a progress monitor handle via reflection, since it is not
        // available in every IScmService version; fall back to the older overload when it yields nothing.
        IFileItem result = null;
        try 
        {
        	// Looks up the three-argument overload that takes a handle, a property array and a
        	// repository progress monitor handle.
        	Method fetchState = IScmService.class.getMethod("fetchState", new Class[] {IVersionableHandle.class, String[].class, IRepositoryProgressMonitorHandle.class});
        	// Requests the complete property set with no monitor handle; if the call throws, the
        	// catches below leave result null so the finally block runs the older overload.
        	result = (IFileItem)fetchState.invoke(this.scmService, handle, IScmService.COMPLETE, null);
	    } catch (NoSuchMethodException e) { 
	    } catch (IllegalAccessException e) { 
	    } catch (InvocationTargetException e) { 
	    } finally {
	        // Failsafe approach: if the reflective call fails, run the original API call
	        if (result == null) {
	            // Also runs when the reflective call succeeded but returned null, so a null from
	            // the newer overload costs a second fetch.
	            result = (IFileItem)scmService.fetchState(handle, IScmService.COMPLETE, null);
	        }
	    }
        return result;
    }

	private void loadContent(IFileItem fileItem, OutputStream target) throws TeamRepositoryException {
		// The content is located by the hash stored on the file item's content, so the item must
		// be fully fetched before this call.
		ssvcs.fetchContent(fileItem, fileItem.getContent().getHash(), target);
	}

    /**
     * Returns a list of the change history for a versionable (file or folder)
     * @param version
     * @param limit	
     * @return List
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")
	public List getHistoryForVersionable(IVersionableHandle version, int limit) throws Exception {
        throw new UnsupportedOperationException("Mehod getHistoryForVersionable(IVersionableHandle version, int limit) is not implemented in class "+this.getClass().getName());
    }

    /**
     * @param IChangeSetHandle changeSetHandle
     * @return IChangeSet
     * @throws TeamRepositoryException
     */
    public IChangeSet fetchChangeSet(final IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
        throw new UnsupportedOperationException("Mehod fetchChangeSet(IChangeSetHandle changeSetHandle) is not implemented in class "+this.getClass().getName());
    }
    
}
