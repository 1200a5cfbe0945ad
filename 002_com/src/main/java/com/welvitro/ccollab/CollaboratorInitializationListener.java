/*
 * Ties the web application's lifecycle to the servlet container. On startup it logs runtime
 * details and registers JMX MBeans for caches, diagnostics and two log4j loggers with their
 * appenders. It then gives the servlet context to the application singleton and the
 * authenticators, starts the application and raises a counter kept in a system property named
 * after the context path. On shutdown it unregisters the MBeans recorded as registered, stops the
 * application and lowers the same counter. The registeredMBeans set is the state shared by the two
 * phases; a name enters it only after a successful registration.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.cache.ServletStateManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.mbeans.ApplicationStateCache;
import com.welvitro.ccollab.mbeans.CollabDiagnostics;
import com.welvitro.ccollab.mbeans.DiffCache;
import com.welvitro.ccollab.mbeans.LinesCache;
import com.welvitro.ccollab.mbeans.ServletState;
import com.welvitro.ccollab.mbeans.SyntaxHighlightCache;
import com.welvitro.util.SmartBearUtils;

import java.beans.IntrospectionException;
import java.lang.management.ManagementFactory;
import java.util.HashSet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.apache.log4j.jmx.AppenderDynamicMBean;
import org.apache.log4j.jmx.LoggerDynamicMBean;
import org.owasp.esapi.ESAPI;

public class CollaboratorInitializationListener implements ServletContextListener {
    private static final Log LOG = LogFactory.getLog(CollaboratorInitializationListener.class);

    /**
     * Static and null until contextInitialized runs. It holds the system property key built from
     * the context path, for example "com.welvitro.collaborator.contextPath_/ccollab".
     */
    private static String contextPathCounterProperty = null;

    public CollaboratorInitializationListener() {
        super();
    }

    /**
     * Returns null until contextInitialized has built the key. Because the field is static, it
     * holds the key of the most recent initialization in this class loader.
     */
    public static String getContextPathCounterProperty() {
        return contextPathCounterProperty;
    }

    /**
     * The servlet context and the authenticators are set up before start(true), so the application
     * starts with both in place. The property key is built and the counter raised only after start
     * returns; if start throws, neither happens.
     */
    public void contextInitialized(ServletContextEvent event)
    {
        logStartupInfo();

        // Encode non-ASCII MIME parameters such as attachment file names
        System.setProperty("mail.mime.encodeparameters", "true");

        ServletStateManager.INSTANCE.registerServletInitialization();
        registerMBeans(event.getServletContext());

        ESAPI.encoder();  // initialize ESAPI
        CodeCollaborator codeCollaborator = CodeCollaborator.getInstance();
        codeCollaborator.setServletContext(event.getServletContext());
        UserAuthenticators.initializeAuthenticator(event.getServletContext());

        codeCollaborator.start(true);

        // The counter is raised by 1 here, and contextDestroyed passes -1 for the same key, so the
        // two calls stay paired per context path.
        contextPathCounterProperty = "com.welvitro.collaborator.contextPath_" + event.getServletContext().getContextPath();
        SmartBearUtils.incrementSystemPropertyCounter(contextPathCounterProperty, 1);
    }

    /**
     * Registers six cache and diagnostic beans, then the logging beans, all under one domain with
     * a path key, so two contexts in one JVM get distinct ObjectNames. For example, context
     * "/ccollab" gives "com.welvitro.ccollab:path=/ccollab,type=DiffCache".
     */
    private void registerMBeans(ServletContext servletContext) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        // The root context has an empty path, so "/" is used instead, for example
        // "com.welvitro.ccollab:path=/,type=LinesCache".
        String cn = StringUtils.defaultIfEmpty(servletContext.getContextPath(), "/");

        safeRegisterMBean(mbs, new SyntaxHighlightCache(), generateMBeanName(cn, "SyntaxHighlightCache"));
        safeRegisterMBean(mbs, new LinesCache(), generateMBeanName(cn, "LinesCache"));
        safeRegisterMBean(mbs, new DiffCache(), generateMBeanName(cn, "DiffCache"));
        safeRegisterMBean(mbs, new ServletState(), generateMBeanName(cn, "ServletState"));
        safeRegisterMBean(mbs, new ApplicationStateCache(), generateMBeanName(cn, "ApplicationStateCache"));
        safeRegisterMBean(mbs, new CollabDiagnostics(), generateMBeanName(cn, "CollabDiagnostics"));

        registerLoggingMBeans(mbs, cn);
    }

    /**
     * Registers a logger bean for the root logger and one for the license logger, each paired with
     * the appender looked up by name on that logger. An appender bean is registered only when
     * createAppenderMBean returned non-null. These names add a cat key, for example
     * "...:path=/,cat=Logging,type=License Log".
     */
    private void registerLoggingMBeans(MBeanServer mbs, String cn) {
        Logger rootLogger = Logger.getRootLogger();
        safeRegisterMBean(mbs, new LoggerDynamicMBean(rootLogger), generateMBeanName(cn, "Logging", "Application Logger"));
        AppenderDynamicMBean applicationAppender = createAppenderMBean(rootLogger, "CodeCollaborator");
        if (applicationAppender != null) {
            safeRegisterMBean(mbs, applicationAppender, generateMBeanName(cn, "Logging", "Application Log"));
        }

        Logger licenseLogger = Logger.getLogger("com.welvitro.ccollab.license");
        safeRegisterMBean(mbs, new LoggerDynamicMBean(licenseLogger), generateMBeanName(cn, "Logging", "License Logger"));
        AppenderDynamicMBean licenseAppender = createAppenderMBean(licenseLogger, "CodeCollaboratorLicense");
        if (licenseAppender != null) {
            safeRegisterMBean(mbs, licenseAppender, generateMBeanName(cn, "Logging", "License Log"));
        }
    }

    /**
     * The parameter receives whichever logger the caller passes, root or license. An
     * IntrospectionException is logged as a warning and any other Throwable as an error; both
     * yield null, which the caller treats as "skip this bean", so startup continues.
     */
    private AppenderDynamicMBean createAppenderMBean(Logger rootLogger, String name) {
        try {
            return new AppenderDynamicMBean(rootLogger.getAppender(name));
        } catch (IntrospectionException ie) {
            LOG.warn("Could not create MBean for log appender: " + name, ie);
        } catch(Throwable th) {
            LOG.error("Unexpected error creating MBean for log appender: " + name, th);
        }

        return null;
    }

    /**
     * The name is added to registeredMBeans only after registerMBean returns. A malformed name, a
     * duplicate (such as a second registration of the same context path), a registration error or
     * a non-compliant bean is logged and skipped instead of aborting startup. Runtime exceptions
     * other than NullPointerException still propagate.
     */
    private void safeRegisterMBean(MBeanServer server, Object bean, String name) {
        try {
            ObjectName oname = new ObjectName(name);
            if (LOG.isDebugEnabled())
                LOG.debug("Registering mbean: " + oname);
            server.registerMBean(bean, oname);
            registeredMBeans.add(oname);
        } catch (MalformedObjectNameException e) {
            LOG.warn("Could not register mbean: " + name, e);
        } catch (NullPointerException e) {
            LOG.warn("Could not register mbean: " + name, e);
        } catch (InstanceAlreadyExistsException e) {
            LOG.warn("Could not register mbean: " + name, e);
        } catch (MBeanRegistrationException e) {
            LOG.warn("Could not register mbean: " + name, e);
        } catch (NotCompliantMBeanException e) {
            LOG.warn("Could not register mbean: " + name, e);
        }
    }

    /**
     * Builds "domain:path=<context>,type=<type>" with both values concatenated unquoted. A context
     * containing a comma, equals sign or colon gives a malformed name, which safeRegisterMBean
     * logs and skips.
     */
    private String generateMBeanName(String context, String type) {
        return "com.welvitro.ccollab:path=" + context + ",type=" + type;
    }

    private String generateMBeanName(String context, String category, String type) {
        return "com.welvitro.ccollab:path=" + context + ",cat=" + category + ",type=" + type;
    }

    /**
     * Walks only the names that safeRegisterMBean recorded. A bean that is already gone or that
     * fails to deregister is logged, and the loop moves on to the next name.
     */
    private void safeUnregisterMBeans() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        for (ObjectName oname : registeredMBeans) {
            try {
                if (LOG.isDebugEnabled())
                    LOG.debug("Unregistering mbean: " + oname);
                mbs.unregisterMBean(oname);
            } catch (InstanceNotFoundException e) {
                LOG.warn("Could not unregister mbean: " + oname, e);
            } catch (MBeanRegistrationException e) {
                LOG.warn("Could not unregister mbean: " + oname, e);
            }
        }
    }

    /**
     * Logs the product name, the version joined to the build label with a dot, the JVM runtime
     * name and version, and the maximum and current heap in bytes. An unsupported JVM only logs an
     * error; startup goes on.
     */
    private void logStartupInfo() {
        Product product = Product.current;
        LOG.info("Starting " + product.getProductName() + " " +
                 product.getProductVersionNumber() + "." +
                 product.getProductInternalBuildLabel());
        LOG.info("Using " + System.getProperty("java.runtime.name") + ' ' +
                            System.getProperty("java.runtime.version"));
        LOG.info("VM Max Memory: " + Runtime.getRuntime().maxMemory());
        LOG.info("VM Current Memory: " + Runtime.getRuntime().totalMemory());

        if (!SmartBearUtils.isJvmSupported())
            LOG.error("This server is running on an unsupported Java Virtual Machine.");
    }

    /**
     * Reverses startup: MBeans are removed first, then the application is stopped, then the
     * counter is lowered by 1 using the key stored at initialization.
     */
    public void contextDestroyed(ServletContextEvent event)
    {
        LOG.info("Collaborator context destroyed.  Shutting down.");

        safeUnregisterMBeans();

        CodeCollaborator.getInstance().stop();

        SmartBearUtils.incrementSystemPropertyCounter(contextPathCounterProperty, -1);
        LOG.info("Finished shutting down.");
    }

    /**
     * Instance state filled during contextInitialized and read during contextDestroyed. It
     * therefore depends on the container calling both methods on the same listener object.
     */
    private HashSet<ObjectName> registeredMBeans = new HashSet<ObjectName>();
}
