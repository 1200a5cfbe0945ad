/*
 * Translates review events into Rational Team Concert work item updates through one shared
 * instance. Each public update method resolves the review's RTC server and work item id with
 * checkConfiguration, returns after logging when either is missing, and otherwise runs the
 * matching task synchronously. The connection is a lazily built dynamic proxy around
 * RtcConnectionImpl that logs missing RTC client libraries and undeclared failures at debug level
 * and returns null, except that unchecked failures of testConnection are passed on to its caller.
 */
package com.welvitro.ccollab.datamodel.rtc;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.cmdline.ScmCommunicationException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RtcService {

    /**
     * Fully qualified name for the LinkType used to link a review to an RTC Work Item.
     */
    public static final String RELATED_REVIEW_LINK_TYPE =
            "com.welvitro.collaborator.rtc.process.relatedReview";

    /**
     * AbstractTask.run obtains its connection through this instance, so every task reuses the same
     * proxy.
     */
    public static final RtcService INSTANCE = new RtcService();

    private static final Log LOG = LogFactory.getLog(RtcService.class);

    private static final String RTC_NOT_CONFIGURED_ERROR = "Rational Team Concert integration is not configured";

    private RtcConnection connection;

    private RtcService() {
    }

    /**
     * Wraps the single assignment in a one-element list; AddApprovalTask still drops it unless its
     * user's role is required to finish reviews.
     */
    public void addApproval(Review review, Assignment assignment) {
        addApprovals(review, Lists.newArrayList(assignment));
    }

    public void addApprovals(Review review, List<Assignment> assignments) {
        Configuration config = checkConfiguration(review);
        if (config == null) {
            return;
        }
        AddApprovalTask task = new AddApprovalTask(config.workItemId, config.scmConfig, assignments);
        task.run();
    }

    public void deleteApproval(Review review, User assignment) {
        Configuration config = checkConfiguration(review);
        if (config == null) {
            return;
        }
        DeleteApprovalTask task = new DeleteApprovalTask(config.workItemId, config.scmConfig, assignment);

        task.run();
    }

    public void approveReview(Review review, boolean approved) {
        Configuration config = checkConfiguration(review);
        if (config == null) {
            return;
        }

        // A false flag maps to REJECTED, never PENDING; PENDING is used only by reopenReview.
        ApproveWorkItemTask.StateType state = approved ?
                ApproveWorkItemTask.StateType.APPROVED : ApproveWorkItemTask.StateType.REJECTED;

        ApproveWorkItemTask task = new ApproveWorkItemTask(config.workItemId, config.scmConfig, review, state);
        task.run();
    }

    public void deleteReview(Review review) {
        Configuration config = checkConfiguration(review);
        if (config == null) {
            return;
        }

        DeleteReviewTask task = new DeleteReviewTask(config.workItemId, config.scmConfig, review);

        task.run();
    }

    /**
     * Sets the review approvals of a reopened review back to pending.
     */
    public void reopenReview(Review review) {
        Configuration config = checkConfiguration(review);
        if (config == null) {
            return;
        }

        ApproveWorkItemTask task = new ApproveWorkItemTask(config.workItemId, config.scmConfig, review, ApproveWorkItemTask.StateType.PENDING);
        task.run();
    }

    /**
     * Picks the first changelist whose SCM token is "rtc" and which has a server configuration,
     * skipping all others; e.g. a review with a Git changelist followed by a configured rtc
     * changelist resolves to the rtc one. Returns null, with a log message, when no such
     * changelist exists or the review has no external task id.
     */
    private Configuration checkConfiguration(Review review) {
        Scm rtcScm = null;

        for (Changelist changelist : review.getChangelists()) {
            Scm scm = changelist.getScm();
            if ("rtc".equals(scm.getScmSystem().getToken())) {
                if (scm.getScmConfig() != null) {
                    rtcScm = scm;
                    break;
                }
            }
        }

        if (rtcScm == null) {
            LOG.debug("The Review with ID " + review.getId() + " does not appear to be for a Rational Team Concert Work Item." +
                    " If the review is a Work Item review, make sure the Rational Team Concert server integration under" +
                    " Admin > Version Control is properly configured");
            return null;
        }

        ScmConfig rtcServer = rtcScm.getScmConfig();

        String workItemIdRaw = review.getExternalTaskId();
        if (Strings.isNullOrEmpty(workItemIdRaw)) {
            LOG.warn("The Review with ID " + review.getId() + " does not have a Work Item Id. If the review was automatically generated, make sure you are using the " +
                    "latest plug-in release compatible with the server and try updating the Work Item state in order to update the review.");
            return null;
        }

        Configuration config = new Configuration();
        // The external task id must be a decimal integer: "123" becomes work item 123, while a
        // non-numeric value throws NumberFormatException out of the calling public method.
        config.workItemId = Integer.parseInt(workItemIdRaw);
        config.scmConfig = rtcServer;

        return config;
    }

    /**
     * Tests if it's possible to login into the Rational Team Server with the
     * specified settings
     *
     * @param config the Configuration model object with the details about how
     *               to connect.
     * @throws ScmCommunicationException if it was not possible to connect with
     *                                   the server
     */
    public void testConnection(IScmOptions config) throws ScmCommunicationException {
        try {
            if (getConnectionOrFail() == null) {
                throw new ScmCommunicationException("Could not get a successfull connection to Rational Team  Concert, please check the server logs.");
            }
            // The proxy rethrows ScmCommunicationException and unchecked failures for this method,
            // so they reach the caller instead of being logged.
            connection.testConnection(config);
        } catch (NoClassDefFoundError e) {
            // Raised when the RTC classes cannot be loaded, either while building the proxy or,
            // rethrown by invoke, during the call itself.
            throw new ScmCommunicationException("The Rational Team Concert Plain Java Cliente libraries could not be found.", e);
        }
    }

    /**
     * @return the instance of the RtcConnection in charge of connecting with
     * the Rational Team Server instance
     */
    public RtcConnection getConnection() {
        try {
            return getConnectionOrFail();
        } catch (NoClassDefFoundError e) {
            // Missing RTC libraries are logged only at debug level; callers get null instead of an
            // error.
            LOG.debug(RTC_NOT_CONFIGURED_ERROR, e);
            return null;
        }
    }

    /**
     * @return the instance of the RtcConnection bean
     * @throws NoClassDefFoundError if the plugin libraries were not found in
     *                              the classpath
     */
    private RtcConnection getConnectionOrFail() throws NoClassDefFoundError {
        // Creating the handler instantiates RtcConnectionImpl, so a missing RTC class raises
        // NoClassDefFoundError here and leaves connection null, letting a later call try again.
        if (connection == null) {
            InvocationHandler handler = new InvocationHandler() {
                RtcConnectionImpl impl = new RtcConnectionImpl();

                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    try {
                        // Every interface call is forwarded reflectively to the single
                        // RtcConnectionImpl held by this handler.
                        return method.invoke(impl, args);
                    } catch (NoClassDefFoundError e) {
                        LOG.debug(RTC_NOT_CONFIGURED_ERROR, e);
                    } catch (InvocationTargetException e) {
                        // Exceptions thrown by the implementation arrive wrapped; the cause is
                        // unwrapped and rethrown when the interface method declares a matching
                        // type, e.g. a TeamRepositoryException from login or a
                        // ScmCommunicationException from testConnection.
                        Throwable cause = e.getCause();
                        Class<?>[] exceptions = method.getExceptionTypes();

                        if (exceptions != null && exceptions.length > 0) {
                            for (Class<?> type : exceptions) {
                                if (type.isAssignableFrom(cause.getClass())) {
                                    throw cause;
                                }
                            }
                        }

                        // Unchecked causes are rethrown only for testConnection, so
                        // RtcService.testConnection can report them; from login a RuntimeException
                        // falls through to the debug log below.
                        if ("testConnection".equals(method.getName())
                                && (cause instanceof Error || cause instanceof RuntimeException)) {
                            throw cause;
                        }

                        LOG.debug(RTC_NOT_CONFIGURED_ERROR, e);
                    }
                    // Any other failure outside testConnection is logged at debug level and gives null. AbstractTask.run
                    // checks for that null.
                    return null;
                }
            };

            connection = (RtcConnection) Proxy.
                    newProxyInstance(RtcService.class.getClassLoader(),
                            new Class[]{RtcConnection.class},
                            handler);
        }

        return connection;
    }

    /**
     * Result of checkConfiguration: the parsed work item id and the server configuration of the
     * chosen rtc changelist.
     */
    private static class Configuration {
        int workItemId;
        ScmConfig scmConfig;
    }
}
