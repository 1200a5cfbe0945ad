/*
 * Runs a stored work item query through the repository's query client and wraps each resolved
 * result as an RtcWorkItem that shares this client configuration. The name comes from the held
 * descriptor, while running the query logs in first when no connection exists yet. Any failure is
 * converted by RtcCore.
 */
package com.welvitro.scm.impl.rtc;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.welvitro.cmdline.ScmCommunicationException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Wraps a stored RTC work item query; running it gives the work items it finds.
 */
public class RtcQuery extends AbstractRtcItem
{
    public RtcQuery(IQueryDescriptor query, RtcClientConfiguration clientConfiguration)
    {
        super(query, clientConfiguration);
    }

    protected IQueryDescriptor getQuery()
    {
        return (IQueryDescriptor)getItem();
    }

    public String getName()
    {
        return getQuery().getName();
    }

    public List<RtcWorkItem> getWorkItems(IProgressMonitor monitor) throws ScmCommunicationException
    {
        try
        {
            RtcCore.putStatusMessage(monitor, String.format("Running the '%s' query...", getName()));
            ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
            IQueryClient queryClient = (IQueryClient)teamRepository.getClientLibrary(IQueryClient.class);
            // Resolved results carry full work items loaded with the full profile, so no second
            // fetch per item is needed.
            IQueryResult<IResolvedResult<IWorkItem>> results = queryClient.getResolvedQueryResults(getQuery(), IWorkItem.FULL_PROFILE);
            List<RtcWorkItem> workItems = new ArrayList<RtcWorkItem>();
            // The results are paged through with the monitor and all of them are collected into
            // memory, with no upper limit.
            while (results.hasNext(monitor))
                workItems.add(new RtcWorkItem(results.next(monitor).getItem(), getClientConfiguration()));
            return workItems;
        }
        catch (Exception ex)
        {
            throw RtcCore.processException(ex);
        }
    }
}
