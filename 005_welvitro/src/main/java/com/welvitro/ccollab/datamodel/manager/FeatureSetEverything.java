/*
 * Base for the feature sets. It answers every capability flag with true and offers all four
 * database kinds and every registered SCM. It defines no token, name or sidebar HTML; the concrete
 * subclasses supply those. Subclasses switch features off by overriding single methods, so any
 * flag left alone stays enabled in every set built on this one.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base feature set with every feature enabled; subclasses switch individual features off. See the
 * {@link IFeatures} class for what each flag means.
 */
public abstract class FeatureSetEverything implements IFeatures
{
    /**
     * Names of the four database kinds, built once at class load. The list is unmodifiable because
     * the same instance is handed to every caller.
     */
    private final static List<String> ALL_DATABASE_TOKENS = Collections.unmodifiableList(Arrays.asList( //
            DatabaseManager.DB_HYPERSONIC.getDbName(), //
            DatabaseManager.DB_MYSQL.getDbName(), //
            DatabaseManager.DB_ORACLE.getDbName(), //
            DatabaseManager.DB_SQLSERVER.getDbName()));

    /**
     * Filled by the static block below from the SCM registry, so it follows that registry's size
     * and order rather than a fixed list.
     */
    private final static List<String> ALL_SCM_TOKENS;
    static
    {
        final List<String> allScmTokens = new ArrayList<String>();
        // Collects each registered SCM's token in the registry's iteration order; an empty
        // registry gives an empty list.
        for (final IScmSystem scmSystem : ScmUtils.SCMS)
        {
            allScmTokens.add(scmSystem.getToken());
        }
        // getSupportedScmTokens returns this list itself, so the unmodifiable wrapper keeps
        // callers from adding or removing tokens.
        ALL_SCM_TOKENS = Collections.unmodifiableList(allScmTokens);
    }

    public String getCreateUserSubtext()
    {
        // Help text for the user-creation form; the hosted set overrides it with null.
        return "Should be the same as your version control login.";
    }

    public boolean canChangePublicUrl()
    {
        return true;
    }

    public boolean canDisablePublicCreateUserForm()
    {
        return true;
    }

    public boolean canRestrictAccessToFixDefect()
    {
        return true;
    }

    public boolean canRestrictAccessToReviewContent()
    {
        return true;
    }

    public boolean canRestrictUploadToReviewContent()
    {
        return true;
    }

    public boolean canRestrictAccessToSystemDump()
    {
        return true;
    }

    public boolean canConfigureSmtpServer()
    {
        return true;
    }

    public boolean canConfigureLicensing()
    {
        return true;
    }

    public boolean supportsCombinedChangelistView()
    {
        return true;
    }

    public boolean supportsCustomizableNotifications()
    {
        return true;
    }

    public boolean supportsExternalAuthentication()
    {
        return true;
    }

    public boolean supportsMultipleWorkflows()
    {
        return true;
    }

    public boolean supportsServerSideTriggers()
    {
        return true;
    }

    public boolean supportsExternalLinks()
    {
        return true;
    }

    public boolean supportsFileArchiving()
    {
        return true;
    }

    public boolean supportsEnterpriseOrganization()
    {
        return true;
    }

    public boolean supportsGroups()
    {
        return true;
    }

    public boolean supportsSystemWideMessage()
    {
        return true;
    }

    public boolean supportsAttachUrl()
    {
        return true;
    }

    public boolean supportsReviewCustomFields()
    {
        return true;
    }

    public boolean supportsParticipantCustomFields()
    {
        return true;
    }

    public boolean supportsDefectCustomFields()
    {
        return true;
    }

    public boolean supportsStalledReviewNotifications()
    {
        return true;
    }

    public boolean supportsReviewDeadlines()
    {
        return true;
    }

    public boolean supportsDocumentReview()
    {
        return true;
    }

    /**
     * Returns the shared list, not a copy; Professional replaces it with a shorter fixed list.
     */
    public List<String> getSupportedScmTokens()
    {
        return ALL_SCM_TOKENS;
    }

    public List<String> getSupportedDatabaseTokens()
    {
        return ALL_DATABASE_TOKENS;
    }

    public boolean collectsMetrics()
    {
        return true;
    }
}
