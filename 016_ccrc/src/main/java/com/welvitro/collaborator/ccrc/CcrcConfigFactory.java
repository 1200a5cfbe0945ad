/*
 * Builds a ClearCase client configuration for the Eclipse project behind a team repository
 * provider. getClientConfiguration takes the project's location on disk and scans the CCRC views
 * from the provider factory for a web view whose file area root encloses that location. If it
 * finds one, it copies that view's server URL and login into new options and hands them to
 * ClearCaseSystem together with the project directory. Without a project location or a matching
 * view, it asks ScmUtils.requireScm for a configuration with empty options instead, and either
 * result is wrapped for use with workspace resources.
 */
package com.welvitro.collaborator.ccrc;

import com.ibm.rational.clearcase.ui.util.CcProviderFactory;
import com.ibm.rational.wvcm.stp.StpProvider;
import com.ibm.rational.wvcm.stp.cc.CcProvider;
import com.ibm.rational.wvcm.stp.cc.CcView;
import com.ibm.rational.wvcm.stp.cc.CcViewTag;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.beans.NullAskUser;
import com.welvitro.beans.ScmOptions;
import com.welvitro.collaborator.team.IResourceScmClientConfiguration;
import com.welvitro.collaborator.team.ResourceScmClientConfigurationWrapper;
import com.welvitro.collaborator.team.scm.IResourceScmClientConfigurationFactory;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;

import java.io.File;
import java.util.List;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.ProviderFactory;
import javax.wvcm.WvcmException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.core.RepositoryProvider;

/**
 * Factory for ClearCase client configurations.
 */
public class CcrcConfigFactory implements IResourceScmClientConfigurationFactory {
    public IResourceScmClientConfiguration getClientConfiguration(
            RepositoryProvider resourcesProvider,
            IProgressMonitor progressMonitor) throws ScmConfigurationException {
        // checkout and originalPath stay null when there is no project or it has no location,
        // which skips the view scan and forces the fallback branch.
        File checkout = null;
        IProject project = resourcesProvider.getProject();
        IPath originalPath = null;
        if(project != null) {
            originalPath = project.getLocation();
            if(originalPath != null) {
                checkout = originalPath.toFile();
            }
        }
        CcProviderFactory ccProviderFactory = CcProviderFactory.getProviderFactory();
        List<CcView> views = ccProviderFactory.getViews();
        // Looks for the web view whose file area root contains the project location.
        CcView view = null;
        if(originalPath != null) {
            for(CcView ccView : views) {
                // Reads the view type and the file area root of the view
                PropertyRequestItem.PropertyRequest pr = new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] { CcView.VIEW_TYPE, CcView.FILE_AREA_ROOT_DIRECTORY });
                CcView newView = null;
                // A view whose properties cannot be read is skipped after its stack trace is
                // printed, so one failing view does not stop the scan, and the first match in list
                // order wins.
                try {
                    newView = (CcView) ccView.doReadProperties(pr);
                    // isPrefixOf compares whole path segments, so a root of /views/a encloses
                    // /views/a/proj but not /views/ab/proj.
                    if(newView.getViewType().equals(CcViewTag.ViewType.WEB) && Path.fromOSString(newView.getFileAreaRootDirectory().getPath()).isPrefixOf(originalPath)) {
                        view = newView;
                        break;
                    }
                } catch(WvcmException e) {
                    e.printStackTrace();
                }
            }
        }
        // Declared final, so the compiler checks that each branch assigns it exactly once.
        final IScmClientConfiguration scmConfig;
        if(checkout != null && view != null) {
            CcProvider ccProvider = view.ccProvider();
            // A null authentication for the view's server means it has no login, and that case
            // throws rather than dropping to the default configuration.
            ProviderFactory.Callback.Authentication credentials = ccProvider.getAuthentication(StpProvider.Domain.CLEAR_CASE, ccProvider.getServerUrl());
            if(credentials == null) {
                throw new ScmConfigurationException("Please make sure the ClearCase View is connected.");
            }
            // Passes the CCRC server and its credentials to the options
            ISettableScmOptions options = new ScmOptions();
            options.setCcrcServerUrl(ccProvider.getServerUrl());
            options.setCcrcUser(credentials.loginName());
            options.setCcrcPasswd(credentials.password());
            scmConfig = ClearCaseSystem.INSTANCE.getClientConfiguration(checkout, (IScmOptions) options, NullAskUser.INSTANCE,
                    progressMonitor);
            // A null result is turned into an exception naming the checkout directory, so the
            // wrapper below never gets null from this branch.
            if(scmConfig == null) {
                throw new ScmConfigurationException("Could not get ClearCase configuration for " + checkout);
            }
        } else {
            // Falls back to the default ClearCase configuration
            scmConfig = ScmUtils.requireScm(ClearCaseSystem.INSTANCE, new ScmOptions(),
                    NullAskUser.INSTANCE, progressMonitor);
        }
        return new ResourceScmClientConfigurationWrapper(
                scmConfig);
    }
}
