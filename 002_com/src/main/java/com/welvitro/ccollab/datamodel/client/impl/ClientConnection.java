/*
 * Wraps a raw XML-RPC connection together with the server's build number and turns the maps it
 * returns into data-model objects. Each fetch calls the raw connection, then passes the result
 * through unMarshal, which converts every map with an XmlRpcConverter tied to the server build and
 * runs the InitAfterDeserialize hook when the model has one. The public review file and summary
 * getters load full state with a null update token, and when debug logging is on they attach trace
 * listeners. The update methods send the token held by the current state to fetch a delta on the
 * calling thread, then merge it on the given executor. Groups are unmarshalled first and linked
 * into a hierarchy afterwards.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ConversationProviderAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewFileAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.listener.adapter.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.listener.trace.TraceConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.trace.TraceConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.trace.TraceReviewFileListener;
import com.welvitro.ccollab.datamodel.client.listener.trace.TraceReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.listener.trace.TraceReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.listener.trace.TraceReviewSummaryListener;
import com.welvitro.ccollab.datamodel.convert.impl.XmlRpcConverter;
import com.welvitro.ccollab.datamodel.xmlrpc.IXmlRpcCollabII;
import com.welvitro.ccollab.datamodel.xmlrpc.ReviewDoesNotExistException;
import com.welvitro.ccollab.datamodel.xmlrpc.ReviewFileDoesNotExistException;
import com.welvitro.collections.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientConnection
{
	/**
	 * Used for the debug trace of listener setup and for logging conversion failures in unMarshal.
	 */
	private static final Log LOG = LogFactory.getLog( ClientConnection.class );

    /**
     * Every server request goes through this endpoint; it returns maps or lists of maps, never
     * model objects.
     */
    private final IXmlRpcCollabII rawConnection;

    /**
     * Given to the converter both when it is built and on each deconvert call, so conversion can
     * depend on the server's build.
     */
    private final int serverBuild;

    /**
     * Element A is the connection and element B is the build; B is unboxed to int, so a null B or
     * a null pair throws NullPointerException here.
     */
    public ClientConnection( Pair<IXmlRpcCollabII, Integer> rawConnectionPair )
    {
        this( rawConnectionPair.getA(), rawConnectionPair.getB() );
    }
    
    public ClientConnection( IXmlRpcCollabII rawConnection, int serverBuild )
    {
        this.rawConnection = rawConnection;
        this.serverBuild = serverBuild;
    }

    /**
     * Exposes the same endpoint this class uses, so callers can make requests that skip
     * unmarshalling and the update-token flow.
     */
    public IXmlRpcCollabII getRawConnection()
    {
        return rawConnection;
    }

    /**
     * Loads the full file state with a null update token and active set to true. Under debug
     * logging, each trace listener is both registered on the file and passed to the matching
     * adapter's init.
     */
    public DMReviewFile getReviewFile( int reviewId, int versionId )
        throws ReviewAccessException, CollabClientServerConnectivityException,
        ReviewDoesNotExistException, ReviewFileDoesNotExistException, NoLicenseAvailableException
    {
        DMReviewFile reviewFile = getReviewFile( reviewId, versionId, null, true );

        if( LOG.isDebugEnabled() )
        {
            TraceReviewFileListener reviewFileListener = new TraceReviewFileListener();
            reviewFile.addReviewFileListener(reviewFileListener);
            ReviewFileAdapter.init(reviewFile, reviewFileListener);

            IConversationProviderListener convoProviderListener = new TraceConversationProviderListener();
            reviewFile.addConversationProviderListener( convoProviderListener );
            ConversationProviderAdapter.init( reviewFile, convoProviderListener );

            LOG.debug( reviewFile + " event trace listeners initialized" );
        }

        return reviewFile;
    }

    /**
     * Public getReviewFile passes a null token here; updateReviewFile passes the token held by the
     * current state.
     */
    private DMReviewFile getReviewFile( int reviewId, int versionId, String updateToken, boolean active )
        throws ReviewAccessException, CollabClientServerConnectivityException,
        ReviewDoesNotExistException, ReviewFileDoesNotExistException, NoLicenseAvailableException
    {
        return unMarshal( DMReviewFile.class, rawConnection.getReviewFile( reviewId, versionId, updateToken, active ) );
    }

    /**
     * The delta is fetched on the calling thread, so every declared exception reaches the caller
     * and no merge is queued on failure; only the merge runs on updateExecutor. The version id
     * comes from the first element of getVersions(), so an empty list throws
     * IndexOutOfBoundsException before any request is made.
     */
    public void updateReviewFile( final DMReviewFile currentState, Executor updateExecutor, boolean active )
        throws ReviewAccessException, CollabClientServerConnectivityException,
        ReviewDoesNotExistException,
        ReviewFileDoesNotExistException, NoLicenseAvailableException
    {
        int reviewId = currentState.getReviewId();
        int versionId = currentState.getVersions().get( 0 ).getId();
        String updateToken = currentState.getUpdateToken();

        final DMReviewFile delta = getReviewFile( reviewId, versionId, updateToken, active );

        updateExecutor.execute( new Runnable()
        {
            public void run()
            {
                // updateFrom builds the list of updates from the delta; they run in list order, on
                // whichever thread the executor uses.
                List<IUpdate> updates = currentState.updateFrom( delta );
                for( IUpdate update : updates )
                {
                    update.run();
                }
            }
        } );
    }

    /**
     * Loads the full summary with no consolidation methods, a null token and active set to true.
     * Under debug logging, trace listeners are attached to the summary itself, its conversation
     * provider, its general info, its overall conversation and its moving-on part, each registered
     * and then handed to the matching adapter's init.
     */
    public DMReviewSummary getReviewSummary( int reviewId )
        throws ReviewAccessException, CollabClientServerConnectivityException,
        ReviewDoesNotExistException, NoLicenseAvailableException
    {
        DMReviewSummary reviewSummary = getReviewSummary( reviewId, Collections.<String, ScmConsolidationMethod>emptyMap(), null, true );

        if ( LOG.isDebugEnabled() )
        {
            TraceReviewSummaryListener reviewSummaryListener = new TraceReviewSummaryListener();
            reviewSummary.addReviewSummaryListener( reviewSummaryListener );
            ReviewSummaryAdapter.init( reviewSummary, reviewSummaryListener );

            IConversationProviderListener convoProviderListener = new TraceConversationProviderListener();
            reviewSummary.addConversationProviderListener( convoProviderListener );
            ConversationProviderAdapter.init( reviewSummary, convoProviderListener );

            IReviewGeneralInfoListener generalInfoListener = new TraceReviewGeneralInfoListener();
            reviewSummary.getGeneralInfo().addReviewGeneralInfoListener( generalInfoListener );
            ReviewGeneralInfoAdapter.init( reviewSummary.getGeneralInfo(), generalInfoListener );

            IConversationListener convoListener = new TraceConversationListener();
            reviewSummary.getOverallConversation().addConversationListener( convoListener );
            ConversationAdapter.init( reviewSummary.getOverallConversation(), convoListener );

            IReviewMovingOnListener movingOnListener = new TraceReviewMovingOnListener();
            reviewSummary.getMovingOn().addMovingOnListener( movingOnListener );
            ReviewMovingOnAdapter.init( reviewSummary.getMovingOn(), movingOnListener );

            LOG.debug( reviewSummary + " event trace listeners initialized" );
        }
        return reviewSummary;
    }

    private DMReviewSummary getReviewSummary( int reviewId, Map<String, ScmConsolidationMethod> consolidationMethods, String updateToken, boolean active )
        throws ReviewAccessException, CollabClientServerConnectivityException,
        ReviewDoesNotExistException, NoLicenseAvailableException
    {
        return unMarshal(
            DMReviewSummary.class,
            rawConnection.getReviewSummary( reviewId, consolidationMethods, updateToken, active )
        );
    }

    /**
     * Same flow as updateReviewFile: the delta is fetched synchronously using the state's update
     * token, then merged on the executor. consolidationMethods is passed to the server unchanged.
     */
    public void updateReviewSummary( final DMReviewSummary currentState, Map<String, ScmConsolidationMethod> consolidationMethods, Executor updateExecutor, boolean active )
        throws ReviewAccessException,
        CollabClientServerConnectivityException,
        ReviewDoesNotExistException, NoLicenseAvailableException
    {
        final int reviewId = currentState.getReviewId();
        String updateToken = currentState.getUpdateToken();

        final DMReviewSummary delta = getReviewSummary( reviewId, consolidationMethods, updateToken, active );

        updateExecutor.execute( new Runnable()
        {
            public void run()
            {
                List<IUpdate> updates = currentState.updateFrom( delta );
                for( IUpdate update : updates )
                {
                    update.run();
                }
            }
        } );
    }

    /**
     * Each map in the server's list becomes one model object, in the same order.
     */
    public List<DMActionItem> getActionItems()
        throws CollabClientServerConnectivityException
    {
        return unMarshal( DMActionItem.class, rawConnection.getActionItems() );
    }

    public List<DMClientActionItem> getClientActionItems()
        throws CollabClientServerConnectivityException
    {
        return unMarshal( DMClientActionItem.class, rawConnection.getClientActionItems() );
    }

    /**
     * A single map is converted, so the result is one DMClientSystemGlobals object.
     */
    public IClientSystemGlobals getClientSystemGlobals()
        throws CollabClientServerConnectivityException
    {
        return unMarshal( DMClientSystemGlobals.class, rawConnection.getClientSystemGlobals() );
    }

    /**
     * Works in two passes. All nodes are unmarshalled first, so the GUID index is complete before
     * any node resolves its children; linking during the first pass would miss children that
     * arrive later in the list. The returned set holds every node, not only top-level ones.
     */
    public Set<DMGroupNode> getGroups()
        throws CollabClientServerConnectivityException
    {
        List<Map<String, ?>> marshalledGroupNodes = rawConnection.getGroups();

        Set<DMGroupNode> groupNodes = Sets.newHashSetWithExpectedSize( marshalledGroupNodes.size() );

        for( Map<String, ?> marshalledGroupNode : marshalledGroupNodes )
        {
            groupNodes.add( unMarshal( DMGroupNode.class, marshalledGroupNode ) );
        }

        // Maps.uniqueIndex throws IllegalArgumentException if two nodes share a GUID, and
        // NullPointerException if a GUID is null.
        Map<String, DMGroupNode> allGroupsByGuid = Maps.uniqueIndex( groupNodes, new Function<DMGroupNode, String>()
        {
            public String apply( DMGroupNode from )
            {
                return from.getGuid();
            }
        } );

        for( DMGroupNode groupNode : groupNodes )
        {
            groupNode.initChildGroups( allGroupsByGuid );
        }

        return groupNodes;
    }

    public List<DMReviewTemplate> getReviewTemplates()
        throws CollabClientServerConnectivityException
    {
        return unMarshal( DMReviewTemplate.class, rawConnection.getReviewTemplates() );
    }
    
    /**
     * A null template filter is sent as id 0 and a null group filter as a null GUID. For example,
     * a template with id 12 and no group sends (12, null).
     */
    public DMRecentParticipants getRecentParticipants( IReviewTemplate templateFilter, IGroup groupFilter )
        throws CollabClientServerConnectivityException
    {
        int templateFilterId = templateFilter == null ? 0 : templateFilter.getId();
        String groupFilterGuid = groupFilter == null ? null : groupFilter.getGuid();
        
        return unMarshal( DMRecentParticipants.class, rawConnection.getRecentParticipants( templateFilterId, groupFilterGuid ) );
    }

    /**
     * A null group filter is sent as a null GUID.
     */
    public List<DMUser> getPossibleParticipants( IGroup groupFilter )
        throws CollabClientServerConnectivityException
    {
        String groupGuid = groupFilter == null ? null : groupFilter.getGuid();
        
        return unMarshal( DMUser.class, rawConnection.getPossibleParticipants( groupGuid ) );
    }
    
    /**
     * Returns one model per map, in input order; an empty input gives an empty list.
     */
    private <T> List<T> unMarshal( Class<T> clazz, List<Map<String, ?>> datas )
    {
        List<T> model = new ArrayList<T>( datas.size() );
        for( Map<String, ?> data : datas )
        {
            model.add( unMarshal( clazz, data ) );
        }
        return model;
    }

    /**
     * A new converter is built for every map. Any RuntimeException is logged and rethrown
     * unchanged, so callers see the original exception. The InitAfterDeserialize hook runs outside
     * the try, so failures inside it are not logged here.
     */
    private <T> T unMarshal( Class<T> clazz, Map<String, ?> data )
    {
    	T model;
    	try
    	{
	        XmlRpcConverter converter = new XmlRpcConverter(serverBuild);
	        model = converter.deconvert( clazz, data, serverBuild );
    	}
    	catch( RuntimeException cause )
    	{
    		String msg = "XMLRPC error";
    		LOG.error( msg, cause );
    		throw cause;
    	}
        
        if( model instanceof InitAfterDeserialize )
        {
            ( ( InitAfterDeserialize )model ).initAfterDeserialize();
        }
        return model;
    }
}
