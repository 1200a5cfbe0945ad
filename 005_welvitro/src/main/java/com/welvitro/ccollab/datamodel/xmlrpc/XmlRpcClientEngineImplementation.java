/*
 * Connects the data-model engine interface to a remote server over XML-RPC. Most methods turn
 * domain objects into integer ids and maps into Hashtables, then forward to an IXmlRpcCollab4 api.
 * Many first compare the server build number, which is cached after the first fetch, to pick a
 * remote signature or a local fallback. With the config constructor, the api is a dynamic proxy
 * whose handler runs calls one at a time, cleans string arguments for XML 1.0, reshapes array and
 * HashMap results, maps failures to DataModelException types and re-prompts for a password when
 * authorization fails. Large objects go through an inner store that supports only whole-object
 * transfers.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.google.common.base.Function;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.AuthorizationResponseInfo;
import com.welvitro.ccollab.client.CollabClientAskIOException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.datamodel.ArchiveResult;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelCommunicationException;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.DataModelNotInitializedException;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.GroupSyncException;
import com.welvitro.ccollab.datamodel.IEngineImplementationProxy;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.ILocator;
import com.welvitro.ccollab.datamodel.LocatorType;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcHttpTransportException;
import org.apache.xmlrpc.common.XmlRpcNotAuthorizedException;
import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings( { "unchecked", "SuspiciousMethodCalls" })
public class XmlRpcClientEngineImplementation implements IEngineImplementationProxy
{
	// Installs a response hook on config that reads one named header from each response passed to
	// it. A non-blank value replaces the login ticket cached on Product.current. A missing, null
	// or blank value leaves the cached ticket unchanged.
	private void setProcessHttpResponseImpl(XmlRpcClientConfig config) {
		config.setProcessHttpResponse(new Function<HttpMethodBase, Object>() {
			public Void apply(HttpMethodBase method) {
				Header loginTicketHeader = method.getResponseHeader("WWW-authenticate CodeCollabTicket");
				// The Function returns Void, so null is the only value it can return, whether or
				// not a ticket was found.
				if (null == loginTicketHeader || null == loginTicketHeader.getValue())
					return null;

				String loginTicketId = loginTicketHeader.getValue();
				if (StringUtils.isNotBlank(loginTicketId)) {
					LOG.debug("Login ticket received from server.");
					Product.current.setCachedLoginTicketId(loginTicketId);
				}
				return null;
			}
		});
	}

	/**
	 * @param namespace - The namespace qualifier to be used when calling methods via XML RPC.
	 */
	public XmlRpcClientEngineImplementation(String namespace, final XmlRpcClientConfig config)
	{
		// The hook is registered before the proxy exists, so even the first response can deliver a
		// ticket.
		setProcessHttpResponseImpl(config);

		// The password sits in a mutable holder because the anonymous handler can only capture
		// effectively final locals. A password entered during a retry replaces it, and every later
		// call through this proxy keeps using it.
		final ClosureReturn<String> password = ClosureReturn.create();
		password.set(config.getPassword());

		InvocationHandler ih = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Calls run one at a time because each attempt writes the password into the shared
				// config before executing. Concurrent calls would otherwise overwrite each other's
				// credentials.
				synchronized (executeLock) {
					boolean retry = true;
					// Counts authorization failures for this single invocation only. It starts at
					// 0 on every call.
					int authRetryAttemptNum = 0;
					while (retry) {
						try {
							Vector arguments;
							// Reflection passes null rather than an empty array for interface
							// methods that take no parameters.
							if (args == null) {
								arguments = new Vector();
							} else {
								// The arguments are copied into a Vector, so the string
								// replacements below change the copy and never the caller's array.
								arguments = new Vector(Arrays.asList(args));

								// Clean up string arguments so they are valid XML 1.0 content.
								for (ListIterator iter = arguments.listIterator(); iter.hasNext(); ) {
									Object val = iter.next();
									if (val instanceof String) {
										// Only top-level String arguments are cleaned here.
										// Strings nested inside maps are cleaned earlier by
										// getHashtable in the public methods.
										iter.set(Strings.cleanForXML10((String) val));
									}
								}
							}
							// The current password is reapplied on every attempt, so a password
							// entered after a failure takes effect on the next pass of the loop.
							config.setPassword(password.get());
							XmlRpcClient rpcClient = XmlRpcClientFactory.getXmlRpcClient(config);
							// The remote method name is the namespace, a dot and the interface
							// method name. For example, namespace "ns" and method loadById give
							// "ns.loadById".
							Object result = rpcClient.execute(namespace + "." + method.getName(), arguments);
							if (result == null) {
								throw new DataModelCommunicationException("Could not execute XML RPC method");
							} else if (result.getClass().isArray() && method.getReturnType().equals(Vector.class)) {
								// Convert arrays to vectors where the interface expects a Vector.
								Vector v = new Vector();
								// Only happens when the interface declares a Vector return. Array
								// results for other return types pass through unchanged.
								v.addAll(Arrays.asList((Object[]) result));
								result = v;
							} else if (result instanceof HashMap) {
								// Copies into a Hashtable for the interface's map types. A null
								// key or value would make putAll throw, and the last catch wraps
								// that in DataModelException.
								Hashtable h = new Hashtable();
								h.putAll((HashMap) result);
								result = h;
							} else if (result instanceof XmlRpcException) {
								// A fault returned as a value is rethrown, so it goes through the
								// same fault handling below as a thrown one.
								throw (XmlRpcException) result;
							}

							// The session was authorized after a retry.  Tell the user interface.
							if (authRetryAttemptNum != 0)
								config.getClientInterface().handleAuthorizationResponse(new AuthorizationResponseInfo().setPassword(config.getPassword()).setIsSuccess(true));

							return result;
						}
						catch (XmlRpcHttpTransportException xre) {
							// As a subclass of XmlRpcException, this catch must come before the
							// general fault catch. HTTP-level failures are never retried; they
							// always become DataModelCommunicationException.
							int httpStatus = xre.getStatusCode();
							switch (httpStatus) {
								// A 404 means the XML-RPC endpoint path does not exist on the
								// server.
								case 404:
									throw new DataModelCommunicationException("The server is not a " +
											Product.current.getProductName() + " server or is too old for this " +
											"client. This client must be used with a 5.0 or newer server.");
								default:
									throw new DataModelCommunicationException("The server returned an error code (HTTP " + httpStatus + ") when" +
											" executing XML-RPC method.");
							}
						}
						catch (XmlRpcException xre) {
							// For void methods this branch always returns or throws. So the
							// password retry further down only ever applies to methods with a
							// return value.
							if (method.getReturnType() == Void.TYPE) {
								// For methods without a return value, an IllegalArgumentException
								// mentioning "void" is treated as success.
								String message = xre.getMessage();
								if (message.indexOf("IllegalArgumentException") >= 0 &&
										message.indexOf("void") >= 0) {
									// The proxy discards the returned value for void methods, so
									// Boolean.TRUE only ends the call normally.
									return Boolean.TRUE;
								} else {
									LOG.debug("XML-RPC exception", xre);
									throw new DataModelException(xre);
								}
							} else {
								// Check to see if a DataModelNotInitializedException was wrapped and unwrap it on the client side
								// restoring the original exception
								int dmeIndex = ExceptionUtils.indexOfType(xre, DataModelNotInitializedException.class);
								if (dmeIndex > 0) {
									LOG.debug("XML-RPC excpetion contained DataModelException");
									DataModelNotInitializedException dme = (DataModelNotInitializedException)
											ExceptionUtils.getThrowables(xre)[dmeIndex];
									throw dme;
								}
							}

							// Any fault that is neither a handled authorization failure nor an
							// unwrapped cause falls through to the throw below, keeping the
							// original fault as its cause.
							if (xre instanceof XmlRpcNotAuthorizedException) {
								// Ask the user for a new password and retry, up to MAX_LOGIN_RETRIES times.
								ICollabClientInterface clientInterface = config.getClientInterface();
								// The post-increment allows three prompts in total. Trace:
								// failures with the count at 0, 1 and 2 compare 3>0, 3>1 and 3>2
								// and all retry. A fourth failure compares 3>3 and throws, so at
								// most four attempts reach the server.
								retry = (MAX_LOGIN_RETRIES > authRetryAttemptNum++);
								if (retry) {

									String retryWithPassword = null;
									try {
										retryWithPassword = clientInterface.askUserPassword("Client credentials invalid.  Please supply a valid password.");
									} catch (CollabClientAskIOException e) {
										// A failed prompt is logged and then handled like a
										// cancelled one: the password stays null.
										LOG.error("Error prompting user for password", e);
									}
									// Null, from a cancel or a failed prompt, skips the retry and
									// throws the original fault. Otherwise continue reruns the
									// loop with the new password.
									if (null != retryWithPassword) {
										password.set(retryWithPassword);
										continue;
									}
								}
							}
							LOG.debug("XML-RPC exception", xre);
							throw new DataModelException(xre);
						}
						catch (Exception e) {
							// Catches everything else, including runtime errors from the result
							// conversions above. None of these are retried.
							LOG.debug("Exception occurred during RPC", e);
							throw new DataModelException(e);
						}
					}
				}
				// The loop body always returns, throws, or continues with retry still true, so
				// this only satisfies the compiler's need for a terminating statement.
				throw new RuntimeException("XmlRpc request returned unsuccesfully but no exception was thrown.");
			}

			// Each constructor call creates its own handler and lock. Two engines built this way
			// do not block each other unless they share something underneath.
			private final Object executeLock = new Object();
		};

		api = (IXmlRpcCollab4) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IXmlRpcCollab4.class }, ih);
		// Store operations go through the same api, so with this constructor they share the
		// proxy's locking and error handling.
		largeContentStore = new LargeObjectStore();
	}

	/**
	 * @param api the collaborator API implementation to use via this proxy
	 */
	public XmlRpcClientEngineImplementation(IXmlRpcCollab4 api)
	{
		// No response hook, XML 1.0 cleaning of arguments or password retry is set up here. The
		// supplied api handles everything itself.
		this.api = api;
		largeContentStore = new LargeObjectStore();
	}

	/**
	 * @inheritDoc
	 */
	public synchronized int getServerBuild()
	{
		// -1 marks the build as not yet fetched. Because the method is synchronized, concurrent
		// first callers trigger a single remote call, and most version-gated methods below depend
		// on it.
		if (serverVersion == -1)
			serverVersion = api.getServerVersion();

		return serverVersion;
	}

	/**
	 * @inheritDoc
	 */
	public int getMinimumJavaClientBuild(Engine engine)
	{
		// Older servers do not have this call; fall back to the system globals.
		if (getServerBuild() >= BUILD_NUMBER_ADDED_MINIMUM_JAVA_CLIENT_BUILD)
			return api.getMinimumJavaClientBuild();
		else
			return engine.getSystemGlobals().getMinimumJavaClientBuild();
	}

	public String getExternalUrl()
	{
		// Builds below 600 get null without any call to the server.
		if (getServerBuild() < 600)
			return null; // Older servers did not have this method.
		else
			return api.getExternalUrl();
	}

	/**
	 * @inheritDoc
	 */
	public void getInfo(Map<String, Object> map)
	{
		map.put("type", "XML-RPC client protocol");
		// With the config constructor this is the name of the generated proxy class, not a
		// server-side class.
		map.put("api", api.getClass().getName());
	}

	/**
	 * @inheritDoc
	 */
	public Map createMap()
	{
		// Hashtable matches what the api methods accept. Hashtable also rejects null keys and
		// values, so callers must not store nulls.
		return new Hashtable();
	}

	/**
	 * @inheritDoc
	 */
	public Map createMap(int initialSize)
	{
		return new Hashtable(initialSize);
	}

	/**
	 * @inheritDoc
	 */
	public Map correctMap(Map map)
	{
		// Works on a copy, so the caller's map is left unchanged. Writing through the copy's entry
		// set replaces values in place. For example, an ArrayList [a, b] becomes a Vector [a, b],
		// and because the check compares the exact class, a Vector subclass is also copied into a
		// plain Vector.
		Map result = new Hashtable(map);
		for (Map.Entry<String, Object> entry : ((Map<String, Object>)result).entrySet()) {
	        Object value = entry.getValue();
	        if (value instanceof Collection
	                && ! value.getClass().equals(Vector.class)) {
	            entry.setValue(new Vector((Collection) value));
	        }
	    }
		return result;
	}

	/**
	 * @inheritDoc
	 */
	public Map loadById(String clazz, Integer id)
	{
		return api.loadById(clazz, id);
	}

	/**
	 * @inheritDoc
	 */
	public Integer create(String clazz, Map data)
	{
		// getHashtable cleans a Hashtable argument in place, so a caller passing a Hashtable sees
		// its string values changed.
		return api.create(clazz, getHashtable(data));
	}

	/**
	 * @inheritDoc
	 */
	public void createMulti(String clazz, List<? extends Map<?, ?>> data)
	{
		// Sends one remote create per row and is not atomic. A failure partway through leaves the
		// earlier rows already created.
		for (Map row : data) {
			create(clazz, row);
		}
	}

	/**
	 * @inheritDoc
	 */
	public void save(String clazz, Map data)
	{
		api.save(clazz, getHashtable(data));
	}

	/**
	 * @inheritDoc
	 */
	public void delete(String clazz, Integer id)
	{
		// A null id is sent as 0, the same value getId uses for an absent object.
		api.delete(clazz, id == null ? 0 : id);
	}

	/**
	 * @inheritDoc
	 */
	public List queryObjectsSimple(String clazz, Map criteria, int maxResults)
	{
		// The cast requires criteria to be a Hashtable, as returned by createMap; any other Map
		// type throws ClassCastException.
		return api.queryObjectsSimple(clazz, (Hashtable) criteria, maxResults);
	}

	/**
	 * @inheritDoc
	 */
	public synchronized Integer getSystemAdministratorId()
	{
		// Cached the same way as the server build. Servers below build 425 have no call for this
		// id, so 1 is assumed.
		if (systemAdministratorId == -1)
		{
			if (getServerBuild() >= 425)
				systemAdministratorId = api.getSystemAdministratorId();
			else
				systemAdministratorId = 1;
		}

		return systemAdministratorId;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean upgradeDataStore(boolean fromScratch) throws Exception
	{
		return api.upgradeDataStore(fromScratch);
	}

	/**
	 * {@inheritDoc}
	 */
	public List actionItemsGet(User user)
	{
		return api.actionItemsGet(getId(user));
	}

	/**
	 * @inheritDoc
	 */
	public List reviewsCanUploadChangelists(User user,
	                                        String scmChangelistIdentifier)
	{
		// The identifier is sent as an empty string when null, since the remote call takes a plain
		// string.
		return api.reviewsCanUploadChangelists(getId(user), scmChangelistIdentifier == null ?
				"" :
				scmChangelistIdentifier);
	}

	/**
	 * @inheritDoc
	 */
	public List assignmentsRecentIds(int maxResults, User user, ReviewTemplate template,
	                                 GroupDescription group)
	{
		Vector results = api.assignmentsRecentIds(maxResults, getId(user), getId(template), getId(group));
		// Rewrites each row of the returned Vector in place, so every row is an Object[] whether
		// it arrived as an array or a collection.
		normalizeListOfCollectionOrArrayToListOfArray(results);
		return results;
	}

	/**
	 * @inheritDoc
	 */
	public Integer reviewCreate(String creator, String title)
	{
		// Returns null on builds below 722, so callers must handle a missing id.
		if (getServerBuild() < 722)
			return null;

		return api.reviewCreate(creator, title);
	}

	/**
	 * @inheritDoc
	 */
	public Integer changelistCreate(String scmIdentifier,
	                                Integer scmId, String localGuid,
	                                Date date, String author,
	                                String comment)
	{
		return api.changelistCreate(scmIdentifier, scmId, localGuid, date, author, comment);
	}

	public Integer changelistCreate(String scmIdentifier, Integer scmId, String localGuid, Date date,
	                                String author, String comment, String hostGuid)
	{
		// On builds below 600 the hostGuid is silently dropped and the older signature is used.
		if (getServerBuild() < 600)
			return api.changelistCreate(scmIdentifier, scmId, localGuid, date, author, comment);

		return api.changelistCreate(scmIdentifier, scmId, localGuid, date, author, comment, hostGuid);
	}

	public void changelistScmIdentifierUpdate(Scm exemplarScm, String oldScmIdentifier, String newScmIdentifier)
	{
		// Throws before any remote call. After the call, a non-blank returned message signals a
		// server-side failure and becomes a DataModelException.
		if (getServerBuild() < BUILD_NUMBER_ADDED_CHANGELIST_SCM_IDENTIFIER_UPDATE)
			throw new UnsupportedOperationException("changelistScmIdentifierUpdate only supported on servers newer " +
					"than v5.0." + BUILD_NUMBER_ADDED_CHANGELIST_SCM_IDENTIFIER_UPDATE + ".");

		String message = api.changelistScmIdentifierUpdate(getId(exemplarScm), oldScmIdentifier, newScmIdentifier);
		if (StringUtils.isNotBlank(message))
			throw new DataModelException(message);
	}

	/**
	 * @inheritDoc
	 */
	public String reviewSetAssignments(Review review, User initiator,
	                                   User[] assignedUsers,
	                                   Role[] assignedRoles)
	{
		// Reports an unsupported server as a returned message rather than an exception, like the
		// server's own result string.
		if (getServerBuild() < 600)
			return "Server too old to support this client (reviewSetAssignments).";
		return api.reviewSetAssignments(getId(review), getId(initiator),
		                                getIds(assignedUsers),
		                                getIds(assignedRoles));
	}

	/**
	 * @inheritDoc
	 */
	public void reviewAddChangelist(Review review, Changelist changelist)
	{
		api.reviewAddChangelist(getId(review), getId(changelist));
	}

	public void reviewAddChangelist(Review review, Changelist changelist, User contextUser)
	{
		// check server version to invoke the correct method.
		if (getServerBuild() >= BUILD_NUMBER_ADDED_USER_JOINREVIEWCHANGELIST)
			api.reviewAddChangelist(getId(review), getId(changelist), getId(contextUser));
		else // continue to support the old methods for older servers.
			api.reviewAddChangelist(getId(review), getId(changelist));
	}

	/**
	 * @inheritDoc
	 */
	public List reviewsFind(int maxResults, String title, String scmChangelistName, ScmConfig scmConfig, User creator, Phase phase, GroupDescription group)
	{
		// A null phase is sent as -1. Older servers use the signature without scmConfig, so that
		// filter is ignored on them.
		if (getServerBuild() >= BUILD_NUMBER_ADDED_SCM_CONFIG_TO_REVIEWS_FIND)
			return api.reviewsFind(maxResults,
					StringUtils.defaultString(title),
					StringUtils.defaultString(scmChangelistName),
					getId(scmConfig),
					getId(creator),
					phase == null ? -1 : phase.getDbCode(), getId(group));
		else
		{
			return api.reviewsFind(maxResults,
									StringUtils.defaultString(title),
									StringUtils.defaultString(scmChangelistName),
									getId(creator),
		                            phase == null ? -1 : phase.getDbCode(),
									getId(group));
		}
	}


	public void notificationCreate(Map initializationData)
	{
		api.notificationCreate(getHashtable(initializationData));
	}

	/**
	 * @inheritDoc
	 */
	public int userCreate(String login)
	{
		// -1 tells the caller the server build cannot create users. No remote call is made.
		if (getServerBuild() >= BUILD_NUMBER_ADDED_USER_CREATE)
			return api.userCreate(login);
		else
			return -1;
	}

	/**
	 * @inheritDoc
	 */
	public int groupCreateAdmin(String guid)
	{
		if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
			return api.groupCreateAdmin(guid);
		else
			return -1;
	}

	/**
	 * @inheritDoc
	 */
	public int groupCreateSync(String guid)
	{
		if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
			return api.groupCreateSync(guid);
		else
			return -1;
	}

	/**
	 * @inheritDoc
	 */
	public void groupMemberAdd(GroupDescription group, GroupDescription member)
	{
		if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
			api.groupMemberAdd(getId(group), getId(member));
		else
			throw new UnsupportedOperationException("GroupMemberAdd only supported on servers newer than v5.0." + BUILD_NUMBER_ADDED_GROUP + ".");
	}

	/**
	 * @inheritDoc
	 */
	public void groupMemberRemove(GroupDescription group, GroupDescription member)
	{
		if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
			api.groupMemberRemove(getId(group), getId(member));
		else
			throw new UnsupportedOperationException("GroupMemberRemove only supported on servers newer than v5.0." + BUILD_NUMBER_ADDED_GROUP + ".");
	}

	/**
	 * @inheritDoc
	 */
	public boolean groupCanBeAssociatedWithReviewByUser(User user, GroupDescription group)
	{
		if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
			return api.groupCanBeAssociatedWithReviewByUser(getId(user), getId(group));
		else
			return false;
	}

	/**
	 * @inheritDoc
	 */
	public boolean userCanAccessReviewsByGroup(User user, GroupDescription group)
	{
		// Unlike most methods here, there is no version check and no null handling: user, group
		// and their ids must be non-null, or unboxing throws.
		return api.userCanAccessReviewsByGroup(user.getId(), group.getId());
	}

	/**
	 * @inheritDoc
	 */
	public void groupSync(byte[] syncXml, boolean deleteGroups, boolean createUsers) throws GroupSyncException
	{
		if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
		{
			// A blank result means success. Any other text is thrown as GroupSyncException.
			String errorMsg = api.groupSync(syncXml, deleteGroups, createUsers);
			if (!StringUtils.isBlank(errorMsg))
				throw new GroupSyncException(errorMsg);
		}
		else
			throw new UnsupportedOperationException("GroupSync only supported on servers newer than v5.0." + BUILD_NUMBER_ADDED_GROUP + ".");
	}

	/**
	 * @inheritDoc
	 */
	public String metaDataSetSelectItems(MetaDataDescription description, String[] items)
	{
		// On older builds the drop-down items are recomputed locally, and an empty string reports
		// success as the server would.
		if (getServerBuild() >= BUILD_NUMBER_ADDED_META_DATA_SET_SELECT_ITEMS)
			return api.metaDataSetSelectItems(description.getId(), new Vector(Arrays.asList(items)));
		else
		{
			MetaDataUtilities.recomputeDropDownItems(items, description);
			return "";
		}
	}

	/**
	 * @inheritDoc
	 */
	@Deprecated
	public Integer versionCreate(Integer changelistId, String originalFilePath, String description, Character type)
	{
		// type must be non-null, since it is converted to a string for transport.
		return api.versionCreate(changelistId, originalFilePath, description, type.toString());
	}

	@Deprecated
	public Integer versionCreate(Integer changelistId, String originalFilePath, String filePath, String description, Character type)
	{
		if (getServerBuild() < 600)
			return api.versionCreate(changelistId, originalFilePath, description, type.toString());

		return api.versionCreate(changelistId, originalFilePath, filePath, description, type.toString());
	}

	@Deprecated
	public Integer versionCreate(Integer changelistId, String scmPath, String filePath,
	                             String description, Character type, Character localType)
	{
		// The fallback chain continues. For example, a build of 700 fails this check, goes to the
		// five-argument overload, passes its 600 check and sends filePath but no local type.
		if (getServerBuild() < BUILD_NUMBER_VERSION_CREATE_ADDED_LOCAL_TYPE)
			return versionCreate(changelistId, scmPath, filePath, description, type);
		else
			return api.versionCreate(changelistId, scmPath, filePath, description, type.toString(), localType.toString());
	}

	public Integer versionCreate(Integer changelistId, Integer changelistCommitId, String scmPath, String filePath,
								 String description, Character type, Character localType)
	{
		// Below this build the commit id is dropped with a warning, and the older overloads may
		// drop localType as well.
		if (getServerBuild() < BUILD_NUMBER_VERSION_CREATE_ADDED_CHANGELIST_COMMIT)
		{
			LOG.warn("Server does not support commit info for current versions of non-atomic changelists.");
			return versionCreate(changelistId, scmPath, filePath, description, type, localType);
		}
		else
			return api.versionCreate(changelistId, changelistCommitId, scmPath, filePath, description, type.toString(), localType.toString());
	}

	/**
	 * @inheritDoc
	 */
	public boolean versionSetContent(Version version, byte[] contents)
	{
		// The whole content travels as one byte array in a single call.
		return api.versionSetContent(version.getId(), contents);
	}

	/**
	 * @inheritDoc
	 */
	public boolean versionIsDocument(Version version)
	{
        // Builds below this number report false without contacting the server.
        if (getServerBuild() < BUILD_NUMBER_VERSION_IS_DOCUMENT)
			return false;

        return api.versionIsDocument(version.getId());
    }

	/**
	 * @inheritDoc
	 */
	public void workflowChangeReviewPhase(User user, Review review, Phase phaseCode)
	{
		api.workflowChangeReviewPhase(getId(user), getId(review),
								   		phaseCode.getDbCode());
	}

	/**
	 * @inheritDoc
	 */
	public void workflowFinishReviewUntilAnyActivity(Assignment assignment)
	{
		api.workflowFinishReviewUntilAnyActivity(getId(assignment));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowFinishReviewUntilAuthorActivity(Assignment assignment)
	{
		api.workflowFinishReviewUntilAuthorActivity(getId(assignment));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowFinishReviewUntilFileActivity(Assignment assignment)
	{
		api.workflowFinishReviewUntilFileActivity(getId(assignment));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowFinishReviewUntilPoked(Assignment assignment)
	{
		api.workflowFinishReviewUntilPoked(getId(assignment));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowWaitForAnyActivity(Assignment assignment)
	{
		api.workflowWaitForAnyActivity(getId(assignment));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowWaitForAuthorActivity(Assignment assignment)
	{
		api.workflowWaitForAuthorActivity(getId(assignment));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowWaitForFileActivity(Assignment assignment)
	{
		api.workflowWaitForFileActivity(getId(assignment));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowWaitForPoke(Assignment assignment)
	{
		api.workflowWaitForPoke(getId(assignment));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowAddComment(Review review, User author,
						 Version version, ILocator locator,
						 String comment)
	{
		LocatorType type = locator.getType();
		// The locator's own type turns it into a map, cleaned like any other map. The type code
		// sent alongside tells the server how to read that map.
		Hashtable locatorData = getHashtable(type.toMap(locator));
		String typeCode = type.getCode().toString();

		api.workflowAddComment(getId(review), getId(author),
								   		  getId(version), typeCode,
								   		  locatorData, comment);
	}

	/**
	 * @inheritDoc
	 */
	public void workflowAddCommentAccept(Review review, User author,
	                                         Version currentVersion,
	                                         ILocator locator)
	{
		LocatorType type = locator.getType();
		Hashtable locatorData = getHashtable(type.toMap(locator));
		String typeCode = type.getCode().toString();

		api.workflowAddCommentAccept(getId(review), getId(author),
								   		  getId(currentVersion), typeCode,
								   		  locatorData);
	}

	/**
	 * @inheritDoc
	 */
	public void workflowMarkConversationRead(Review review, User author,
	                                         Version currentVersion,
	                                         ILocator locator)
	{
		LocatorType type = locator.getType();
		Hashtable locatorData = getHashtable(type.toMap(locator));
		String typeCode = type.getCode().toString();

		api.workflowMarkConversationRead(getId(review), getId(author),
								   		  getId(currentVersion), typeCode,
								   		  locatorData);
	}

	/**
	 * @inheritDoc
	 */
	public void workflowAnnotateVersion(Review review, User annotator,
								  Version next, String content)
	{
		api.workflowAnnotateVersion(getId(review), getId(annotator),
								   		  getId(next), content);
	}

	/**
	 * @inheritDoc
	 */
	public void workflowAddDefect(Review review, User initiator, Version originalVersion, ILocator locator,
	                              String text, Map<String, Object> metaData)
	{
		LocatorType type = locator.getType();
		Hashtable locatorData = getHashtable(type.toMap(locator));
		String typeCode = type.getCode().toString();

		// A null metaData map is sent as an empty Hashtable by getHashtable.
		api.workflowAddDefect(getId(review), getId(initiator), getId(originalVersion), typeCode, locatorData, text, getHashtable(metaData));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowChangeDefect(User user, Defect defect, String text, Map<String, Object> metaData)
	{
		api.workflowChangeDefect(getId(user), getId(defect), text, getHashtable(metaData));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowMarkDefectFixed(User actor, Defect defect)
	{
	    api.workflowMarkDefectFixed(getId(actor), getId(defect));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowMarkDefectOpen(User actor, Defect defect)
	{
	    api.workflowMarkDefectOpen(getId(actor), getId(defect));
	}



	/**
	 * @inheritDoc
	 */
	public void workflowMarkDefectExternal(User actor, Defect defect, String externalCaption)
	{
		api.workflowMarkDefectExternal(getId(actor), getId(defect), externalCaption);
	}

	/**
	 * @inheritDoc
	 */
	public void workflowMarkDefectNotExternal(User actor, Defect defect)
	{
		api.workflowMarkDefectNotExternal(getId(actor), getId(defect));
	}

	/**
	 * @inheritDoc
	 */
	public void workflowDeleteDefect(User actor, Defect defect)
	{
		api.workflowDeleteDefect(getId(actor), getId(defect));
	}

	/**
	 * @inheritDoc
	 */
	public String[] reviewGetLocalFilePaths(Review review, String hostGuid)
	{
		if (getServerBuild() >= 600)
		{
			List localPaths = api.reviewGetLocalFilePaths(getId(review), hostGuid);
			// Requires every element the server returns to be a String; otherwise the array copy
			// throws ArrayStoreException.
			return (String[]) localPaths.toArray(new String[localPaths.size()]);
		}
		else
		{
			LOG.warn("Server does not support reviewGetLocalFilePaths().");
			return ArrayUtils.EMPTY_STRING_ARRAY;
		}
	}

	public Integer scmFindOrCreate(String scmTokenId, IScmConnectionParameters scmConnectionParameters)
	{
		if (getServerBuild() >= BUILD_NUMBER_ADDED_SCM_FIND_OR_CREATE)
		{
			// Configs are added in order from A to E and stop at the first null. For example, with
			// A and C set and B null, only A is sent.
			Vector<String> paramsVector = new Vector<String>(5);
			if (scmConnectionParameters.getConfigA() != null)
			{
				paramsVector.add(scmConnectionParameters.getConfigA());
				if (scmConnectionParameters.getConfigB() != null)
				{
					paramsVector.add(scmConnectionParameters.getConfigB());
					if (scmConnectionParameters.getConfigC() != null)
					{
						paramsVector.add(scmConnectionParameters.getConfigC());
						if (scmConnectionParameters.getConfigD() != null)
						{
							paramsVector.add(scmConnectionParameters.getConfigD());
							if (scmConnectionParameters.getConfigE() != null)
								paramsVector.add(scmConnectionParameters.getConfigE());
						}
					}
				}
			}
			return api.scmFindOrCreate(scmTokenId, paramsVector);
		}
		else
		{
			LOG.warn("Server does not support scmFindOrCreate().");
			return null;
		}
	}

	public ILargeObjectStore getLargeContentStore()
	{
		return largeContentStore;
	}

	public IFeatures getLicensedFeatures()
	{
		if (getServerBuild() >= BUILD_NUMBER_ADDED_GET_LICENSED_FEATURES)
			return DataModelUtils.getDictionaryBackedFeatures(api.getLicensedFeatures(), Product.getFeatures());
		else
			return Product.getFeatures();
	}

	public IXmlRpcCollab4 getApi()
	{
		return api;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHostGuid()
	{
		// Identifies this client host from local configuration, not the server.
		return ConfigUtils.getClientGuid();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean versionSetContentByMd5(Version version, String md5)
	{
		// Builds below 600 return false without any remote call.
		if (getServerBuild() >= 600)
			return api.versionSetContentByMd5(getId(version), md5);

		return false;
	}

	// Inner class so it can reach the outer api. It offers only whole-object initialize, delete,
	// exists, load and save; every other operation throws UnsupportedOperationException.
	private class LargeObjectStore implements ILargeObjectStore
	{
		public void initialize() throws IOException
		{
			api.lobInitialize();
		}

		public void delete(String md5) throws IOException
		{
			api.lobDelete(md5);
		}

		public boolean exists(String md5) throws IOException
		{
			return api.lobExists(md5);
		}

		public boolean auxiliaryExists(String md5, String tag) throws IOException
		{
			throw new UnsupportedOperationException("Auxiliary data not available remotely.");
		}

		public InputStream load(String md5) throws IOException
		{
			// The whole object is read into memory before the stream is returned.
			return new ByteArrayInputStream(api.lobLoad(md5));
		}

		public File loadFromFile(String md5) throws IOException
		{
			// The file name starts with "lob" plus the md5, and the file is removed when the JVM
			// exits.
			File tempFile = File.createTempFile("lob" + md5, "data");
			tempFile.deleteOnExit();
			InputStream content = load(md5);
			OutputStream output = new FileOutputStream(tempFile);
			try
			{
				IOUtils.copy(content, output);
			}
			finally
			{
				// Both streams are closed even if the copy throws. The partly written temp file is
				// not returned in that case.
				IOUtils.closeQuietly(content);
				IOUtils.closeQuietly(output);
			}

			return tempFile;
		}

		public InputStream loadAuxiliary(String md5, String extension) throws IOException
		{
			throw new UnsupportedOperationException("Auxiliary data not available remotely.");
		}

		public void save(String md5, InputStream input, IProgressMonitor monitor) throws IOException
		{
			// The entire stream is read into memory, with progress reported to the monitor, before
			// a single upload call.
			api.lobSave(md5, IOUtilsWithProgress.toByteArray(input, monitor));
		}

		public void save(String md5, ISaveObjectCallback callback) throws IOException
		{
			throw new UnsupportedOperationException("Direct store access not available remotely.");
		}

		public void saveAuxiliary(String md5, String auxiliaryTag, InputStream input, IProgressMonitor monitor) throws IOException
		{
			throw new UnsupportedOperationException("Auxiliary data not available remotely.");
		}

		public void saveAuxiliary(String md5, String auxiliaryTag, ISaveObjectCallback callback) throws IOException
		{
			throw new UnsupportedOperationException("Direct store access not available remotely.");
		}

		public String[] getAllMd5s() throws IOException
		{
			throw new UnsupportedOperationException("getAllMd5s function is not available remotely.");
		}

		public String getStoreInfo()
		{
			return "Remote, client-based remote storage system";
		}

		public void accept(ILargeObjectVisitor visitor) throws IOException
		{
			throw new UnsupportedOperationException("accept function is not available remotely.");
		}

		public IObjectSummary getObjectSummaryEstimate() throws IOException
		{
			throw new UnsupportedOperationException("getObjectSummary function is not available remotely.");
		}

		public long getBytes(String md5) throws IOException
		{
			throw new UnsupportedOperationException("getBytes function is not available remotely.");
		}

		public long getBytes(String md5, boolean includeAuxilliary)
		{
			throw new UnsupportedOperationException("getBytes function is not available remotely.");
		}

		public ArchiveResult archive(ArchiveResult status, String md5, String destination) throws IOException
		{
			throw new UnsupportedOperationException("Archive function is not available remotely.");
		}

		public IObjectStoreArchive initializeArchive(String destination) throws IOException
		{
			throw new UnsupportedOperationException("Archive functions are not available remotely.");
		}

		public ArchiveResult archive(ArchiveResult status, String md5, IObjectStoreArchive archive) throws IOException
		{
			throw new UnsupportedOperationException("Archive functions are not available remotely.");
		}
	}

	// A null object or a null id both map to 0, which the api calls take to mean no object.
	private int getId(IEngineObject obj)
	{
		if (obj == null || obj.getId() == null)
			return 0;

		return obj.getId();
	}

	private Vector getIds(IEngineObject[] objs)
	{
		// The array itself must be non-null, while null elements become 0 through getId.
		Vector result = new Vector(objs.length);
		for (int k = 0; k < objs.length; k++)
			result.add(getId(objs[k]));
		return result;
	}

	private void normalizeListOfCollectionOrArrayToListOfArray(List list)
	{
		for (int k = 0; k < list.size(); k++)
		{
			Object item = list.get(k);
			// Items must be non-null and either arrays or Collections. For example, a List [1, 2]
			// becomes Object[] {1, 2], while an existing array is left as-is.
			if (!item.getClass().isArray())
			{
				Object[] arrayResult = ((Collection) item).toArray();
				list.set(k, arrayResult);
			}
		}
	}

	private Hashtable getHashtable(Map data)
	{
		if (data == null)
			return new Hashtable();

		// A Hashtable is cleaned in place and returned unchanged, while any other map is copied
		// first. A null key or value in the source map makes that copy throw.
		Hashtable hash = data instanceof Hashtable ? (Hashtable) data :
				new Hashtable(data);

		convertToXmlRpc(hash);

		return hash;
	}


	/**
	 * Performs conversions of data types to known XML-RPC compatible data types prior
	 * to transmission via XML-RPC to the server.
	 */
	@SuppressWarnings("unchecked")
	private void convertToXmlRpc(Hashtable data)
	{
		// Keys are copied first, so the loop walks a fixed set while values are replaced. Every
		// key must be a String, or the cast throws ClassCastException.
		Iterator iterKeys = new ArrayList(data.keySet()).iterator( );
		while (iterKeys.hasNext()) {
			String key = (String)iterKeys.next();
			Object value = data.get(key);

			if (value instanceof String) {
				data.put(key, Strings.cleanForXML10((String) value));
			}
			else if (value instanceof Character) {
				// Character values become Strings after cleaning, so the server receives a string,
				// not a character.
				data.put(key, Strings.cleanForXML10(value.toString()));
			}
		}
	}

	// Both caches use -1 for "not fetched yet"; they are filled lazily by the synchronized
	// getters.
	private int serverVersion = -1;
	private int systemAdministratorId = -1;

	private final IXmlRpcCollab4 api;

	private final ILargeObjectStore largeContentStore;

	private static final Log LOG = LogFactory.getLog(XmlRpcClientEngineImplementation.class);

	// Server build numbers from which the respective API calls are available
	private static final int BUILD_NUMBER_VERSION_CREATE_ADDED_LOCAL_TYPE = 815;
	private static final int BUILD_NUMBER_ADDED_MINIMUM_JAVA_CLIENT_BUILD = 822;
	private static final int BUILD_NUMBER_ADDED_USER_CREATE = 830;
	// Several capabilities share the same build number, so a single server upgrade can enable
	// several of them at once.
	private static final int BUILD_NUMBER_ADDED_GROUP = 5001;
	private static final int BUILD_NUMBER_ADDED_USER_JOINREVIEWCHANGELIST = 5002;
	private static final int BUILD_NUMBER_ADDED_META_DATA_SET_SELECT_ITEMS = 841;
	private static final int BUILD_NUMBER_ADDED_SCM_FIND_OR_CREATE = 5001;
	private static final int BUILD_NUMBER_ADDED_CHANGELIST_SCM_IDENTIFIER_UPDATE = 5005;
	private static final int BUILD_NUMBER_ADDED_GET_LICENSED_FEATURES = 5005;
	private static final int BUILD_NUMBER_ADDED_SCM_CONFIG_TO_REVIEWS_FIND = 5010; 
	private static final int BUILD_NUMBER_VERSION_CREATE_ADDED_CHANGELIST_COMMIT = 5019;
    private static final int BUILD_NUMBER_VERSION_IS_DOCUMENT = 6000;

    // The maximum number of password prompts per call; with it, at most four attempts reach the
    // server.
    private static final int MAX_LOGIN_RETRIES = 3;
}
