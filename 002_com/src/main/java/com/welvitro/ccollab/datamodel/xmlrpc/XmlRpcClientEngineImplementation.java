/*
 * Implements the engine proxy on the client side by sending data-model operations to a remote
 * server over XML-RPC through an IXmlRpcCollab4 interface. The string-and-config constructor
 * builds that interface as a dynamic proxy. Its handler converts arguments, attaches a cached
 * login ticket or a freshly prompted password, runs the call under a lock and converts results
 * back, turning transport and authorization failures into data-model exceptions. Most operations
 * first read the server build, which is fetched once and cached, and compare it with build-number
 * constants to choose a newer remote signature, an older one or a local fallback. Lazy promises
 * queue calls that forceLazyCalls sends later, and uploadMulti uses them to find missing content
 * hashes before uploading them as batched saves or one streamed zip.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.AuthorizationResponseInfo;
import com.welvitro.ccollab.client.CollabClientAskIOException;
import com.welvitro.ccollab.client.HttpClientFactory;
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
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.func.Lambda;
import com.welvitro.func.Lambdas;
import com.welvitro.func.Promise;
import com.welvitro.io.ContentBlob;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.util.PathUtils;
import com.welvitro.util.UriBuilder;
import com.welvitro.util.XmlRpcUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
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
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Holds one api reference, a large-object store that reads that reference on each call, the cached
 * server build and administrator id, and the list of queued lazy calls.
 */
public class XmlRpcClientEngineImplementation implements IEngineImplementationProxy
{
    /**
     * Each constant is the lowest server build that supports a remote call or argument. Methods
     * compare getServerBuild() with it using >= and fall back to an older call, a default value or
     * an exception below it. A few methods compare against the literals 600 and 425 directly
     * instead.
     */
    private static final int BUILD_NUMBER_VERSION_CREATE_ADDED_LOCAL_TYPE = 815;
    private static final int BUILD_NUMBER_ADDED_MINIMUM_JAVA_CLIENT_BUILD = 822;
    private static final int BUILD_NUMBER_ADDED_USER_CREATE = 830;
    /**
     * It shares the value 5001 with BUILD_NUMBER_ADDED_SCM_FIND_OR_CREATE, so a server at build
     * 5001 gets both the group calls and scmFindOrCreate.
     */
    private static final int BUILD_NUMBER_ADDED_GROUP = 5001;
    private static final int BUILD_NUMBER_ADDED_USER_JOINREVIEWCHANGELIST = 5002;
    /**
     * reviewAddChangelist checks this constant before
     * BUILD_NUMBER_ADDED_USER_JOINREVIEWCHANGELIST, so the postCommit flag reaches only servers at
     * 8404 or above.
     */
    private static final int BUILD_NUMBER_ADDED_POST_COMMIT_JOINREVIEWCHANGELIST = 8404;
    private static final int BUILD_NUMBER_ADDED_META_DATA_SET_SELECT_ITEMS = 841;
    private static final int BUILD_NUMBER_ADDED_SCM_FIND_OR_CREATE = 5001;
    private static final int BUILD_NUMBER_ADDED_CHANGELIST_SCM_IDENTIFIER_UPDATE = 5005;
    private static final int BUILD_NUMBER_ADDED_GET_LICENSED_FEATURES = 5005;
    private static final int BUILD_NUMBER_ADDED_SCM_CONFIG_TO_REVIEWS_FIND = 5010;
    private static final int BUILD_NUMBER_VERSION_CREATE_ADDED_CHANGELIST_COMMIT = 5019;
    private static final int BUILD_NUMBER_VERSION_IS_DOCUMENT=6000;
    private static final int BUILD_NUMBER_VERSION_IS_SPREADSHEET=8200;

    /**
     * It is public so tests can pick a build on either side of the switch. At this build and
     * above, forceLazyCalls sends one execMulti batch and uploadMulti streams a zip. Below it,
     * both fall back to one XML-RPC call per queued item.
     */
    @VisibleForTesting
    public static final int BUILD_NUMBER_STREAMING_UPLOADS = 6500;

    /**
     * Uses the given api as it is, with no proxy and no response hook. config stays null here, so
     * any path that reads config, such as uploadByStreamingZip, depends on the string-and-config
     * constructor.
     */
    @SuppressWarnings("unchecked")
    public XmlRpcClientEngineImplementation(IXmlRpcCollab4 api)
    {
        this.api = api;
        largeContentStore = new LargeObjectStore();
    }

    private void setProcessHttpResponseImpl(XmlRpcClientConfig config)
    {
        // The hook runs on each HTTP response. When the server sends a non-blank ticket header,
        // the ticket is cached in Product.current and also saved through ConfigUtils, and the
        // invoke handler reads it back to authenticate later calls without a password.
        config.setProcessHttpResponse(new Function<HttpMethodBase, Object>()
        {
            @Override
            public Void apply(HttpMethodBase method)
            {
                // This header name must match the one that invoke removes and adds on outgoing
                // requests; otherwise tickets would be stored but never sent back.
                Header loginTicketHeader = method.getResponseHeader("WWW-authenticate-CodeCollabTicket");
                if(null != loginTicketHeader && null != loginTicketHeader.getValue())
                {
                    String loginTicketId = loginTicketHeader.getValue();
                    if (StringUtils.isNotBlank(loginTicketId))
                    {
                        LOG.debug("Login ticket received from server.");
                        Product.current.setCachedLoginTicketId(loginTicketId);
                        ConfigUtils.saveLoginTicketId(loginTicketId);
                    }
                    // Both branches return null because the Void result of the hook is not used;
                    // only the side effect of storing the ticket matters.
                    return null;
                }
                return null;
            }
        });
    }

    /**
     * Caps how many times the user is prompted for a password within one proxied call, not how
     * many calls are made.
     */
    private static final int MAX_LOGIN_RETRIES = 3;
    /**
     * Stays null when the api-only constructor is used.
     */
    private XmlRpcClientConfig config = null;
    /**
     * Builds api as a dynamic proxy in which every IXmlRpcCollab4 method becomes a remote call
     * named namespace + "." + method name. For example, namespace "ns" and method lobExists give
     * "ns.lobExists".
     */
    @SuppressWarnings("unchecked")
    public XmlRpcClientEngineImplementation(final String namespace, XmlRpcClientConfig config)
    {
        // The hook is installed on config before any client is built from it inside invoke, so the
        // first response can already deliver a login ticket.
        setProcessHttpResponseImpl(config);
        this.config = config;
            @SuppressWarnings("unchecked") InvocationHandler proxyHandler =  new InvocationHandler() {
            // Holds a password the user has just typed. It is used on the next pass of the loop
            // and then cleared, so later calls go back to using the ticket.
            String retryWithPassword = null;
            // Reused across calls and rebuilt only when createClient is set, which happens
            // whenever a password retry or a non-empty ticket changes what config sends.
            XmlRpcClient xmlRpcClient = null;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                // The lock serializes every call through this proxy, so the shared client, the
                // config headers and retryWithPassword are touched by one thread at a time. Java
                // monitors are reentrant, so the nested getServerBuild call below does not block
                // the thread that already holds the lock.
                synchronized(executeLock)
                {
                    boolean retry = true;
                    // The counter advances only on an authorization failure, and every other path
                    // either returns or throws. The loop therefore repeats only to retry with a
                    // newly entered password.
                    for (int authRetryAttemptNum = 0; retry; )
                    {
                        try {
                            Vector arguments;
                            // Methods with no parameters receive null for args, which is sent as
                            // an empty parameter list.
                            if (args == null)
                                arguments = new Vector();
                            else
                            {
                                arguments = new Vector(Arrays.asList(args));
                                // Converts arguments to XML-RPC types according to the server
                                // build. This only runs when there are arguments. getServerVersion
                                // takes none, so fetching the build on first use re-enters invoke
                                // without reaching this line again.
                                XmlRpcUtils.convertToXmlRpc(arguments, getServerBuild());
                            }

                            boolean createClient = false;

                            // Prefers the in-memory ticket. When it is null, defaultString falls
                            // back to the ticket saved in configuration, which may be empty.
                            String loginTicketId = StringUtils.defaultString(Product.current.getCachedLoginTicketId(), ConfigUtils.getLoginTicketId());
                            // The old ticket header is cleared before every call so the request
                            // carries at most one ticket, and carries none when a password retry
                            // is under way.
                            config.removeAllHeaders("WWW-authenticate-CodeCollabTicket");
                            // A prompted password takes priority over the ticket for this attempt.
                            // It is written into config, so it stays there for later client
                            // rebuilds.
                            if(null != retryWithPassword)
                            {
                                config.setPassword(retryWithPassword);
                                createClient = true;
                                retryWithPassword = null;
                            }
                            else if(!StringUtils.isEmpty(loginTicketId))
                            {
                                 config.addHeader("WWW-authenticate-CodeCollabTicket", loginTicketId);
                                 createClient = true;
                            }

                            if(null == xmlRpcClient || createClient)
                                xmlRpcClient = XmlRpcClientFactory.getXmlRpcClient(config);

                            // The remote name is the namespace plus the Java method name, so
                            // interface method names must match the server's handler names
                            // exactly.
                            Object result = xmlRpcClient.execute(namespace + "." + method.getName(), arguments);
                            // A null reply is not a valid result for any call and is reported as a
                            // communication failure.
                            if (result == null)
                                throw new DataModelCommunicationException("Could not execute XML RPC method");
                            // The transport returns lists as Object[]. When the interface method
                            // declares Vector, the array is copied into one and converted back;
                            // for example, Object[]{1, 2} becomes a Vector holding 1 and 2.
                            if (result.getClass().isArray() && method.getReturnType().equals(Vector.class))
                            {
                                @SuppressWarnings("unchecked")
                                Vector<Object> v = new Vector<Object>();
                                v.addAll(Arrays.asList((Object[])result));
                                XmlRpcUtils.convertFromXmlRpc(v, getServerBuild());
                                result = v;
                            }
                            else if (result instanceof Map)
                            {
                                @SuppressWarnings("unchecked")
                                final Map strMap = (Map)result;
                                Hashtable h = new Hashtable();
                                h.putAll(strMap);
                                XmlRpcUtils.convertFromXmlRpc(h, getServerBuild());
                                result = h;
                            }
                            else if(result instanceof XmlRpcException)
                                throw (XmlRpcException) result;

                            // Reports a successful login, with the password now held in config,
                            // only when a prompted password was used or the in-memory ticket
                            // differs from the saved one; ordinary calls skip this notification.
                            if (authRetryAttemptNum != 0  || !StringUtils.equals(Product.current.getCachedLoginTicketId(), ConfigUtils.getLoginTicketId()))
                            {
                                config.getClientInterface().handleAuthorizationResponse(new AuthorizationResponseInfo().
                                        setPassword(config.getPassword()).setIsSuccess(true));
                            }
                            return result; //Success
                        }
                        catch (XmlRpcHttpTransportException xre)
                        {
                            // HTTP errors are never retried. 404 gets a message saying the server
                            // is unsupported, and any other status gets a generic message carrying
                            // the code, for example "(HTTP 500)".
                            int httpStatus = xre.getStatusCode();
                            switch (httpStatus)
                            {
                                case 404:
                                    throw new DataModelCommunicationException("The server is not a " + Product.current.getProductName() +
                                            " server or is too old for this client. This client" +
                                            " must be used with a 5.0 or newer server.");
                                default:
                                    throw new DataModelCommunicationException("The server returned an error code (HTTP " + httpStatus + ")" + " when executing XML-RPC method.");
                            }
                        }
                        catch (XmlRpcException xre)
                        {
                            // For void methods, a fault message containing both
                            // "IllegalArgumentException" and "void" is taken as success; the
                            // Boolean.TRUE returned here is discarded by the proxy. A fault naming
                            // only one of the two words still throws.
                            if (method.getReturnType() == Void.TYPE)
                            {
                                String message = xre.getMessage();
                                if (message.indexOf("IllegalArgumentException") >= 0 && message.indexOf("void") >= 0)
                                {
                                    return Boolean.TRUE; // A void-return mismatch is treated as success.
                                }
                                LOG.debug("XML-RPC exception", xre);
                                throw new DataModelException(xre);
                            }
                            else
                            {
                                // indexOfType searches the cause chain. Index 0 is xre itself,
                                // which cannot match, so a positive index means a wrapped cause;
                                // it is rethrown unwrapped so callers can catch it by its own
                                // type.
                                int dmeIndex = ExceptionUtils.indexOfType(xre, DataModelNotInitializedException.class);
                                if (dmeIndex > 0)
                                {
                                    LOG.debug("XML-RPC excpetion contained DataModelException");
                                    DataModelNotInitializedException dme = (DataModelNotInitializedException) ExceptionUtils.getThrowables(xre)[dmeIndex];
                                    throw dme;
                                }
                                if (xre instanceof XmlRpcNotAuthorizedException)
                                {
                                    ICollabClientInterface clientInterface = config.getClientInterface();
                                    // The check uses the count before it is incremented. Attempts
                                    // 0, 1 and 2 set retry and raise the count to 1, 2 and 3,
                                    // while the fourth failure makes 3 > 3 false. The user is
                                    // therefore asked at most three times before the exception is
                                    // thrown.
                                    retry = MAX_LOGIN_RETRIES > authRetryAttemptNum++;
                                    if (retry)
                                    {
                                        try
                                        {
                                            // If the prompt returns null, for example because the
                                            // user cancelled, or the prompt itself fails,
                                            // retryWithPassword stays null and the code falls
                                            // through to throw.
                                            retryWithPassword = clientInterface
                                                    .askUserPassword(Product.current.getProductName() +
                                                            " client credentials invalid.  Please supply a valid password.");
                                        }
                                        catch (CollabClientAskIOException e)
                                        {
                                            LOG.error("Error prompting user for password", e);
                                            retryWithPassword = null;
                                        }

                                        // continue re-enters the loop, where the new password
                                        // replaces the one in config and forces a new client
                                        // before the same remote method is called again.
                                        if (null != retryWithPassword)
                                            continue;
                                    }
                                }

                                LOG.debug("XML-RPC exception", xre);
                                throw new DataModelException(xre);
                            }
                        }
                        catch(OperationCanceledException oce)
                        {
                            throw oce;
                        }
                        catch(Exception e)
                        {
                            LOG.debug("Exception occurred during RPC", e);
                            throw new DataModelException(e);
                        }
                    }
                }
                // I don't know how we could get to this point, but lets throw anyway as there's no way out
                throw new RuntimeException("XmlRpc request returned unsuccesfully but no exception was thrown.");
            }
            // There is one lock per handler, and therefore one per engine instance; separate
            // engines do not block each other.
            private final Object executeLock = new Object();
        };

        // Every IXmlRpcCollab4 call made on api from now on goes through proxyHandler.invoke.
        api = (IXmlRpcCollab4)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IXmlRpcCollab4.class}, proxyHandler);

        largeContentStore = new LargeObjectStore();
    }

    /**
     * Lets tests fix the build number so that getServerBuild never asks the server.
     */
    @VisibleForTesting
    public void setServerBuild(int buildNumber)
    {
        serverVersion = buildNumber;
    }

    /**
     * Fetched from the server and cached; -1 means not yet fetched. Not synchronized, so
     * concurrent first callers may each fetch it.
     */
    @Override
    public int getServerBuild()
    {
        // The -1 sentinel triggers a single remote fetch; after that the cached value is returned.
        if (serverVersion == -1)
            serverVersion = api.getServerVersion();
        return serverVersion;
    }

    /**
     * Servers at build 822 or above report the value directly. Older servers are asked through the
     * engine's system globals instead.
     */
    @Override
    public int getMinimumJavaClientBuild(Engine engine)
    {
        if(getServerBuild() >= BUILD_NUMBER_ADDED_MINIMUM_JAVA_CLIENT_BUILD)
        {
            return api.getMinimumJavaClientBuild();
        }
        else
        {
            return engine.getSystemGlobals().getMinimumJavaClientBuild();
        }
    }

    /**
     * This overload has no engine to fall back on, so it returns 0 for servers below build 822.
     */
    public int getMinimumJavaClientBuild()
    {
        if(getServerBuild() >= BUILD_NUMBER_ADDED_MINIMUM_JAVA_CLIENT_BUILD)
        {
            return api.getMinimumJavaClientBuild();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public String getExternalUrl()
    {
        // Servers below build 600 are not asked, and null is returned instead.
        if (getServerBuild() < 600)
            return null;
        return api.getExternalUrl();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getInfo(Map<String, Object> map)
    {
        // With the proxy constructor, the api class name is that of the generated proxy class.
        map.put("type", "XML-RPC client protocol");
        map.put("api", api.getClass().getName());
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Map createMap()
    {
        // Maps are created as Hashtables because the remote calls take Hashtable arguments, and
        // getHashtable passes a Hashtable through without copying it.
        return new Hashtable();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Map createMap(int initialSize)
    {
        return new Hashtable(initialSize);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map correctMap(Map map)
    {
        // Works on a copy, so the caller's map is unchanged. Top-level collections that are not
        // exactly Vector are replaced by Vectors; for example, an ArrayList [1, 2] becomes a
        // Vector [1, 2]. Vectors, non-collections and collections nested deeper are left as they
        // are.
        Map<String, Object> result = new Hashtable<String, Object>(map);
        for (Map.Entry<String, Object> entry : result.entrySet())
        {
            Object value = entry.getValue();
            if (value instanceof Collection && !value.getClass().equals(Vector.class))
                entry.setValue(new Vector((Collection)value));
        }
        return result;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Map loadById(String clazz, Integer id)
    {
        return api.loadById(clazz, id);
    }

    @Override
    public Integer create(String clazz, Map data)
    {
        return api.create(clazz, getHashtable(data));
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void createMulti(String clazz, List<? extends Map<?,?>> data)
    {
        // Sends one remote create per row, in order, and discards the returned ids. If a row
        // fails, the rows before it remain created.
        for (Map row: data)
        {
            create(clazz, row);
        }
    }

    /**
     * A promise for one queued remote call. get() on an unevaluated Lazy flushes the whole pending
     * queue, not just this call.
     */
    @SuppressWarnings("rawtypes")
    public class Lazy<T> implements Promise<T>
    {
        @SuppressWarnings("initialization")
        public Lazy(Object... call)
        {
            // Element 0 of call is the remote method name and the remaining elements are its
            // arguments, the layout both flush paths rely on.
            this.call = new Vector<Object>(Arrays.asList(call));
        }
        Vector<Object> call; // Nullified after evaluation
        T value;       // Null before evaluation
        void setOnResult(Lambda<?, T> onResult)
        {
            this.onResult = onResult;
        }
        /**
         * Clearing call marks the Lazy as evaluated, so a null result does not cause get() to
         * flush again. onResult runs last, after value is visible.
         */
        void set(T value)
        {
            this.value = value;
            call = null;
            onResult.f(value);
        }
        /**
         * Defaults to a no-op so set can call onResult without checking whether a callback was
         * registered.
         */
        @SuppressWarnings({"unchecked", "unused"})
        Lambda<?,T> onResult = (Lambda<?,T>)Lambdas.nop();
        @SuppressWarnings({"unchecked", "rawtypes"})
        public T get()
        {
            if (call != null)
                forceLazyCalls();
            return value;
        }
    }

    /**
     * Pending calls in the order they were queued. Results are matched back to them by position.
     */
    private List<Lazy<?>> callsPending = Lists.newArrayList();
    private IXmlRpcCollab4 api;
    private final ILargeObjectStore largeContentStore;

    @Override
    public void forceLazyCalls()
    {
        // The pending list is swapped out before any remote call, so a get() or queue() made while
        // this batch runs sees a new list and does not resend these calls. If the batch fails,
        // these calls are not retried by a later flush.
        List<Lazy<?>> todo = callsPending;
        if (todo.isEmpty())
            return;
        callsPending = Lists.newArrayList();
        // From BUILD_NUMBER_STREAMING_UPLOADS onward, all queued calls travel in one execMulti
        // request; otherwise each call is a separate request.
        if (getServerBuild()>= BUILD_NUMBER_STREAMING_UPLOADS)
        {
            Vector<Object> results;
            try
            {
                // Each entry is the Lazy's call vector, for example ["lobExists", md5].
                Vector<Vector<Object>> calls = new Vector<Vector<Object>>(todo.size());
                for (Lazy<?> lazy: todo)
                {
                    calls.add(lazy.call);
                }
                results = api.execMulti(calls);
            }
            catch(Exception e)
            {
                throw new DataModelException(e.getMessage(), e);
            }
            // Results are assigned by index, so a count mismatch would give values to the wrong
            // promises; both lists are logged and nothing is assigned.
            if (results.size() != todo.size())
            {
                LOG.fatal("Calls: " + todo);
                LOG.fatal("Results: " + results);
                throw new DataModelException("Batched calls has mismatched number of results");
            }
            // The i-th result goes to the i-th Lazy, whose onResult callback runs at that point.
            for (int i = 0; i < results.size(); ++i)
            {
                @SuppressWarnings("unchecked")
                Lazy<Object> lazy = (Lazy<Object>)todo.get(i);
                lazy.set(results.get(i));
            }
        }
        else
        {
            // Execute sequentially
            for (Lazy lazy: todo)
            {
                // Rebuilds the method name and argument array from the call vector, finds the
                // matching api method for those arguments, and invokes it reflectively as its own
                // remote call.
                String methodName = (String)lazy.call.get(0);
                Object[] args = lazy.call.subList(1, lazy.call.size()).toArray();
                Method method = XmlRpcServerCollab4.findMethod(methodName, args);
                Object value;
                try
                {
                    value = method.invoke(api, args);
                }
                catch(Exception e)
                {
                    throw new DataModelException(e.getMessage(), e);
                }
                @SuppressWarnings("unchecked")
                Lazy<Object> lazyObj = (Lazy<Object>)lazy;
                lazyObj.set(value);
            }
        }
    }

    /**
     * Only records the call. Nothing is sent until forceLazyCalls runs, either directly or through
     * a get() on any pending Lazy.
     */
    @SuppressWarnings("SameParameterValue")
    private Lazy queue(Object... call)
    {
        Lazy lazy = new Lazy(call);
        callsPending.add(lazy);
        return lazy;
    }

    @Override
    public Promise<Boolean> lazyLobExists(String md5)
    {
        @SuppressWarnings("unchecked")
        Lazy<Boolean> queued = queue("lobExists", md5);
        return queued;
    }

    /**
     * The callback receives the remote Boolean result when the queue is flushed, not when this
     * method returns.
     */
    @Override
    public Promise<Boolean> lazyVersionSetContentByMD5(int versionId, String md5, Lambda<Void, Boolean> onResult)
    {
        @SuppressWarnings("unchecked")
        Lazy<Boolean> queued = queue("versionSetContentByMd5", versionId, md5);
        queued.setOnResult(onResult);
        return queued;
    }

    /**
     * Queues one lobExists per key. The first get() flushes all of them together, so a server with
     * batching answers every existence check in one request. The map removes duplicate keys, and
     * the upload order follows HashMap iteration rather than key order.
     */
    @Override
    public void uploadMulti(ContentBlob content) throws IOException
    {
        // Find md5s that need upload
        Map<String, Promise<Boolean>> keeps =  Maps.newHashMap();
        List<String> toUpload = Lists.newArrayList();
        for (String md5 : content.keys())
            keeps.put(md5, lazyLobExists(md5));
        for (Map.Entry<String, Promise<Boolean>> entry: keeps.entrySet())
        {
            if (!entry.getValue().get())
                toUpload.add(entry.getKey());
        }
        // Only hashes the server reported as missing are uploaded.
        if (getServerBuild() < BUILD_NUMBER_STREAMING_UPLOADS)
            uploadByBatchedXmlRpc(content, toUpload);
        else
            uploadByStreamingZip(content, toUpload);
    }

    /**
     * Flushes anything already queued first, so the byte count covers only the lobSave calls
     * queued here. Because this path runs below BUILD_NUMBER_STREAMING_UPLOADS, each flush sends
     * its saves one by one. The limit only bounds how many bytes sit in queued calls.
     */
    protected void uploadByBatchedXmlRpc(ContentBlob content, List<String> toUpload) throws IOException
    {
        forceLazyCalls();
        // The limit is 4 * 1024 * 1024 = 4,194,304 bytes.
        final int maxBatchSize = 4*1024*1024;
        int batchSize = 0;
        for (String md5 : toUpload)
        {
            // Each blob is read fully into memory, and its stream is closed in the finally block
            // even if the read fails.
            InputStream stream = content.stream(md5);
            byte[] data;
            try
            {
                data = IOUtils.toByteArray(stream);
            }
            finally
            {
                stream.close();
            }

            // Example: with 3 MiB already queued, a 2 MiB blob gives 3 + 2 > 4, so the queue is
            // flushed before it is added. A first blob larger than 4 MiB is still queued, because
            // batchSize is 0.
            if (batchSize > 0 && batchSize + data.length > maxBatchSize)
                forceLazyCalls();

            queue("lobSave", md5,data);
            batchSize += data.length;
        }
        // Sends whatever is still queued after the last blob.
        forceLazyCalls();
    }

    /**
     * Zips the missing blobs into a temporary file, posts it as a multipart request to
     * /contentupload at the server root, and deletes the temporary file in the outer finally
     * block.
     */
    protected void uploadByStreamingZip(ContentBlob content, List<String> toUpload) throws IOException
    {
        File target = File.createTempFile("upload-", ".zip");
        try
        {
        content.toZipFile(target, toUpload);
        HttpClient httpClient = HttpClientFactory.getHttpClient(config);
        PostMethod post = new PostMethod();

        URI rpcEndPoint;
        try
        {
            rpcEndPoint = config.getUrl().toURI();

            String rpcSuffix = "/xmlrpc/secure";
            if(rpcEndPoint.getPath().endsWith(rpcSuffix))
                rpcEndPoint = new UriBuilder(rpcEndPoint).withPath(StringUtils.removeEnd(rpcEndPoint.getPath(), rpcSuffix)).build();

        }
        catch (URISyntaxException e)
        {
            throw new IOException("Error processing url '" + config.getUrl(), e);
        }

        HostConfiguration hostConfiguration = httpClient.getHostConfiguration();
        String proxyHost = hostConfiguration.getProxyHost();
        // With no proxy in either config or the HTTP client, the request path is the full absolute
        // URL. Otherwise the target host, port and scheme are set on the host configuration and
        // the path is joined from the root path, giving for example "/contentupload".
        if(StringUtils.isEmpty(config.getProxyHost()) && StringUtils.isEmpty(proxyHost))
        {
            post.setPath(rpcEndPoint + "/contentupload");
        }
        else
        {
            hostConfiguration.setHost(rpcEndPoint.getHost(), rpcEndPoint.getPort(), rpcEndPoint.getScheme().toLowerCase());
            post.setPath(PathUtils.joinPaths(rpcEndPoint.getPath(), "/contentupload", '/'));
        }

        // The whole zip is sent as a single file part.
        Part[] parts = {new FilePart(target.getPath(), target)};
        MultipartRequestEntity mre = new MultipartRequestEntity(parts, httpClient.getParams());
        post.setRequestEntity(mre);
        try
        {
        // A 301 or 302 becomes an IOException that includes the response body. Any other status
        // besides 200 becomes a DataModelException carrying the body, and the connection is
        // released in every case.
        int status = httpClient.executeMethod(post);
        if (status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY)
            throw new IOException("The upload endpoint was moved. Perhaps you need to change your " + Product.current.getProductName() + " URL to https?\n" +
                            "Original Message:\n" +
                            post.getResponseBodyAsString()
                    );
        else if(status != HttpStatus.SC_OK)
            throw new DataModelException(post.getResponseBodyAsString());
        }
        finally
        {
            post.releaseConnection();
        }
        }
        finally
        {
            // The temporary zip is deleted whether the upload succeeds or fails.
            target.delete();
        }
    }


    @SuppressWarnings("rawtypes")
    @Override
    public void save(String clazz, Map data)
    {
        api.save(clazz, getHashtable(data));
    }

    @Override
    public void delete(String clazz, Integer id)
    {
        // A null id is sent as 0.
        api.delete(clazz, id == null ? 0 : id);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List queryObjectsSimple(String clazz, Map criteria, int maxResults)
    {
        // The criteria map is cast rather than converted, so callers must pass a Hashtable, for
        // example one from createMap.
        return api.queryObjectsSimple(clazz, (Hashtable)criteria, maxResults);
    }

    /**
     * -1 means the id has not yet been looked up; the value is cached by the synchronized getter
     * below.
     */
    private int systemAdministratorId = -1;

    @Override synchronized
    public Integer getSystemAdministratorId()
    {
        if (systemAdministratorId == -1)
        {
            // Servers at build 425 or above report the id; older servers are assumed to use 1.
            if (getServerBuild() >= 425)
                systemAdministratorId = api.getSystemAdministratorId();
            else
                systemAdministratorId = 1;
        }

        return systemAdministratorId;
    }

    @Override
    public boolean upgradeDataStore(boolean fromScratch) throws Exception
    {
        return api.upgradeDataStore(fromScratch);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List actionItemsGet(User user)
    {
        // getId sends a null user, or a user without an id, as 0.
        return api.actionItemsGet(getId(user));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List reviewsCanUploadChangelists(User user, String scmChangelistId)
    {
        // A null changelist id is sent as an empty string.
        return api.reviewsCanUploadChangelists(getId(user), scmChangelistId == null ? "" : scmChangelistId);
    }

    /**
     * Converts each list item in place to an array; for example, a Vector [5, 7] becomes
     * Object[]{5, 7}. Items must already be arrays or Collections.
     */
    private static void normalizeListOfCollectionOrArrayToListOfArray(@SuppressWarnings("rawtypes") List list)
    {
        for (int k = 0; k < list.size(); ++k)
        {
            Object item = list.get(k);
            if (!item.getClass().isArray())
                list.set(k, ((Collection)item).toArray());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List assignmentsRecentIds(int maxResults, User user, ReviewTemplate template, GroupDescription group)
    {
        // Null user, template or group are sent as 0, and each returned row is normalized to an
        // array in the Vector the server returned.
        Vector results = api.assignmentsRecentIds(maxResults, getId(user), getId(template), getId(group));
        normalizeListOfCollectionOrArrayToListOfArray(results);
        return results;
    }

    @Override
    public Integer reviewCreate(String creator, String title)
    {
        return api.reviewCreate(creator, title);
    }

    @Override
    public Integer changelistCreate(String scmIdentifier, Integer scmId, String localGuid, Date date,
            String author, String comment, String hostGuid)
    {
        // Servers below build 600 get the overload without hostGuid.
        if (getServerBuild() < 600)
            return api.changelistCreate(scmIdentifier, scmId, localGuid, date, author, comment);
        return api.changelistCreate(scmIdentifier, scmId, localGuid, date, author, comment, hostGuid);
    }

    @Override
    public void changelistScmIdentifierUpdate(Scm exemplarScm, String oldScmId, String newScmId)
    {
        // Fails before any remote call on older servers; the message ends with the constant,
        // giving "v5.0.5005.".
        if (getServerBuild() < BUILD_NUMBER_ADDED_CHANGELIST_SCM_IDENTIFIER_UPDATE)
        {
            throw new UnsupportedOperationException(
                    "changelistScmIdentifierUpdate only supported on servers newer than v5.0."
                            + BUILD_NUMBER_ADDED_CHANGELIST_SCM_IDENTIFIER_UPDATE + ".");
        }
        String message = api.changelistScmIdentifierUpdate(getId(exemplarScm), oldScmId, newScmId);
        // A non-blank reply is the server's error text, so it is raised as an exception, while a
        // blank reply means success.
        if (StringUtils.isNotBlank(message)) throw new DataModelException(message);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public String reviewSetAssignments(Review review, User actor, User[] participants, Role[] roles)
    {
        // The returned string is a message. Below build 600 a fixed text is returned and the
        // server is not called.
        if (getServerBuild() < 600)
            return "Server too old to support this client (reviewSetAssignments).";
        return api.reviewSetAssignments(getId(review), getId(actor), getIds(participants), getIds(roles));
    }

    @Override
    public void reviewAddChangelist(Review review, Changelist changelist)
    {
        api.reviewAddChangelist(getId(review), getId(changelist));
    }

    @Override
    public void reviewAddChangelist(Review review, Changelist changelist, User user)
    {
        // Older servers get the call without the user id.
        if (getServerBuild() >= BUILD_NUMBER_ADDED_USER_JOINREVIEWCHANGELIST)
            api.reviewAddChangelist(getId(review), getId(changelist), getId(user));
        else
            api.reviewAddChangelist(getId(review), getId(changelist));
    }

    @Override
    public void reviewAddChangelist(Review review, Changelist changelist, User user, boolean postCommit)
    {
        // Uses the richest signature the server accepts. For example, build 6000 is at least 5002
        // but below 8404, so postCommit is dropped and the user is kept.
        if (getServerBuild() >= BUILD_NUMBER_ADDED_POST_COMMIT_JOINREVIEWCHANGELIST)
            api.reviewAddChangelist(getId(review), getId(changelist), getId(user), postCommit);
        else if (getServerBuild() >= BUILD_NUMBER_ADDED_USER_JOINREVIEWCHANGELIST)
            api.reviewAddChangelist(getId(review), getId(changelist), getId(user));
        else
            api.reviewAddChangelist(getId(review), getId(changelist));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List reviewsFind(int maxResults, String title, String scmChangelistName, ScmConfig scmConfig, User creator, Phase phase, GroupDescription group)
    {
        // Null strings are sent as "" and a null phase as -1. Servers below build 5010 get the
        // overload without the scmConfig filter.
        if (getServerBuild() >= BUILD_NUMBER_ADDED_SCM_CONFIG_TO_REVIEWS_FIND)
            return api.reviewsFind(maxResults, StringUtils.defaultString(title), StringUtils.defaultString(scmChangelistName), getId(scmConfig), getId(creator),
                                    phase == null ? -1 : phase.getDbCode(), getId(group));
        else
            return api.reviewsFind(maxResults, StringUtils.defaultString(title), StringUtils.defaultString(scmChangelistName), getId(creator),
                                    phase == null ? -1 : phase.getDbCode(), getId(group));
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void notificationCreate(Map initializationData)
    {
        // A null map is sent as an empty Hashtable.
        api.notificationCreate(getHashtable(initializationData));
    }

    @Override
    public int userCreate(String login)
    {
        // Servers below build 830 are not called, and -1 is returned to the caller.
        if (getServerBuild() >= BUILD_NUMBER_ADDED_USER_CREATE)
            return api.userCreate(login);
        else
            return -1;
    }

    @Override
    public int groupCreateAdmin(String guid)
    {
        // Returns -1 on servers below build 5001 without making a call; groupCreateSync below
        // follows the same rule.
        if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
            return api.groupCreateAdmin(guid);
        else
            return -1;
    }

    @Override
    public int groupCreateSync(String guid)
    {
        if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
            return api.groupCreateSync(guid);
        else
            return -1;
    }

    @Override
    public void groupMemberAdd(GroupDescription parent, GroupDescription child)
    {
        // Group membership changes fail with UnsupportedOperationException on servers below build
        // 5001, and so does groupMemberRemove.
        if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
        {
            api.groupMemberAdd(getId(parent), getId(child));
        }
        else
        {
            throw new UnsupportedOperationException(
                    "GroupMemberAdd only supported on servers newer than v5.0."
                            + BUILD_NUMBER_ADDED_GROUP + ".");
        }
    }

    @Override
    public void groupMemberRemove(GroupDescription parent, GroupDescription child)
    {
        if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
        {
            api.groupMemberRemove(getId(parent), getId(child));
        }
        else
        {
            throw new UnsupportedOperationException(
                    "GroupMemberRemove only supported on servers newer than v5.0."
                            + BUILD_NUMBER_ADDED_GROUP + ".");
        }
    }

    @Override
    public boolean groupCanBeAssociatedWithReviewByUser(User user, GroupDescription group)
    {
        // Servers without group support answer false locally.
        if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
            return api.groupCanBeAssociatedWithReviewByUser(getId(user), getId(group));
        return false;
    }

    @Override
    public void groupSync(byte[] syncXml, boolean deleteGroups, boolean createUsers) throws GroupSyncException
    {
        if (getServerBuild() >= BUILD_NUMBER_ADDED_GROUP)
        {
            // A non-blank reply carries the sync errors and is raised as a GroupSyncException.
            String errorMsg = api.groupSync(syncXml, deleteGroups, createUsers);
            if (!StringUtils.isBlank(errorMsg))
                throw new GroupSyncException(errorMsg);
        }
        else
        {
            throw new UnsupportedOperationException(
                    "GroupSync only supported on servers newer than v5.0."
                            + BUILD_NUMBER_ADDED_GROUP + ".");
        }
    }

    @Override
    public String metaDataSetSelectItems(MetaDataDescription selectField, String[] itemTitles)
    {
        // Newer servers receive the titles as a Vector and their reply is returned.
        if (getServerBuild() >= BUILD_NUMBER_ADDED_META_DATA_SET_SELECT_ITEMS)
            return api.metaDataSetSelectItems(selectField.getId(), new Vector<String>(Arrays.asList(itemTitles)));
        // For an older server, fake the ability to set select items by recomputing the drop-down items locally.
        MetaDataUtilities.recomputeDropDownItems(itemTitles, selectField);
        // The local path has no server message, so it returns an empty string.
        return "";
    }

    @Override
    @Deprecated // Use new API with Local type
    public Integer versionCreate(Integer changelistId, String scmFilePath, String scmVersionName, Character versionType)
    {
        return api.versionCreate(changelistId, scmFilePath, scmVersionName, versionType.toString());
    }

    @Override
    @Deprecated // Use new API with Local type
    public Integer versionCreate(Integer changelistId, String scmFilePath, String localFilePath,
            String scmVersionName, Character versionType)
    {
        // Servers below build 600 get the call without localFilePath.
        if (getServerBuild() < 600)
            return api.versionCreate(changelistId, scmFilePath, scmVersionName, versionType.toString());
        return api.versionCreate(changelistId, scmFilePath, localFilePath, scmVersionName, versionType.toString());
    }

    @Override
    @Deprecated // Use new API with Local type
    public Integer versionCreate(Integer changelistId, String scmFilePath, String localFilePath, String scmVersionName, Character versionType, Character localType)
    {
        // Below build 815, localType is dropped by delegating to the five-argument overload, which
        // may also drop localFilePath.
        if (getServerBuild() < BUILD_NUMBER_VERSION_CREATE_ADDED_LOCAL_TYPE)
            return versionCreate(changelistId, scmFilePath, localFilePath, scmVersionName, versionType);
        else
            return api.versionCreate(changelistId, scmFilePath, localFilePath, scmVersionName, versionType.toString(), localType.toString());
    }

    @Override
    public Integer versionCreate(Integer changelistId, Integer changelistCommitId, String scmFilePath, String localFilePath,
                                 String scmVersionName, Character versionType, Character localType)
    {
        // Older servers lose changelistCommitId, and the fallback continues down the chain. For
        // example, at build 700 the six-argument overload sees 700 < 815 and calls the
        // five-argument one, which sends localFilePath because 700 is at least 600.
        if (getServerBuild() >= BUILD_NUMBER_VERSION_CREATE_ADDED_CHANGELIST_COMMIT)
        {
            return api.versionCreate(changelistId,
                    changelistCommitId,
                    scmFilePath,
                    localFilePath,
                    scmVersionName,
                    versionType.toString(),
                    localType.toString());
        }
        else
        {
            LOG.warn("Server does not support commit info for current versions of non-atomic changelists.");
            return versionCreate(changelistId, scmFilePath, localFilePath, scmVersionName, versionType, localType);
        }
    }

    @Override
    public boolean versionSetContent(Version version, byte[] content)
    {
        return api.versionSetContent(version.getId(), content);
    }
    @Override
    public boolean versionIsDocument(Version version) {
        // Servers below build 6000 are not asked, and false is returned.
        if(getServerBuild() < BUILD_NUMBER_VERSION_IS_DOCUMENT) return false;
        return api.versionIsDocument(version.getId());
    }
    @Override
    public boolean versionIsSpreadsheet(Version version)
    {
        // Servers below build 8200 are not asked, and false is returned.
        if(getServerBuild() < BUILD_NUMBER_VERSION_IS_SPREADSHEET) return false;
        return api.versionIsSpreadsheet(version.getId());
    }

    @Override
    public void workflowChangeReviewPhase(User actor, Review review, Phase phase)
    {
        // The phase is sent as its database code.
        api.workflowChangeReviewPhase(getId(actor), getId(review), phase.getDbCode());
    }

    @Override
    public void workflowFinishReviewUntilAnyActivity(Assignment assignment)
    {
        api.workflowFinishReviewUntilAnyActivity(getId(assignment));
    }

    @Override
    public void workflowFinishReviewUntilAuthorActivity(Assignment assignment)
    {
        api.workflowFinishReviewUntilAuthorActivity(getId(assignment));
    }

    @Override
    public void workflowFinishReviewUntilFileActivity(Assignment assignment)
    {
        api.workflowFinishReviewUntilFileActivity(getId(assignment));
    }

    @Override
    public void workflowFinishReviewUntilPoked(Assignment assignment)
    {
        api.workflowFinishReviewUntilPoked(getId(assignment));
    }

    @Override
    public void workflowWaitForAnyActivity(Assignment assignment)
    {
        api.workflowWaitForAnyActivity(getId(assignment));
    }

    @Override
    public void workflowWaitForAuthorActivity(Assignment assignment)
    {
        api.workflowWaitForAuthorActivity(getId(assignment));
    }

    @Override
    public void workflowWaitForFileActivity(Assignment assignment)
    {
        api.workflowWaitForFileActivity(getId(assignment));
    }

    @Override
    public void workflowWaitForPoke(Assignment assignment)
    {
        api.workflowWaitForPoke(getId(assignment));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void workflowAddComment(Review review, User user, Version version, ILocator locator, String text)
    {
        // The locator is sent as its type code string plus a Hashtable of its encoded fields. The
        // accept, mark-read and add-defect calls below use the same encoding.
        LocatorType type = locator.getType();
        Map locatorData = LocatorXmlRpcCodec.encodeMap(locator);
        api.workflowAddComment(getId(review), getId(user), getId(version), type.getCode().toString(), getHashtable(locatorData), text);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void workflowAddCommentAccept(Review review, User user, Version version, ILocator locator)
    {
        LocatorType type = locator.getType();
        Map locatorData = LocatorXmlRpcCodec.encodeMap(locator);
        api.workflowAddCommentAccept(getId(review), getId(user), getId(version), type.getCode().toString(), getHashtable(locatorData));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void workflowMarkConversationRead(Review review, User user, Version version, ILocator locator)
    {
        LocatorType type = locator.getType();
        Map locatorData = LocatorXmlRpcCodec.encodeMap(locator);
        api.workflowMarkConversationRead(getId(review), getId(user), getId(version), type.getCode().toString(), getHashtable(locatorData));
    }

    @Override
    public void workflowAnnotateVersion(Review review, User user, Version version, String text)
    {
        api.workflowAnnotateVersion(getId(review), getId(user), getId(version), text);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void workflowAddDefect(Review review, User user, Version version, ILocator locator, String text, Map<String, Object> metaData)
    {
        LocatorType type = locator.getType();
        Map locatorData = LocatorXmlRpcCodec.encodeMap(locator);
        // Defect metadata is sent as a Hashtable; null becomes an empty one.
        api.workflowAddDefect(getId(review), getId(user), getId(version), type.getCode().toString(), getHashtable(locatorData), text, getHashtable(metaData));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void workflowChangeDefect(User user, Defect defect, String text, Map<String, Object> metaData)
    {
        api.workflowChangeDefect(getId(user), getId(defect), text, getHashtable(metaData));
    }

    /**
     * These defect calls send only user and defect ids, with null objects or ids sent as 0 by
     * getId.
     */
    @Override
    public void workflowMarkDefectFixed(User user, Defect defect)
    {
        api.workflowMarkDefectFixed(getId(user), getId(defect));
    }

    @Override
    public void workflowMarkDefectOpen(User user, Defect defect)
    {
        api.workflowMarkDefectOpen(getId(user), getId(defect));
    }

    @Override
    public void workflowMarkDefectExternal(User user, Defect defect, String externalName)
    {
        api.workflowMarkDefectExternal(getId(user), getId(defect), externalName);
    }

    @Override
    public void workflowMarkDefectNotExternal(User user, Defect defect)
    {
        api.workflowMarkDefectNotExternal(getId(user), getId(defect));
    }

    @Override
    public void workflowDeleteDefect(User user, Defect defect)
    {
        api.workflowDeleteDefect(getId(user), getId(defect));
    }

    @Override
    public String[] reviewGetLocalFilePaths(Review review, String hostGuid)
    {
        // From build 600 the returned list is copied into a String[]. Older servers give an empty
        // array after a warning.
        if (getServerBuild() >= 600)
        {
            @SuppressWarnings({"unchecked", "rawtypes"})
            List localPaths = api.reviewGetLocalFilePaths(getId(review), hostGuid);
            return (String[])localPaths.toArray(new String[localPaths.size()]);
        }
        LOG.warn("Server does not support reviewGetLocalFilePaths().");
        return ArrayUtils.EMPTY_STRING_ARRAY;
    }

    @Override
    public Integer scmFindOrCreate(String scmSystemToken, IScmConnectionParameters connectionParameters)
    {
        // The five configuration values are sent in the fixed order A to E; servers below build
        // 5001 get no call, and null is returned.
        if (getServerBuild() >= BUILD_NUMBER_ADDED_SCM_FIND_OR_CREATE)
        {
            Vector<String> params = new Vector<String>(5);
            params.add(connectionParameters.getConfigA());
            params.add(connectionParameters.getConfigB());
            params.add(connectionParameters.getConfigC());
            params.add(connectionParameters.getConfigD());
            params.add(connectionParameters.getConfigE());
            return api.scmFindOrCreate(scmSystemToken, params);
        }
        LOG.warn("Server does not support scmFindOrCreate().");
        return null;

    }

    /**
     * The ids are forwarded as given, without the getId null-to-0 mapping.
     */
    @Override
    public Integer jiraAssignmentCreate(Integer userId, Integer reviewId, Integer issueId, String issueKey,
                                        Integer remoteSystemId) {
        return api.jiraAssignmentCreate(userId, reviewId, issueId, issueKey, remoteSystemId);
    }

    @Override
    public Integer userVersionActionCreate(Integer userId, Integer reviewId, Integer versionId) {
        return api.userVersionActionCreate(userId, reviewId, versionId);
    }

    @Override
    public Integer remoteSystemCreate(String token, String title, String config) {
        return api.remoteSystemCreate(token, title, config);
    }

    public ILargeObjectStore getLargeContentStore()
    {
        return largeContentStore;
    }

    /**
     * Maps the large-object store onto remote lob calls through the outer api field, which is read
     * on each call, so setApi also redirects the store. Auxiliary data, direct store access,
     * enumeration, size queries and archiving all throw UnsupportedOperationException.
     */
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

        @Override
        public boolean auxiliaryExists(String md5, String name) throws IOException
        {
            throw new UnsupportedOperationException("Auxiliary data not available remotely.");
        }

        public InputStream load(String md5) throws IOException
        {
            // Returns null for a missing object. Otherwise it makes a second remote call and holds
            // the whole content in memory.
            if (!api.lobExists(md5))
                return null;
            return new ByteArrayInputStream(api.lobLoad(md5));
        }

        /**
         * Creates a new temporary file per call and marks it for deletion on exit. Missing content
         * yields an empty file rather than null.
         */
        public File loadFromFile(String md5) throws IOException
        {
            File tempFile = File.createTempFile("lob" + md5, "data");
            tempFile.deleteOnExit();
            InputStream content = load(md5);
            if (content == null)
                return tempFile;
            OutputStream output = new FileOutputStream(tempFile);
            try
            {
                IOUtils.copy(content, output);
            }
            finally
            {
                IOUtils.closeQuietly(content);
                IOUtils.closeQuietly(output);
            }
            return tempFile;
        }

        @Override
        public InputStream loadAuxiliary(String md5, String name) throws IOException
        {
            throw new UnsupportedOperationException("Auxiliary data not available remotely.");
        }

        /**
         * Reads the entire stream into memory while reporting progress, then sends it in one
         * lobSave call.
         */
        public void save(String md5, InputStream data, IProgressMonitor monitor) throws IOException
        {
            @SuppressWarnings("unchecked")
            byte[] dataToSend = IOUtilsWithProgress.toByteArray(data, monitor);
            api.lobSave(md5, dataToSend);
        }

        @Override
        public void save(String md5, ISaveObjectCallback callback) throws IOException
        {
            throw new UnsupportedOperationException("Direct store access not available remotely.");
        }

        @Override
        public void saveAuxiliary(String md5, String name, InputStream data, IProgressMonitor monitor) throws IOException
        {
            throw new UnsupportedOperationException("Auxiliary data not available remotely.");
        }

        @Override
        public void saveAuxiliary(String md5, String name, ISaveObjectCallback callback) throws IOException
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

        @Override
        public void accept(ILargeObjectVisitor visitor) throws IOException
        {
            throw new UnsupportedOperationException("accept function is not available remotely.");
        }

        @Override
        public IObjectSummary getObjectSummaryEstimate() throws IOException
        {
            throw new UnsupportedOperationException("getObjectSummary function is not available remotely.");
        }

        @Override
        public long getBytes(String md5) throws IOException
        {
            throw new UnsupportedOperationException("getBytes function is not available remotely.");
        }

		@Override
		public long getBytes(String md5, boolean includeAuxiliary)
		{
			throw new UnsupportedOperationException("getBytes function is not available remotely.");
		}

		public ArchiveResult archive(ArchiveResult result, String md5, String path) throws IOException
        {
            throw new UnsupportedOperationException("Archive function is not available remotely.");
        }

        @Override
        public IObjectStoreArchive initializeArchive(String name) throws IOException
        {
            throw new UnsupportedOperationException("Archive functions are not available remotely.");
        }

		@Override
		public ArchiveResult archive(ArchiveResult result, String md5, IObjectStoreArchive archive)
				throws IOException
		{
			throw new UnsupportedOperationException("Archive functions are not available remotely.");
		}
    }

    @SuppressWarnings("rawtypes")
    private Hashtable getHashtable(Map data)
    {
        // null becomes a new empty Hashtable. An existing Hashtable is passed through as the same
        // object, and any other map is copied.
        if (data == null)
            return new Hashtable();
        return data instanceof Hashtable ? (Hashtable)data : new Hashtable(data);
    }

    /**
     * A null object or null id becomes 0, the value sent to the server for "none".
     */
    private int getId(IEngineObject obj)
    {
        if (obj == null || obj.getId() == null)
            return 0;
        else
            return obj.getId();
    }

    /**
     * Applies getId to each element; for example, [user 5, null] becomes [5, 0].
     */
    private Vector getIds(IEngineObject[] objs)
    {
        Vector result = new Vector(objs.length);
        for (int k = 0; k < objs.length; ++k)
            result.add(getId(objs[k]));
        return result;
    }

    /**
     * Being volatile makes a fetched build visible to other threads; -1 means it has not been
     * fetched yet.
     */
    private volatile int serverVersion = -1;
    private static final Log LOG = LogFactory.getLog(XmlRpcClientEngineImplementation.class);

    public IFeatures getLicensedFeatures()
    {
        // From build 5005, the server's feature map is combined with the local Product features by
        // DataModelUtils. Older servers get the local features only.
        if (getServerBuild() >= BUILD_NUMBER_ADDED_GET_LICENSED_FEATURES)
        {
            @SuppressWarnings("unchecked")
            final Hashtable<String, Object> map = api.getLicensedFeatures();
            return DataModelUtils.getDictionaryBackedFeatures(map, Product.getFeatures());
        }
        return Product.getFeatures();
    }


    /**
     * This is the generated proxy, or whatever was passed to the api-only constructor or to
     * setApi.
     */
    public IXmlRpcCollab4 getApi()
    {
        return api;
    }


    /**
     * Replaces the target of every later call, including calls made by the large-object store.
     */
    @VisibleForTesting
    public void setApi(IXmlRpcCollab4 wrapped)
    {
        api = wrapped;
    }

    @Override
    public String getHostGuid()
    {
        // Read from local configuration; the server is not asked.
        return ConfigUtils.getClientGuid();
    }

    @Override
    public boolean versionSetContentByMd5(Version version, String contentMd5)
    {

        // Servers below build 600 are not called, and false is returned.
        if (getServerBuild() >= 600)
            return api.versionSetContentByMd5(getId(version), contentMd5);
        else
            return false;
    }
    

    @Override
    public boolean userCanAccessReviewsByGroup(User user, GroupDescription group)
    {
        return api.userCanAccessReviewsByGroup(user.getId(), group.getId());
    }

    @SuppressWarnings("rawtypes")
	@Override
    public int gitHubRelationCreate(Integer reviewId, Integer pullReqNum, Integer remoteSystemId, String ref) {
        // The ids are forwarded as given, without the getId null-to-0 mapping.
        return api.gitHubRelationCreate(reviewId, pullReqNum, remoteSystemId, ref);
    }

    @Override
    public Integer licenseCountReachedCreate(Integer userId) {
        return api.licenseCountReachedCreate(userId);
    }
}
