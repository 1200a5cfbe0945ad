/*
 * Supplies the Azure-specific steps of the generic work-item service: it creates processors, fills
 * repository and project ids into a pull-request config, lists the work items linked to a pull
 * request, and keeps the relations of a work item that point to pull requests in repositories
 * known to the system. Every call to the remote side goes through AzureAPI, built from the config
 * that is passed in.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.workitem;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.azure.api.AzureAPI;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureWorkItemShort;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.AzureGitConfig;
import com.welvitro.ccollab.datamodel.remotesystem.dao.AzureDatabaseWrapper;
import com.welvitro.ccollab.datamodel.remotesystem.dao.DatabaseWrapper;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.PrWorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItemRelation;
import com.welvitro.ccollab.datamodel.remotesystem.service.WorkItemService;
import com.welvitro.ccollab.datamodel.remotesystem.services.workitems.WorkItemPrConfig;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AzureWorkItemService extends WorkItemService {

    public AzureWorkItemService(DatabaseWrapper dao) {
        this.dbWrapper = dao;
        // Both constructors tag the service with the AZURE_GIT token, the same token the processor
        // uses.
        this.token = RemoteSystemToken.AZURE_GIT;
    }

    public AzureWorkItemService(Engine engine) {
        this.dbWrapper = new AzureDatabaseWrapper(engine);
        this.token = RemoteSystemToken.AZURE_GIT;
    }

    @Override
    public WorkItemProcessor createWorkItemProcessor(RemoteSystemConfig config, DatabaseWrapper dao) {
        return new AzureWorkItemProcessor(config, dao);
    }

    @Override
    public WorkItemPrConfig setRepoAndProject(WorkItemPrConfig config) throws IOException {
        // The config must also be an AzureGitConfig, or the cast throws ClassCastException; the
        // same object is changed in place and returned.
        AzureAPI api = AzureAPI.build((AzureGitConfig) config);
        AzureGitRepository repo = api.getRepository();
        config.setRepoUuid(repo.getUuid());
        config.setProjectUuid(repo.getProjectId());
        return config;
    }

    @Override
    protected List<String> workItemIdsForPullRequest(RemoteSystemConfig config, int pullRequestId) throws IOException {
        // Reduces the short work-item records to their id strings, keeping the order the API
        // returned.
        List<AzureWorkItemShort> workItemIds = AzureAPI.build(config).listWorkItemsForPullRequest(pullRequestId);
        return workItemIds.stream()
                .map(AzureWorkItemShort::getId)
                .collect(Collectors.toList());

    }

    @Override
    protected List<WorkItemRelation> filterConfiguredPullRequests(PrWorkItem workItem, Set<String> repoUuidsInCollab) {
        AzureWorkItem azureWorkItem = (AzureWorkItem) workItem;
        // Null relations are dropped first, so the later checks never see null; kept relations are
        // pull-request relations whose repository id is in repoUuidsInCollab, in their original
        // order.
        return azureWorkItem.getRelations().stream()
                .filter(rel -> rel != null && rel.pullRequestRelation())
                .filter(rel -> repoUuidsInCollab.contains(rel.getRepositoryId()))
                .map(rel -> (WorkItemRelation) rel)
                .collect(Collectors.toList());

    }

}
