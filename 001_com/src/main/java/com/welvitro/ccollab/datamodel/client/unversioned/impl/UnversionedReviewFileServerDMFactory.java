/*
 * Builds the server-side data model for one file in an unversioned review. The public constructors
 * cover two cases: one takes an initial locator and a promote flag, the other takes a required
 * update token and neither. When promote is set, the base factory is given the file history's
 * current real version instead of the requested one, and the initial locator is moved from the
 * requested version to that latest version. build collects the review phase, access, assigned
 * users sorted by display name and the resolved locator, and combines them with the base init
 * data.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Strings;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.ReviewFileServerDMFactory;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnversionedReviewFileServerDMFactory extends ReviewFileServerDMFactory
{
    private static final Log LOG = LogFactory.getLog(UnversionedReviewFileServerDMFactory.class);

    /**
     * The version the caller asked for, kept even when promotion hands a different version to the
     * superclass, because the locator is expressed against it.
     */
    private final Version initialVersion;
    private final ILocator initialLocator;
    private final boolean promote;

    public UnversionedReviewFileServerDMFactory(User currentUser, Review review, Version version, ILocator initialLocator, boolean promote,
        LogicalFileHistory history, String clientGuid)
    {
        // Passes a null update token.
        this(currentUser, review, version, initialLocator, promote, history, clientGuid, null);
    }

    public UnversionedReviewFileServerDMFactory(User currentUser, Review review, Version version,
                                                LogicalFileHistory history, String clientGuid, String updateToken)
    {
        // Passes no initial locator and disables promotion; the assert checks the token is
        // non-null only when assertions are enabled.
        this(currentUser, review, version, null, false, history, clientGuid, updateToken);
        assert updateToken != null;
    }

    private UnversionedReviewFileServerDMFactory(User currentUser, Review review, Version version, ILocator initialLocator,
        boolean promote, LogicalFileHistory history, String clientGuid, String updateToken)
    {
        // With promote set, the superclass works on the latest version, and initialVersion still
        // records where initialLocator came from.
        super(currentUser, review, promote ? history.getCurrent().getRealVersion() : version, history, clientGuid,
            review.getEngine().getServerBuild(), updateToken);
        initialVersion = version;
        this.initialLocator = initialLocator;
        this.promote = promote;
    }

    @Override
    protected DMUnversionedContributor newContributor(User user)
    {
        // An empty email address is passed as null, so contributors never carry an empty email
        // string.
        return new DMUnversionedContributor(getContributorInitData(user), Strings.emptyToNull(user.getEmail()));
    }


    /**
     * Resolves the locator to open the file at: unchanged unless promoting, otherwise mapped to
     * the latest logical version.
     */
    private ILocator getInitialLocator()
    {
        ILocator initialLocator;
        // Promotion needs both a locator and the promote flag; in every other case the stored
        // locator, possibly null, is returned as is.
        if (this.initialLocator != null && promote)
        {
            LogicalVersion latestVersion = history.getCurrent();
            // If a chat thread already sits at this location in the requested version, the first
            // one's own locator for the latest version is used, which keeps the file opening on
            // that thread.
            ChatThread convo = SmartBearUtils.getFirstObject(threads.getThreads(initialVersion, this.initialLocator));
            if (convo != null)
            {
                initialLocator = convo.getAllLocators().get(latestVersion.getId());
            }
            else
            {
                ILocator promotedLocator = null;
                try
                {
                    // With no thread, the locator is mapped from the requested version's logical
                    // version to the latest one.
                    promotedLocator = threadFactory.mapLocator(this.initialLocator,
                    history.getLogicalVersion(initialVersion), latestVersion);
                }
                catch (IOException e)
                {
                    LOG.debug("Unable to promote locator " + this.initialLocator, e);
                    // If mapping fails, the unpromoted locator is used, so the file still opens,
                    // possibly at a position from the older version.
                    promotedLocator = this.initialLocator;
                }
                initialLocator = promotedLocator;
            }
        }
        else
        {
            initialLocator = this.initialLocator;
        }
        return initialLocator;
    }

    @Override
    public DMUnversionedReviewFile build()
    {
        Phase phase = review.getPhase();
        ReviewAccess reviewAccess = review.getReviewAccess();

        List<Assignment> assignments = review.getUserAssignments();
        List<IUser> users = new ArrayList<IUser>();
        for (Assignment assignment : assignments)
        {
            User user = assignment.getUser();
            // Assignments with no user are skipped.
            if (user != null)
            {
                DMUser dmUser = new DMUser(new DMUser.InitData(user.getId(), user.getDisplayName()));
                users.add(dmUser);
            }
        }
        // String.compareTo is case-sensitive, so "Zed" sorts before "adam".
        Collections.sort(users, new Comparator<IUser>()
        {
            @Override
            public int compare(IUser o1, IUser o2)
            {
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }

        });
        ILocator initialLocator = getInitialLocator();

        return new DMUnversionedReviewFile(getInitData(), phase, reviewAccess, users, initialLocator);
    }
}
