/*
 * Wraps an XML-RPC connection object and the server's build number, and turns its raw replies into
 * client data-model objects. Each reply is a string-keyed map or a list of them, and
 * XmlRpcConverter deconverts it with the build number passed in. Review files and review summaries
 * are first fetched whole with a null update token. They are later refreshed by fetching a delta
 * with the object's current token and merging it on an executor the caller supplies. When debug
 * logging is on, freshly fetched objects get trace listeners attached. Group nodes are
 * unmarshalled one by one, then linked to their children through an index keyed by GUID.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.datamodel.client.ConversationAdapter;
import com.welvitro.ccollab.datamodel.client.ConversationProviderAdapter;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.IConversationListener;
import com.welvitro.ccollab.datamodel.client.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.ReviewFileAdapter;
import com.welvitro.ccollab.datamodel.client.ReviewGeneralInfoAdapter;
import com.welvitro.ccollab.datamodel.client.ReviewMovingOnAdapter;
import com.welvitro.ccollab.datamodel.client.ReviewSummaryAdapter;
import com.welvitro.ccollab.datamodel.client.trace.TraceConversationListener;
import com.welvitro.ccollab.datamodel.client.trace.TraceConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.trace.TraceReviewFileListener;
import com.welvitro.ccollab.datamodel.client.trace.TraceReviewGeneralInfoListener;
import com.welvitro.ccollab.datamodel.client.trace.TraceReviewMovingOnListener;
import com.welvitro.ccollab.datamodel.client.trace.TraceReviewSummaryListener;
import com.welvitro.ccollab.datamodel.convert.impl.XmlRpcConverter;
import com.welvitro.ccollab.datamodel.xmlrpc.IXmlRpcCollabII;
import com.welvitro.ccollab.datamodel.xmlrpc.ReviewDoesNotExistException;
import com.welvitro.ccollab.datamodel.xmlrpc.ReviewFileDoesNotExistException;
import com.welvitro.collections.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientConnection {
	/**
	 * Shared by every instance: debug level decides whether trace listeners are attached, and
	 * unmarshalling failures are logged here at error level.
	 */
	private static final Log LOG = LogFactory.getLog(ClientConnection.class); 

	private final IXmlRpcCollabII rawConnection;
	/**
	 * Passed to every deconvert call, so the conversion can take the connected server's build into
	 * account.
	 */
	private final int serverBuild;

	/**
	 * Takes the connection from the pair's first element and the build from its second. The
	 * Integer is unboxed into the int parameter, so a null second element throws
	 * NullPointerException.
	 */
	public ClientConnection(Pair<IXmlRpcCollabII, Integer> rawConnectionPair) {
		this(rawConnectionPair.getA(), rawConnectionPair.getB());
	}
	
	public ClientConnection(IXmlRpcCollabII rawConnection, int serverBuild) {
		this.rawConnection = rawConnection;
		this.serverBuild = serverBuild;
	}

	public IXmlRpcCollabII getRawConnection() {
		return rawConnection;
	}

	/**
	 * Fetches the complete review file, using a null update token and active set to true. The
	 * trace wiring below runs only when debug logging is enabled, so normal runs attach no extra
	 * listeners. Each trace listener is registered with the file first and then handed to the
	 * matching adapter's init.
	 */
	public DMReviewFile getReviewFile(int reviewId, int versionId) throws ReviewAccessException, CollabClientServerConnectivityException, ReviewDoesNotExistException, ReviewFileDoesNotExistException {
		DMReviewFile reviewFile = getReviewFile(reviewId, versionId, null, true);
		if(LOG.isDebugEnabled()) {
			TraceReviewFileListener reviewFileListener = new TraceReviewFileListener();
			reviewFile.addReviewFileListener(reviewFileListener);
			ReviewFileAdapter.init(reviewFile, reviewFileListener);
			
			IConversationProviderListener convoProviderListener = new TraceConversationProviderListener();
			reviewFile.addConversationProviderListener(convoProviderListener);
			ConversationProviderAdapter.init(reviewFile, convoProviderListener);
			
			LOG.debug(reviewFile + " event trace listeners initialized");
		}
		return reviewFile;
	}
	
	/**
	 * Shared by the full fetch (null token) and the incremental refresh (the object's current
	 * token); both arguments go unchanged to the raw connection.
	 */
	private DMReviewFile getReviewFile(int reviewId, int versionId, String updateToken, boolean active) throws ReviewAccessException, CollabClientServerConnectivityException, ReviewDoesNotExistException, ReviewFileDoesNotExistException {
		return unMarshal(DMReviewFile.class, rawConnection.getReviewFile(reviewId, versionId, updateToken, active));
	}

	/**
	 * The server round trip runs on the calling thread, so its checked exceptions reach the caller
	 * before anything is scheduled. Only the merge is handed to updateExecutor, and it runs later
	 * on that executor.
	 */
	public void updateReviewFile(final DMReviewFile currentState, Executor updateExecutor, boolean active) throws ReviewAccessException, CollabClientServerConnectivityException, ReviewDoesNotExistException, ReviewFileDoesNotExistException {
		int reviewId = currentState.getReviewId();
		// The delta is requested for the first version in the list, so currentState must hold at
		// least one version; an empty list fails here with an exception.
		int versionId = currentState.getVersions().get(0).getId();
		final String updateToken = currentState.getUpdateToken();
		final DMReviewFile delta = getReviewFile(reviewId, versionId, updateToken, active);
		updateExecutor.execute(new Runnable() {
			public void run() {
				// updateFrom returns the complete list of updates before any of them runs, and the
				// updates then run in list order on the executor's thread.
				List<IUpdate> updates = currentState.updateFrom(delta);
				for (IUpdate update : updates) {
					update.run();
				}
			}
		});
	}
	
	/**
	 * Same pattern as getReviewFile, but five trace listeners are wired: on the summary itself,
	 * its conversation provider, its general info, its overall conversation and its moving-on
	 * state.
	 */
	public DMReviewSummary getReviewSummary(int reviewId) throws ReviewAccessException, CollabClientServerConnectivityException, ReviewDoesNotExistException {
		DMReviewSummary reviewSummary = getReviewSummary(reviewId, null, true);
		if(LOG.isDebugEnabled()) {
			TraceReviewSummaryListener reviewSummaryListener = new TraceReviewSummaryListener();
			reviewSummary.addReviewSummaryListener(reviewSummaryListener);
			ReviewSummaryAdapter.init(reviewSummary, reviewSummaryListener);
			
			IConversationProviderListener convoProviderListener = new TraceConversationProviderListener();
			reviewSummary.addConversationProviderListener(convoProviderListener);
			ConversationProviderAdapter.init(reviewSummary, convoProviderListener);
			
			IReviewGeneralInfoListener generalInfoListener = new TraceReviewGeneralInfoListener();
			reviewSummary.getGeneralInfo().addReviewGeneralInfoListener(generalInfoListener);
			ReviewGeneralInfoAdapter.init(reviewSummary.getGeneralInfo(), generalInfoListener);
			
			IConversationListener convoListener = new TraceConversationListener();
			reviewSummary.getOverallConversation().addConversationListener(convoListener);
			ConversationAdapter.init(reviewSummary.getOverallConversation(), convoListener);
			
			IReviewMovingOnListener movingOnListener = new TraceReviewMovingOnListener();
			reviewSummary.getMovingOn().addMovingOnListener(movingOnListener);
			ReviewMovingOnAdapter.init(reviewSummary.getMovingOn(), movingOnListener);
			
			LOG.debug(reviewSummary + " event trace listeners initialized");
		}
		return reviewSummary;
	}

	private DMReviewSummary getReviewSummary(int reviewId, String updateToken, boolean active) throws ReviewAccessException, CollabClientServerConnectivityException, ReviewDoesNotExistException {
		return unMarshal(DMReviewSummary.class, rawConnection.getReviewSummary(reviewId, updateToken, active));
	}

	/**
	 * Same refresh scheme as updateReviewFile, except that the request is keyed by review id
	 * alone, with no version.
	 */
	public void updateReviewSummary(final DMReviewSummary currentState, Executor updateExecutor, boolean active) throws ReviewAccessException, CollabClientServerConnectivityException, ReviewDoesNotExistException {
		int reviewId = currentState.getReviewId();
		final String updateToken = currentState.getUpdateToken();
		final DMReviewSummary delta = getReviewSummary(reviewId, updateToken, active);
		updateExecutor.execute(new Runnable() {
			public void run() {
				List<IUpdate> updates = currentState.updateFrom(delta);
				for (IUpdate update : updates) {
					update.run();
				}
			}
		});
	}
	
	public List<DMActionItem> getActionItems() throws CollabClientServerConnectivityException {
		return unMarshal(DMActionItem.class, rawConnection.getActionItems());
	}
	
	public List<DMClientActionItem> getClientActionItems() throws CollabClientServerConnectivityException {
		return unMarshal(DMClientActionItem.class, rawConnection.getClientActionItems());
	}

	/**
	 * The concrete DMClientSystemGlobals is deconverted but returned through its interface type.
	 */
	public IClientSystemGlobals getClientSystemGlobals() throws CollabClientServerConnectivityException {
		return unMarshal(DMClientSystemGlobals.class, rawConnection.getClientSystemGlobals());
	}
	
	/**
	 * Builds the group graph in two passes. Every node must exist before any of them can resolve
	 * child GUIDs, so the index is built only after all nodes have been unmarshalled.
	 */
	public Set<DMGroupNode> getGroups() throws CollabClientServerConnectivityException {
		List<Map<String, ?>> marshalledGroupNodes = rawConnection.getGroups();
		Set<DMGroupNode> groupNodes = Sets.newHashSetWithExpectedSize(marshalledGroupNodes.size());
		for (Map<String, ?> marshalledGroupNode : marshalledGroupNodes) {
			groupNodes.add(unMarshal(DMGroupNode.class, marshalledGroupNode));
		}
		
		// Guava's uniqueIndex throws IllegalArgumentException if two nodes share a GUID, so the
		// server must send each GUID once.
		Map<String, DMGroupNode> allGroupsByGuid = Maps.uniqueIndex(groupNodes, new Function<DMGroupNode, String>() {
			public String apply(DMGroupNode from) {return from.getGuid();}
		});
		
		// Each node receives the complete index and resolves its own children from it.
		for (DMGroupNode groupNode : groupNodes) {
			groupNode.initChildGroups(allGroupsByGuid);
		}
		
		return groupNodes;
	}
	
	public List<DMReviewTemplate> getReviewTemplates() throws CollabClientServerConnectivityException {
		return unMarshal(DMReviewTemplate.class, rawConnection.getReviewTemplates());
	}

	/**
	 * A null filter is sent as a null name or GUID. Only the template's name and the group's GUID
	 * travel to the server.
	 */
	public DMRecentParticipants getRecentParticipants(IReviewTemplate templateFilter, IGroup groupFilter) throws CollabClientServerConnectivityException {
		String templateFilterName = templateFilter == null ? null : templateFilter.getName();
		String groupFilterGuid = groupFilter == null ? null : groupFilter.getGuid();
		return unMarshal(DMRecentParticipants.class, rawConnection.getRecentParticipants(templateFilterName, groupFilterGuid));
	}

	public List<DMUser> getPossibleParticipants(IGroup groupFilter) throws CollabClientServerConnectivityException {
		String groupGuid = groupFilter == null ? null : groupFilter.getGuid();
		return unMarshal(DMUser.class, rawConnection.getPossibleParticipants(groupGuid));
	}

	/**
	 * Keeps the server's order: one model object per map, and an empty input gives an empty list.
	 */
	private <T> List<T> unMarshal(Class<T> clazz, List<Map<String, ?>> datas) {
		List<T> model = new ArrayList<T>(datas.size());
		for (Map<String, ?> data : datas) {
			model.add(unMarshal(clazz, data));
		}
		return model;
	}

	/**
	 * Uses the shared XmlRpcConverter instance. Any RuntimeException is logged as "XMLRPC error"
	 * and rethrown unchanged, so callers still see the original exception type.
	 */
	private <T> T unMarshal(Class<T> clazz, Map<String, ?> data) {
		try {
			XmlRpcConverter converter = XmlRpcConverter.getInstance();
			T model = converter.deconvert(clazz, data, serverBuild);
			return model;
		} catch (RuntimeException cause) {
			String msg = "XMLRPC error";
			LOG.error(msg, cause);
			throw cause;
		}
	}
}
