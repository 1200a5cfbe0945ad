/*
 * Holds the server-wide settings plus the current user's profile, display defaults and
 * subscription lists as one value object that GWT RPC and the @Convert-driven converter can carry
 * to the client. A caller first fills a nested InitData with every value in a fixed parameter
 * order, then passes it to the public constructor, which copies each field across. After
 * construction the values are exposed only through getters, with no setters. Deprecated fields are
 * not part of InitData, so an object built that way keeps their field initializers or Java
 * defaults. The subscription lists and the DMUser pass by reference from InitData through to the
 * getters, so they are not copied anywhere along that path.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.VersionOrder;
import com.welvitro.collections.PathTree;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.TimeZone;

@Convertible
public class DMClientSystemGlobals implements IClientSystemGlobals, IsSerializable
{
    /**
     * Read back through shouldShowGroupSelect() rather than a get or is accessor.
     */
    @Convert
    private boolean showGroupSelect;

    @Convert
    private String createBugUrlTemplate;

    /**
     * Plural field fed by the singular InitData parameter systemWideWarning and labeled
     * systemWideWarning in toString, so search for both spellings when renaming.
     */
    @Convert(since = 8002)
    private String systemWideWarnings;

    @Convert
    private String systemWideMessage;

    @Convert
    private String defectLabelSingular;

    @Convert
    private String defectsLabelPlural;

    @Convert
    private String groupLabelSingular;

    @Convert
    private String groupsLabelPlural;

    @Deprecated
    @GwtTransient
    @Convert(deprecated = 7026)
    private boolean allowCombinedChangelistView = true;

    /**
     * Not part of InitData and read by no method here, so an object built through the public
     * constructor holds the initializer 15.
     */
    @Deprecated
    @Convert(deprecated = 6004)
    private int refreshInterval = 15;

    /**
     * Stored as the raw int from InitData; no range or sign check is made anywhere in this class.
     */
    @Convert
    private int reviewDeadlineDefault;

    @Convert
    private boolean allowMarkAllRead;

    /**
     * Not part of InitData and read by no method here, so the public constructor leaves it at the
     * empty-string initializer.
     */
    @Deprecated
    @Convert(deprecated = 7000)
    private String userLoginPrompt = "";

    @Convert
    private String serverGuid;

    /**
     * Stored by reference; getSelf returns this same DMUser instance, so a change made through it
     * is seen by every holder of this object.
     */
    @Convert(since = 6002)
    private DMUser self;

    @Convert
    private String fullName;

    @Convert
    private String phone;

    @Convert
    private String email;

    /**
     * Neither constructor assigns this and only getTimeZone reads it, so an object built from
     * InitData returns null there.
     */
    @Deprecated
    @Convert(deprecated = 7000)
    private TimeZone timeZone;

    @Convert
    private boolean tutorialMode;

    @Convert
    private boolean nextPageScrollMode;

    @Convert
    private PagedImageDiffZoomLevel diffViewerDefaultScale;

    @Convert
    private VersionOrder defaultVersionOrder;

    /**
     * Left at false by the InitData path and read by no method in this class.
     */
    @Deprecated
    @Convert(deprecated = 7200)
    private boolean defaultOlderOnRight;

    @Convert
    private PathTree.ChildrenStyle defaultTreeView;

    /**
     * Nine subscription lists follow, an author, file and template list for each of the moderator,
     * reviewer and observer roles; author and template lists hold Integer values, file lists hold
     * String values.
     */
    @Convert
    private ArrayList<Integer> moderatorAuthorSubscriptions;
    @Convert
    private ArrayList<String> moderatorFileSubscriptions;
    /**
     * Each of the three template lists carries the same later since value, unlike the author and
     * file lists beside them.
     */
    @Convert(since = 11100)
    private ArrayList<Integer> moderatorTemplateSubscriptions;
    @Convert
    private ArrayList<Integer> reviewerAuthorSubscriptions;
    @Convert
    private ArrayList<String> reviewerFileSubscriptions;
    @Convert(since = 11100)
    private ArrayList<Integer> reviewerTemplateSubscriptions;
    @Convert
    private ArrayList<Integer> observerAuthorSubscriptions;
    @Convert
    private ArrayList<String> observerFileSubscriptions;
    @Convert(since = 11100)
    private ArrayList<Integer> observerTemplateSubscriptions;

    /**
     * The three e-signature fields share one since value; eSignatureEnableStatus below is separate
     * and carries a later one.
     */
    @Convert(since = 7201)
    private boolean eSigsEnabled;

    @Convert(since = 7201)
    private String eSigsSignPrompt;

    @Convert(since = 7201)
    private String eSigsDeclinePrompt;

    /**
     * A single char whose allowed values are not checked here; the constructor copies whatever
     * InitData carries, including the char default if a caller passes it.
     */
    @Convert(since = 12500)
    private char eSignatureEnableStatus;

    /**
     * No-argument constructor for frameworks that create the object before filling it, as GWT RPC
     * does for IsSerializable types; fields without initializers stay null, false or 0 until then.
     */
    protected DMClientSystemGlobals()
    {
    }

    /**
     * Copies every InitData field one for one. Lists and the DMUser are stored as the same
     * references, so adding to a list after passing it into InitData shows up through this
     * object's getters.
     */
    public DMClientSystemGlobals(InitData initData)
    {
        this.showGroupSelect = initData.showGroupSelect;
        this.createBugUrlTemplate = initData.createBugUrlTemplate;
        this.systemWideWarnings = initData.systemWideWarnings;
        this.systemWideMessage = initData.systemWideMessage;
        this.defectLabelSingular = initData.defectLabelSingular;
        this.defectsLabelPlural = initData.defectsLabelPlural;
        this.groupLabelSingular = initData.groupLabelSingular;
        this.groupsLabelPlural = initData.groupsLabelPlural;
        this.reviewDeadlineDefault = initData.reviewDeadlineDefault;
        this.allowMarkAllRead = initData.allowMarkAllRead;

        this.serverGuid = initData.serverGuid;

        this.self = initData.self;
        this.fullName = initData.fullName;
        this.phone = initData.phone;
        this.email = initData.email;
        this.tutorialMode = initData.tutorialMode;
        this.defaultVersionOrder = initData.defaultVersionOrder;
        this.defaultTreeView = initData.defaultTreeView;
        this.moderatorAuthorSubscriptions = initData.moderatorAuthorSubscriptions;
        this.moderatorFileSubscriptions = initData.moderatorFileSubscriptions;
        this.moderatorTemplateSubscriptions = initData.moderatorTemplateSubscriptions;
        this.reviewerAuthorSubscriptions = initData.reviewerAuthorSubscriptions;
        this.reviewerFileSubscriptions = initData.reviewerFileSubscriptions;
        this.reviewerTemplateSubscriptions = initData.reviewerTemplateSubscriptions;
        this.observerAuthorSubscriptions = initData.observerAuthorSubscriptions;
        this.observerFileSubscriptions = initData.observerFileSubscriptions;
        this.observerTemplateSubscriptions = initData.observerTemplateSubscriptions;
        this.eSigsEnabled = initData.eSigsEnabled;

        this.eSignatureEnableStatus = initData.eSignatureEnableStatus;

        this.eSigsSignPrompt = initData.eSigsSignPrompt;
        this.eSigsDeclinePrompt = initData.eSigsDeclinePrompt;

        // These two are set last, matching their position at the end of the InitData parameter
        // list rather than their place among the field declarations.
        this.nextPageScrollMode = initData.nextPageScrollMode;
        this.diffViewerDefaultScale = initData.diffViewerDefaultScale;
    }

    /**
     * Returns the stored template unchanged; no placeholder substitution happens in this class.
     */
    @Override
    public String getCreateBugUrlTemplate()
    {
        return createBugUrlTemplate;
    }

    @Override
    public String getSystemWideWarnings()
    {
        return systemWideWarnings;
    }

    @Override
    public String getSystemWideMessage()
    {
        return systemWideMessage;
    }

    @Override
    public String getDefectLabelSingular()
    {
        return defectLabelSingular;
    }

    @Override
    public String getDefectsLabelPlural()
    {
        return defectsLabelPlural;
    }

    @Override
    public String getGroupLabelSingular()
    {
        return groupLabelSingular;
    }

    @Override
    public String getGroupsLabelPlural()
    {
        return groupsLabelPlural;
    }

    /**
     * The int comes straight from InitData, so callers get whatever unit and range the producer
     * used.
     */
    @Override
    public int getReviewDeadlineDefault()
    {
        return reviewDeadlineDefault;
    }

    @Override
    public boolean getAllowMarkAllRead()
    {
        return allowMarkAllRead;
    }

    @Override
    public String getServerGuid()
    {
        return serverGuid;
    }

    @Override
    public DMUser getSelf()
    {
        return self;
    }

    @Override
    public String getFullName()
    {
        return fullName;
    }

    @Override
    public String getPhone()
    {
        return phone;
    }

    @Override
    public String getEmail()
    {
        return email;
    }

    /**
     * Marked to silence the unused-declaration warning; returns the deprecated timeZone field,
     * which neither constructor sets.
     */
    @SuppressWarnings("UnusedDeclaration")
    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    @Override
    public boolean isTutorialMode()
    {
        return tutorialMode;
    }

    @Override
    public boolean isNextPageScrollMode()
    {
        return nextPageScrollMode;
    }

    @Override
    public PagedImageDiffZoomLevel getDiffViewerDefaultScale()
    {
        return diffViewerDefaultScale;
    }

    @Override
    public VersionOrder getDefaultVersionOrder()
    {
        return defaultVersionOrder;
    }

    @Override
    public PathTree.ChildrenStyle getDefaultTreeView()
    {
        return defaultTreeView;
    }

    /**
     * Returns the live list, not a copy: adding to or clearing it changes this object and the list
     * InitData was given, and it is null if InitData received null.
     */
    @Override
    public ArrayList<Integer> getModeratorAuthorSubscriptions()
    {
        return moderatorAuthorSubscriptions;
    }

    @Override
    public ArrayList<String> getModeratorFileSubscriptions()
    {
        return moderatorFileSubscriptions;
    }

    /**
     * Same live-list behavior as the other subscription getters, written on one line; null when
     * the caller passed null into InitData.
     */
    @Override
    public ArrayList<Integer> getModeratorTemplateSubscriptions() { return moderatorTemplateSubscriptions; }

    @Override
    public ArrayList<Integer> getReviewerAuthorSubscriptions()
    {
        return reviewerAuthorSubscriptions;
    }

    @Override
    public ArrayList<String> getReviewerFileSubscriptions()
    {
        return reviewerFileSubscriptions;
    }

    @Override
    public ArrayList<Integer> getReviewerTemplateSubscriptions() { return reviewerTemplateSubscriptions; }

    @Override
    public ArrayList<Integer> getObserverAuthorSubscriptions()
    {
        return observerAuthorSubscriptions;
    }

    @Override
    public ArrayList<String> getObserverFileSubscriptions()
    {
        return observerFileSubscriptions;
    }

    @Override
    public ArrayList<Integer> getObserverTemplateSubscriptions() { return observerTemplateSubscriptions; }

    @Override
    public boolean shouldShowGroupSelect()
    {
        return showGroupSelect;
    }

    @Override
    public boolean isESigsEnabled()
    {
        return eSigsEnabled;
    }

    /**
     * Returns the raw char as received; this class gives its values no meaning, so callers
     * interpret it.
     */
    @Override
    public char getESignatureEnableStatus()
    {
        return eSignatureEnableStatus;
    }

    @Override
    public String getESigsDeclinePrompt()
    {
        return eSigsDeclinePrompt;
    }

    @Override
    public String getESigsSignPrompt()
    {
        return eSigsSignPrompt;
    }

    /**
     * Builds a labeled dump of most fields through ToStringBuilder; the deprecated fields are left
     * out, and the list fields print whatever their own toString gives, including null.
     */
    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("showGroupSelect", showGroupSelect);
        builder.append("createBugUrlTemplate", createBugUrlTemplate);
        builder.append("systemWideWarning", systemWideWarnings);
        builder.append("systemWideMessage", systemWideMessage);
        builder.append("defectLabelSingular", defectLabelSingular);
        builder.append("defectsLabelPlural", defectsLabelPlural);
        builder.append("groupLabelSingular", groupLabelSingular);
        builder.append("groupsLabelPlural", groupsLabelPlural);
        builder.append("reviewDeadlineDefault", reviewDeadlineDefault);
        builder.append("allowMarkAllRead", allowMarkAllRead);
        builder.append("serverGuid", serverGuid);
        builder.append("self", self);
        builder.append("fullName", fullName);
        builder.append("phone", phone);
        builder.append("email", email);
        builder.append("tutorialMode", tutorialMode);
        builder.append("defaultVersionOrder", defaultVersionOrder);
        builder.append("defaultTreeView", defaultTreeView);
        builder.append("moderatorAuthorSubscriptions", moderatorAuthorSubscriptions);
        builder.append("moderatorFileSubscriptions", moderatorFileSubscriptions);
        builder.append("moderatorTemplateSubscriptions", moderatorTemplateSubscriptions);
        builder.append("reviewerAuthorSubscriptions", reviewerAuthorSubscriptions);
        builder.append("reviewerFileSubscriptions", reviewerFileSubscriptions);
        builder.append("reviewerTemplateSubscriptions", reviewerTemplateSubscriptions);
        builder.append("observerAuthorSubscriptions", observerAuthorSubscriptions);
        builder.append("observerFileSubscriptions", observerFileSubscriptions);
        builder.append("observerTemplateSubscriptions", observerTemplateSubscriptions);
        builder.append("eSigsEnabled", eSigsEnabled);
        builder.append("eSigsSignPrompt", eSigsSignPrompt);
        builder.append("eSigsDeclinePrompt", eSigsDeclinePrompt);
        builder.append("nextPageScrollMode", nextPageScrollMode);
        builder.append("diffViewerDefaultScale", diffViewerDefaultScale);        
        return builder.toString();
    }

    /**
     * Immutable parameter bundle for the public constructor. Its fields are private and it has no
     * getters, but the enclosing class reads them directly because Java lets an outer class reach
     * a nested class's private members.
     */
    public static class InitData
    {
        private final boolean showGroupSelect;
        private final String createBugUrlTemplate;
        private final String systemWideWarnings;
        private final String systemWideMessage;
        private final String defectLabelSingular;
        private final String defectsLabelPlural;
        private final String groupLabelSingular;
        private final String groupsLabelPlural;
        private final int reviewDeadlineDefault;
        private final boolean allowMarkAllRead;
        private final String serverGuid;
        private final DMUser self;
        private final String fullName;
        private final String phone;
        private final String email;
        private final boolean tutorialMode;
        private final boolean nextPageScrollMode;
        private final PagedImageDiffZoomLevel diffViewerDefaultScale;
        private final VersionOrder defaultVersionOrder;
        private final PathTree.ChildrenStyle defaultTreeView;
        private final ArrayList<Integer> moderatorAuthorSubscriptions;
        private final ArrayList<String> moderatorFileSubscriptions;
        private final ArrayList<Integer> moderatorTemplateSubscriptions;
        private final ArrayList<Integer> reviewerAuthorSubscriptions;
        private final ArrayList<String> reviewerFileSubscriptions;
        private final ArrayList<Integer> reviewerTemplateSubscriptions;
        private final ArrayList<Integer> observerAuthorSubscriptions;
        private final ArrayList<String> observerFileSubscriptions;
        private final ArrayList<Integer> observerTemplateSubscriptions;
        private final boolean eSigsEnabled;
        private final char eSignatureEnableStatus;
        private final String eSigsSignPrompt;
        private final String eSigsDeclinePrompt;

        /**
         * Arguments are positional and many share a type, mostly String and boolean, so swapping
         * two of them still compiles. The order also differs from the field order: the e-signature
         * values come before nextPageScrollMode and diffViewerDefaultScale, which close the list.
         * No null or range checks are made.
         */
        public InitData(boolean showGroupSelect,
                        String createBugUrlTemplate,
                        String systemWideWarning,
                        String systemWideMessage,
                        String defectLabelSingular,
                        String defectsLabelPlural,
                        String groupLabelSingular,
                        String groupsLabelPlural,
                        int reviewDeadlineDefault,
                        boolean allowMarkAllRead,
                        String serverGuid,
                        DMUser self,
                        String fullName,
                        String phone,
                        String email,
                        boolean tutorialMode,
                        VersionOrder defaultVersionOrder,
                        PathTree.ChildrenStyle defaultTreeView,
                        ArrayList<Integer> moderatorAuthorSubscriptions,
                        ArrayList<String> moderatorFileSubscriptions,
                        ArrayList<Integer> moderatorTemplateSubscriptions,
                        ArrayList<Integer> reviewerAuthorSubscriptions,
                        ArrayList<String> reviewerFileSubscriptions,
                        ArrayList<Integer> reviewerTemplateSubscriptions,
                        ArrayList<Integer> observerAuthorSubscriptions,
                        ArrayList<String> observerFileSubscriptions,
                        ArrayList<Integer> observerTemplateSubscriptions,
                        boolean eSigsEnabled,
                        char eSignatureEnableStatus,
                        String eSigsSignPrompt,
                        String eSigsDeclinePrompt,
                        boolean nextPageScrollMode,
                        PagedImageDiffZoomLevel diffViewerDefaultScale)
        {
            this.showGroupSelect = showGroupSelect;
            this.createBugUrlTemplate = createBugUrlTemplate;
            // The singular parameter systemWideWarning feeds the plural field systemWideWarnings.
            this.systemWideWarnings = systemWideWarning;
            this.systemWideMessage = systemWideMessage;
            this.defectLabelSingular = defectLabelSingular;
            this.defectsLabelPlural = defectsLabelPlural;
            this.groupLabelSingular = groupLabelSingular;
            this.groupsLabelPlural = groupsLabelPlural;
            this.reviewDeadlineDefault = reviewDeadlineDefault;
            this.allowMarkAllRead = allowMarkAllRead;
            this.serverGuid = serverGuid;
            this.self = self;
            this.fullName = fullName;
            this.phone = phone;
            this.email = email;
            this.tutorialMode = tutorialMode;
            this.defaultVersionOrder = defaultVersionOrder;
            this.defaultTreeView = defaultTreeView;
            this.moderatorAuthorSubscriptions = moderatorAuthorSubscriptions;
            this.moderatorFileSubscriptions = moderatorFileSubscriptions;
            this.moderatorTemplateSubscriptions = moderatorTemplateSubscriptions;
            this.reviewerAuthorSubscriptions = reviewerAuthorSubscriptions;
            this.reviewerFileSubscriptions = reviewerFileSubscriptions;
            this.reviewerTemplateSubscriptions = reviewerTemplateSubscriptions;
            this.observerAuthorSubscriptions = observerAuthorSubscriptions;
            this.observerFileSubscriptions = observerFileSubscriptions;
            this.observerTemplateSubscriptions = observerTemplateSubscriptions;
            this.eSigsEnabled = eSigsEnabled;
            this.eSignatureEnableStatus = eSignatureEnableStatus;
            this.eSigsSignPrompt = eSigsSignPrompt;
            this.eSigsDeclinePrompt = eSigsDeclinePrompt;
            this.nextPageScrollMode = nextPageScrollMode;
            this.diffViewerDefaultScale = diffViewerDefaultScale;
        }
    }
}
