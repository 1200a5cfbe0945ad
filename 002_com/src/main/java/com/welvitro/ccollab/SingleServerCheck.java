package com.welvitro.ccollab;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.logging.ThrottledLogger;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//
// This class is used to prevent two different servers from writing to the system simultaneously
// All results should be written to the database properly, but the problem arises that when
// one server is using the database, the other will, unawares, store local data that is not
// accessible by the server who "owns" the database.
//
public class SingleServerCheck implements Filter
{
    /** Unique identifier for this server instance */
    private static String instanceId = null;

    protected final static Log LOG = LogFactory.getLog(SingleServerCheck.class);

    /** Don't log the exact same message more than once an hour */
    private static final ThrottledLogger TLOG = new ThrottledLogger(LOG, 3600000L);

    /**
     * Runs once per JVM. Once instanceId is set it returns true at once, and synchronization keeps
     * two threads from generating two ids. A false return leaves instanceId null, so the next
     * request tries again; check() treats false as "no error".
     */
    private static synchronized boolean init(Engine engine)
    {
        if (instanceId != null)
            return true;

        // Before the application has started, or while the engine is invalid, no id is generated
        // and requests are let through unchecked.
        if (!CodeCollaborator.getInstance().isStarted())
            return false;
        if (!engine.isValid()) // DBMS created okay, but engine is in invalid state
            return false;
        
        String info = getInstanceInfo();
        // check() later compares this id with the one read back from the same system globals. Any
        // other server that generates an id replaces this one there, and that is how this server
        // sees the mismatch.
        instanceId = engine.getSystemGlobals().generateInstanceId(info);
        // Saved at once so the new id and instance info are in the database before any later check
        // reads them.
        engine.saveAll();
        LOG.info("Started with instance GUID: " + instanceId);
        LOG.info("Instance info:\n" + info);
        return true;
    }

    private static String getInstanceInfo()
    {
        StringBuilder info = Strings.build(new StringBuilder(),
            "Started at: ", new Date().toString(), "\n",
            "Accessed via: ", CollabReusable.getUrl(""), "\n",
            "Running version: ", Product.current.getProductVersionNumber(), "\n",
            "IP Address(es):\n"
        );
        List<InetAddress> addresses = getAddresses();
        for (InetAddress address : addresses)
        {
            info.append(address.getHostAddress());
            info.append("\n");
        }
        if (addresses.isEmpty())
        {
            info.append("(Could not retrieve any IP addresses.)\n");
        }
        return info.toString();
    }

    private static List<InetAddress> getAddresses()
    {
        Enumeration<NetworkInterface> ifaces;
        try
        {
            ifaces = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException e)
        {
            // If the interfaces cannot be listed, getInstanceInfo() prints a placeholder line
            // instead of addresses.
            return Collections.emptyList();
        }
        List<InetAddress> addresses = Lists.newArrayListWithCapacity(10);
        while (ifaces.hasMoreElements())
        {
            NetworkInterface iface = ifaces.nextElement();
            Enumeration<InetAddress> iaddrs = iface.getInetAddresses();
            while (iaddrs.hasMoreElements())
            {
                addresses.add(iaddrs.nextElement());
            }
        }
        // The list puts public addresses first, so the info shown to users of another server
        // starts with the most useful address.
        Collections.sort(addresses, PUBLIC_FIRST);
        return addresses;
    }

    private static final Comparator<? super InetAddress> PUBLIC_FIRST = new Comparator<InetAddress>()
    {
        public int compare(InetAddress o1, InetAddress o2)
        {
            boolean v1 = o1.isLoopbackAddress();
            boolean v2 = o2.isLoopbackAddress();
            if (!v1 && v2)
                return -1;
            if (v1 && !v2)
                return 1;

            v1 = o1.isLinkLocalAddress();
            v2 = o2.isLinkLocalAddress();
            if (!v1 && v2)
                return -1;
            if (v1 && !v2)
                return 1;

            v1 = o1.isSiteLocalAddress();
            v2 = o2.isSiteLocalAddress();
            if (!v1 && v2)
                return -1;
            if (v1 && !v2)
                return 1;

            return o1.getHostAddress().compareTo(o2.getHostAddress());
        }
    };

    /**
     * The check is on unless the property is set. Any value other than "true" (in any case) turns
     * it off.
     */
    public static boolean enabled()
    {
        String prop = System.getProperty("com.welvitro.ccollab.server.check-concurrent");
        if (prop == null)
            return true;
        return Boolean.parseBoolean(prop);
    }

    /**
     * Tests whether the current instance of the server is allowed to perform its task of accepting
     * and processing user requests.  If return value is null, then OK, otherwise, the String is
     * the error message to display to the user and prevent the server from continuing to operate
     * @return the error message to display, or null if everything is okay
     */
    public static String check(Engine engine)
    {
        if (!enabled())
            return null;
        if (!init(engine))
            return null;
        String otherInstanceId = engine.getSystemGlobals().getInstanceId();
        // StringUtils.equals treats two nulls as equal and one null as unequal.
        if (StringUtils.equals(instanceId, otherInstanceId))
            return null;
        // The throttled logger writes each exact text at most once an hour. Because the text holds
        // both GUIDs, a third server taking over is logged again.
        TLOG.warn("Another server may have begun using the database.  " +
            "This server's GUID: '" + instanceId + "', other server's GUID: '" + otherInstanceId + "'");
        return getErrorMessage(engine);
    }

    /**
     * The debug text is read from the current globals, so it describes whichever server wrote its
     * id last.
     */
    private static String getErrorMessage(Engine engine)
    {
        final String productName = Product.current.getProductName();
        StringBuilder out = Strings.build(new StringBuilder(),
            "Another server may have begun using the database that ", productName, " is using.",
            " Please try reloading this page.  If this error persists, please notify",
            " your ", productName, " administrator. ",
            " If you believe you have received this message in error, your administrator",
            " may restart the web service to resume normal operation.",
            "\n\n",
            "Debug information:\n",
            "This server's GUID: ", instanceId, "\n",
            "Other server's GUID: ", engine.getSystemGlobals().getInstanceId(), "\n\n",
            "Information about the other server using the database:\n",
            engine.getSystemGlobals().getInstanceInfo());
        return out.toString();
    }

    public void doFilter(
        ServletRequest request,
        ServletResponse response,
        FilterChain chain)
        throws IOException, ServletException
    {
        HttpServletRequest hRequest = (HttpServletRequest) request;
        HttpServletResponse hResponse = (HttpServletResponse) response;
        // Until the application is initialized no engine is used, and the chain is not continued.
        if (! CollabUtils.isApplicationInitialized())
        {
            CollabUtils.printApplicationErrorPage(hRequest, hResponse);
            return;
        }
        // This must run before getEngine() for the same request.
        CollabReusable.init(hRequest);
        Engine engine = CollabReusable.getEngine(hRequest);
        // When check() returns an error, the request never reaches the chain.
        final String error = check(engine);
        if (error != null)
        {
            CollabUtils.printErrorPage(hRequest, hResponse, "Concurrency Exception", error);
            return;
        }
        chain.doFilter(request, response);
    }

    public void init(FilterConfig filterConfig) throws ServletException
    {
        // IGNORE EVENT
    }

    public void destroy()
    {
        // IGNORE EVENT
    }
}
