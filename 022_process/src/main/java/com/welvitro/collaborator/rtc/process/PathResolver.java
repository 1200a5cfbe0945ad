/*
 * Computes a slash-separated repository path for a versionable item as seen from a given workspace
 * and component. resolve first fetches the item state, then asks the SCM service for the ancestor
 * chain of the item's parent, and joins the ancestor names with the item's own name. Both service
 * calls are first tried through reflection and fall back to a direct call when the lookup or call
 * fails or yields null. With no workspace, a placeholder path built from the item id is returned
 * instead.
 */
package com.welvitro.collaborator.rtc.process;

import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.logging.Log;

public class PathResolver {
    private static Log LOG = LogFactory.getLog("com.welvitro.collaborator.rtc.process");

    /**
     * May be null, in which case resolve skips the ancestor lookup.
     */
    private final IWorkspaceHandle workspace;

    private final IComponent component;

    private final IScmService scmService;

    public PathResolver(IWorkspaceHandle workspace, IComponent component, IScmService scmService) {
        this.workspace = workspace;
        this.component = component;
        this.scmService = scmService;
    }

    public String resolve(IVersionableHandle handle) throws TeamRepositoryException {
        IVersionable item = null;
        try {
            // Any NoSuchMethodException, IllegalAccessException or InvocationTargetException,
            // including one wrapping a repository error, is swallowed here. The finally block then
            // repeats the call directly, so a repository failure surfaces from that second call.
            Method fetchState = IScmService.class.getMethod("fetchState",
                    IVersionableHandle.class, String[].class, IRepositoryProgressMonitorHandle.class);
            item = (IVersionable) fetchState.invoke(scmService, handle, null, null);
        } catch (NoSuchMethodException e) {
            // do nothing, will use default impl
        } catch (IllegalAccessException e) {
            // do nothing, will use default impl
        } catch (InvocationTargetException e) {
            // do nothing, will use default impl
        } finally {
            if (item == null) {
                // use default impl
                item = scmService.fetchState(handle, null, null);
            }
        }

        LOG.debug("calculating path for " + item);

        if (workspace == null) {
            // without a workspace, build a placeholder path from the item id and name
            String path = "/unresolved-path/" + item.getItemId().getUuidValue() + '/' + item.getName();
            LOG.debug("no workspace available, constructing artificial path: " + path);
            return path;
        }

        StringBuilder path = new StringBuilder();
        // The configuration provider scopes the ancestor lookup to this workspace and component.
        ServiceConfigurationProvider scp = ServiceConfigurationProvider.FACTORY.create(workspace, component);

        // Only one handle is passed, so only the first ancestor report is read below.
        IVersionableHandle[] handles = new IVersionableHandle[] { item.getParent() };
        IAncestorReport[] ancestorReports = null;
        try {
            Method configurationLocateAncestors = IScmService.class.getMethod("configurationLocateAncestors",
                    ServiceConfigurationProvider.class, IVersionableHandle[].class, ISynchronizationTimes[].class, IRepositoryProgressMonitorHandle.class);
            // Same pattern as the fetchState call: on a reflection failure or a null result, the
            // finally block calls the method directly.
            ancestorReports = (IAncestorReport[]) configurationLocateAncestors.invoke(scmService, scp, handles, null, null);
        } catch (NoSuchMethodException e) {
            // do nothing, will use default impl
        } catch (IllegalAccessException e) {
            // do nothing, will use default impl
        } catch (InvocationTargetException e) {
            // do nothing, will use default impl
        } finally {
            if (ancestorReports == null) {
                // use default impl
                ancestorReports = scmService.configurationLocateAncestors(scp, handles, null, null);
            }
        }
        List<INameItemPair> nameItemPairs = ancestorReports[0].getNameItemPairs();

        for (INameItemPair nameItemPair : nameItemPairs) {
            String versionableName = nameItemPair.getName();
            // Pairs without a name are skipped. For example, pairs named null, src and main with
            // an item named Foo.java give /src/main/Foo.java.
            if (versionableName != null) {
                path.append('/').append(versionableName);
            }
        }
        path.append('/').append(item.getName());

        final String resolved = path.toString();
        LOG.debug("calculated path: " + resolved);
        return resolved;
    }
}
