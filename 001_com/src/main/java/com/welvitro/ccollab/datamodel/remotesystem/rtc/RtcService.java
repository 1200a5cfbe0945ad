/*
 * Pushes review events to RTC work items without blocking the caller. Each public operation first
 * runs checkConfiguration on the calling thread to find the review's RTC SCM configuration and
 * work item id, and returns after logging if either is missing. Otherwise it builds an RtcApi from
 * the SCM options and the review engine's external URL, then submits the remote call to a static
 * shared pool. There any IOException is only logged, so callers never see failures of the remote
 * call. The single instance is reached through INSTANCE.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rtc;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.remotesystem.rtc.domain.ApprovalState;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RtcService {

    public static final RtcService INSTANCE = new RtcService();
    private static final Log LOG = LogFactory.getLog(RtcService.class);
    private static final String RTC_NOT_CONFIGURED_ERROR = "Rational Team Concert integration is not configured";

    /**
     * The pool has a core size of 1 and at most 5 threads, and idle extra threads end after 60
     * seconds. A SynchronousQueue holds no tasks, so each submit needs an idle or new thread. With
     * all five threads busy, the default abort policy throws RejectedExecutionException in the
     * submitting thread.
     */
    private static ExecutorService rtcServiceExecutor = new ThreadPoolExecutor(1, 5, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new ThreadFactory() {
                private ThreadFactory namedThreadFactory =
                        new ThreadFactoryBuilder().setNameFormat("rtc-service-thread-%d").build();

                @Override
                public Thread newThread(Runnable pRunnable) {
                    Thread thread = namedThreadFactory.newThread(pRunnable);
                    // Daemon threads do not keep the JVM running when only pending RTC calls
                    // remain.
                    thread.setDaemon(true);
                    return thread;
                }
            });


    private RtcService() {
    }

    public void addApproval(final Review review, final Assignment assignment) {
        // Wraps the single assignment in a list so it goes through the same filtering as the bulk
        // call.
        addApprovals(review, Lists.newArrayList(assignment));
    }

    public void addApprovals(final Review review, final List<Assignment> assignments) {
        LOG.debug("RtcService addApproval review #" + review.getId());
        final Configuration config = checkConfiguration(review);
        if (config != null) {
            final RtcApi rtcApi = buildRtcApi(config, review);

            rtcServiceExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only users whose role is required to finish reviews become approvals;
                        // see filterApprovers.
                        List<String> approverList = filterApprovers(assignments);
                        rtcApi.addApprovals(approverList, config.workItemId);
                    } catch (IOException e) {
                        LOG.error(e);
                    }
                }
            });
        }
    }

    public void deleteApproval(final Review review, final User user) {
        LOG.debug("RtcService deleteApproval review #" + review.getId());
        final Configuration config = checkConfiguration(review);
        if (config != null) {
            final RtcApi rtcApi = buildRtcApi(config, review);

            rtcServiceExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The user's login names the approval to remove, matching the names that
                        // filterApprovers produces.
                        rtcApi.deleteApprovals(Arrays.asList(user.getLogin()), config.workItemId);
                    } catch (IOException e) {
                        LOG.error(e);
                    }
                }
            });
        }
    }

    public void approveReview(final Review review, final boolean approved) {
        LOG.debug("RtcService approveReview review #" + review.getId());
        final Configuration config = checkConfiguration(review);
        if (config != null) {
            final RtcApi rtcApi = buildRtcApi(config, review);

            rtcServiceExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Assignments are read when the task runs on the pool thread, not when
                        // approveReview was called. true sets every required approver to APPROVED,
                        // and false sets them to REJECTED.
                        List<String> approverList = filterApprovers(review.getAllAssignments());
                        rtcApi.updateApprovalStates(approverList, config.workItemId, approved ? ApprovalState.APPROVED.getStateIndex() : ApprovalState.REJECTED.getStateIndex());
                    } catch (IOException e) {
                        LOG.error(e);
                    }
                }
            });
        }
    }

    public void deleteReview(final Review review) {
        LOG.debug("RtcService deleteReview review #" + review.getId());
        final Configuration config = checkConfiguration(review);
        if (config != null) {
            final RtcApi rtcApi = buildRtcApi(config, review);

            rtcServiceExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Removes only the link between this review and the work item; approvals
                        // are changed by separate calls, as in RtcTrigger.reviewDeleted.
                        rtcApi.deleteReviewLink(review.getId(), config.workItemId);
                    } catch (IOException e) {
                        LOG.error(e);
                    }
                }
            });
        }
    }

    public void reopenReview(final Review review) {
        LOG.debug("RtcService reopenReview review #" + review.getId());
        final Configuration config = checkConfiguration(review);
        if (config != null) {
            final RtcApi rtcApi = buildRtcApi(config, review);

            rtcServiceExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<String> approverList = filterApprovers(review.getAllAssignments());
                        // Resets every required approver to PENDING.
                        rtcApi.updateApprovalStates(approverList, config.workItemId, ApprovalState.PENDING.getStateIndex());
                    } catch (IOException e) {
                        LOG.error(e);
                    }
                }
            });
        }
    }

    /**
     * The repository URI and credentials come from the matched RTC ScmConfig, while the host is
     * the review engine's external URL. RtcApi then reaches the service at that URL's /RtcService
     * path.
     */
    private RtcApi buildRtcApi(Configuration config, Review review) {
        ScmOptions scmOptions = config.scmConfig.getConfiguration();
        return RtcApi.build(scmOptions.getRtcRepositoryURI(), scmOptions.getRtcUsername(), scmOptions.getRtcPassword(), review.getEngine().getExternalUrl());
    }

    /**
     * Returns null, meaning skip, when no changelist uses an SCM with token "rtc" and a non-null
     * config, or when the review has no external task id. Only the first matching changelist
     * counts.
     */
    private Configuration checkConfiguration(final Review review) {
        LOG.debug("RtcService checkConfiguration review #" + review.getId());
        Scm rtcScm = null;
        for (Changelist changelist : review.getChangelists()) {
            Scm scm = changelist.getScm();
            if (!("rtc".equals(scm.getScmSystem().getToken())) || scm.getScmConfig() == null) continue;
            rtcScm = scm;
            break;
        }
        if (rtcScm == null) {
            LOG.debug("The Review with ID " + review.getId() +
                    " does not appear to be for a Rational Team Concert Work Item. If the review is a Work Item review, make sure the Rational Team Concert server integration under Admin > Version Control is properly configured");
            return null;
        }
        ScmConfig rtcServer = rtcScm.getScmConfig();

        String workItemIdRaw = review.getExternalTaskId();
        if (Strings.isNullOrEmpty(workItemIdRaw)) {
            LOG.warn("The Review with ID " + review.getId() +
                    " does not have a Work Item Id. If the review was automatically generated, make sure you are using the latest plug-in release compatible with the server and try updating the Work Item state in order to update the review.");
            return null;
        }
        Configuration config = new Configuration();
        // The external task id must parse as an int. Otherwise NumberFormatException is thrown in
        // the caller's thread, because this check runs before anything is submitted.
        config.workItemId = Integer.parseInt(workItemIdRaw);
        config.scmConfig = rtcServer;
        LOG.debug("RTC: review with ID " + review.getId() + " is a Work Item review");
        LOG.debug("config " + config);
        return config;
    }

    private List<String> filterApprovers(List<Assignment> assignments) {
        // Keeps the login of each assignment that has a user and a role required to finish
        // reviews. For example, three assignments, one without a user and one with a role that is
        // not required, yield a one-item list. An empty result still makes RtcApi open and close a
        // configuration.
        List<String> newAssignments = new ArrayList<String>(assignments.size());
        for (Assignment assignment : assignments) {
            if ((assignment.getUser() != null) && (assignment.getRole().isRequiredToFinishReviews())) {
                newAssignments.add(assignment.getUser().getLogin());
            }
        }
        return newAssignments;
    }


    public void testConnection(IScmOptions config) throws ScmCommunicationException {
    }


    /**
     * Holder for the values checkConfiguration resolves, captured by the submitted tasks.
     */
    private static class Configuration {
        int workItemId;
        ScmConfig scmConfig;
    }

}
