/*
 * Holds system-wide settings and details of the current user as one serializable object, so a
 * single value can carry both to the client through GWT RPC and the Convert library. Values are
 * first gathered into the nested InitData holder, and the public constructor then copies them
 * field by field; the protected no-argument constructor leaves every field at its default or
 * initializer for deserialization to fill. Nothing in the class changes a field after
 * construction, and the getters hand back the stored references themselves, including the
 * subscription lists. Deprecated fields are not set by the InitData path, so they keep their
 * initializers or defaults there.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IClientSystemGlobals;
import com.welvitro.ccollab.datamodel.client.VersionOrder;
import com.welvitro.collections.PathTree;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Implements IClientSystemGlobals as a plain value holder: every interface getter reads one field
 * directly and none of them computes or converts anything.
 */
@Convertible
public class DMClientSystemGlobals implements IClientSystemGlobals, IsSerializable {

    /**
     * Parameter object for the public constructor. Its fields are private with no getters; the
     * enclosing class reads them directly, which Java allows for a nested class. Every field is
     * final, so an instance cannot change once built.
     */
    public static class InitData {
        private final boolean showGroupSelect;
        private final String createBugUrlTemplate;
        private final String systemWideWarnings;
        private final String systemWideMessage;
        private final String defectLabelSingular;
        private final String defectsLabelPlural;
        private final String groupLabelSingular;
        private final String groupsLabelPlural;
        private final String selectGroupPrompt;
        private final int reviewDeadlineDefault;
        private final boolean allowMarkAllRead;
        private final String serverGuid;
        private final DMUser self;
        private final String fullName;
        private final String phone;
        private final String email;
        private final boolean tutorialMode;
        private final VersionOrder defaultVersionOrder;
        private final PathTree.ChildrenStyle defaultTreeView;
        private final ArrayList<Integer> moderatorAuthorSubscriptions;
        private final ArrayList<String> moderatorFileSubscriptions;
        private final ArrayList<Integer> reviewerAuthorSubscriptions;
        private final ArrayList<String> reviewerFileSubscriptions;
        private final ArrayList<Integer> observerAuthorSubscriptions;
        private final ArrayList<String> observerFileSubscriptions;
        private final boolean eSigsEnabled;
        private final String eSigsSignPrompt;
        private final String eSigsDeclinePrompt;

        /**
         * Arguments are matched by position only, and many neighbours share a type (several
         * Strings in a row, and three pairs of Integer and String lists), so swapping two of them
         * still compiles and silently stores each value under the other's name.
         */
        public InitData(boolean showGroupSelect, String createBugUrlTemplate, String systemWideWarning, String systemWideMessage,
                String defectLabelSingular, String defectsLabelPlural, String groupLabelSingular, String groupsLabelPlural,
                String selectGroupPrompt, int reviewDeadlineDefault, boolean allowMarkAllRead, String serverGuid, DMUser self,
                String fullName, String phone, String email, boolean tutorialMode, VersionOrder defaultVersionOrder,
                PathTree.ChildrenStyle defaultTreeView, ArrayList<Integer> moderatorAuthorSubscriptions,
                ArrayList<String> moderatorFileSubscriptions, ArrayList<Integer> reviewerAuthorSubscriptions,
                ArrayList<String> reviewerFileSubscriptions, ArrayList<Integer> observerAuthorSubscriptions,
                ArrayList<String> observerFileSubscriptions, boolean eSigsEnabled, String eSigsSignPrompt, String eSigsDeclinePrompt) {
            this.showGroupSelect = showGroupSelect;
            this.createBugUrlTemplate = createBugUrlTemplate;
            // The parameter is named systemWideWarning while the field is systemWideWarnings, so
            // no this qualifier is needed to tell them apart here.
            systemWideWarnings = systemWideWarning;
            this.systemWideMessage = systemWideMessage;
            this.defectLabelSingular = defectLabelSingular;
            this.defectsLabelPlural = defectsLabelPlural;
            this.groupLabelSingular = groupLabelSingular;
            this.groupsLabelPlural = groupsLabelPlural;
            this.selectGroupPrompt = selectGroupPrompt;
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
            this.reviewerAuthorSubscriptions = reviewerAuthorSubscriptions;
            this.reviewerFileSubscriptions = reviewerFileSubscriptions;
            this.observerAuthorSubscriptions = observerAuthorSubscriptions;
            this.observerFileSubscriptions = observerFileSubscriptions;
            this.eSigsEnabled = eSigsEnabled;
            this.eSigsSignPrompt = eSigsSignPrompt;
            this.eSigsDeclinePrompt = eSigsDeclinePrompt;
        }
    }

    /**
     * Fields marked with Convert are the ones the Convert library handles; the since and
     * deprecated numbers on some of them are passed to that library as given.
     */
    @Convert private boolean showGroupSelect;
    @Convert private String createBugUrlTemplate;
    @Convert(since = 8002) private String systemWideWarnings;
    @Convert private String systemWideMessage;
    @Convert private String defectLabelSingular;
    @Convert private String defectsLabelPlural;
    @Convert private String groupLabelSingular;
    @Convert private String groupsLabelPlural;
    @Convert private String selectGroupPrompt;
    /**
     * GwtTransient keeps this field out of GWT RPC serialization. No constructor or getter here
     * touches it, so it always holds its initializer value of true.
     */
    @GwtTransient @Deprecated @Convert(deprecated = 7026) private boolean allowCombinedChangelistView = true; // TODO remove
    /**
     * Not assigned by either constructor, so an instance keeps the initializer value of 15 unless
     * something outside this class writes the field.
     */
    @Deprecated @Convert(deprecated = 6004) private int refreshInterval = 15; //TODO remove
    @Convert private int reviewDeadlineDefault;
    @Convert private boolean allowMarkAllRead;
    /**
     * Starts as an empty string and is never assigned by the constructors.
     */
    @Deprecated @Convert(deprecated = 7000) private String userLoginPrompt = ""; // TODO remove

    @Convert private String serverGuid;
    /**
     * The user record for whoever these globals were built for; fullName, phone and email below
     * are stored separately and are not derived from it.
     */
    @Convert(since = 6002) private DMUser self;
    @Convert private String fullName;
    @Convert private String phone;
    @Convert private String email;
    /**
     * Neither constructor sets this field, so it stays null unless it is filled in from outside
     * the constructors.
     */
    @Deprecated @Convert(deprecated = 7000) private TimeZone timeZone;
    @Convert private boolean tutorialMode;
    @Convert private VersionOrder defaultVersionOrder;
    @Deprecated @Convert(deprecated = 7200) private boolean defaultOlderOnRight; // TODO remove
    @Convert private PathTree.ChildrenStyle defaultTreeView;
    /**
     * The subscription lists come in one pair per role (moderator, reviewer, observer): author
     * subscriptions hold Integer values and file subscriptions hold String values.
     */
    @Convert private ArrayList<Integer> moderatorAuthorSubscriptions;
    @Convert private ArrayList<String> moderatorFileSubscriptions;
    @Convert private ArrayList<Integer> reviewerAuthorSubscriptions;
    @Convert private ArrayList<String> reviewerFileSubscriptions;
    @Convert private ArrayList<Integer> observerAuthorSubscriptions;
    @Convert private ArrayList<String> observerFileSubscriptions;
    @Convert(since = 7201) private boolean eSigsEnabled;
    @Convert(since = 7201) private String eSigsSignPrompt;
    @Convert(since = 7201) private String eSigsDeclinePrompt;

    // GWT
    protected DMClientSystemGlobals() { }

    /**
     * Copies each InitData field in turn. The lists and the DMUser are stored by reference, not
     * copied, so this object and the InitData share the same instances.
     */
    public DMClientSystemGlobals(InitData initData) {
        this.showGroupSelect = initData.showGroupSelect;
        this.createBugUrlTemplate = initData.createBugUrlTemplate;
        this.systemWideWarnings = initData.systemWideWarnings;
        this.systemWideMessage = initData.systemWideMessage;
        this.defectLabelSingular = initData.defectLabelSingular;
        this.defectsLabelPlural = initData.defectsLabelPlural;
        this.groupLabelSingular = initData.groupLabelSingular;
        this.groupsLabelPlural = initData.groupsLabelPlural;
        this.selectGroupPrompt = initData.selectGroupPrompt;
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
        this.reviewerAuthorSubscriptions = initData.reviewerAuthorSubscriptions;
        this.reviewerFileSubscriptions = initData.reviewerFileSubscriptions;
        this.observerAuthorSubscriptions = initData.observerAuthorSubscriptions;
        this.observerFileSubscriptions = initData.observerFileSubscriptions;
        this.eSigsEnabled = initData.eSigsEnabled;
        this.eSigsSignPrompt = initData.eSigsSignPrompt;
        this.eSigsDeclinePrompt = initData.eSigsDeclinePrompt;
    }


    @Override
    public String getCreateBugUrlTemplate() {
        return createBugUrlTemplate;
    }

    @Override
    public String getSystemWideWarnings() {
        return systemWideWarnings;
    }

    @Override
    public String getSystemWideMessage() {
        return systemWideMessage;
    }

    @Override
    public String getDefectLabelSingular() {
        return defectLabelSingular;
    }

    @Override
    public String getDefectsLabelPlural() {
        return defectsLabelPlural;
    }
    

    @Override
    public String getGroupLabelSingular() {
        return groupLabelSingular;
    }

    @Override
    public String getGroupsLabelPlural() {
        return groupsLabelPlural;
    }

    @Override
    public String getSelectGroupPrompt() {
        return selectGroupPrompt;
    }

    /**
     * Returned as stored; nothing here checks its range, so zero or a negative number passes
     * straight through to callers.
     */
    @Override
    public int getReviewDeadlineDefault() {
        return reviewDeadlineDefault;
    }

    /**
     * Uses the get prefix rather than is for a boolean because that is the name
     * IClientSystemGlobals declares and this method overrides.
     */
    @Override
    public boolean getAllowMarkAllRead() {
        return allowMarkAllRead;
    }

    @Override
    public String getServerGuid() {
        return serverGuid;
    }

    @Override
    public DMUser getSelf() {
        return self;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public String getEmail() {
        return email;
    }

    /**
     * Has no Override annotation, unlike the getters around it. On an instance built from InitData
     * it returns null, because that constructor never assigns timeZone.
     */
    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    @Override
    public boolean isTutorialMode() {
        return tutorialMode;
    }

    @Override
    public VersionOrder getDefaultVersionOrder() {
        return defaultVersionOrder;
    }

    @Override
    public PathTree.ChildrenStyle getDefaultTreeView() {
        return defaultTreeView;
    }

    /**
     * Returns the live list, not a copy; adding or removing entries changes what every other
     * holder of this object, and the InitData it came from, will see.
     */
    @Override
    public ArrayList<Integer> getModeratorAuthorSubscriptions() {
        return moderatorAuthorSubscriptions;
    }

    @Override
    public ArrayList<String> getModeratorFileSubscriptions() {
        return moderatorFileSubscriptions;
    }

    @Override
    public ArrayList<Integer> getReviewerAuthorSubscriptions() {
        return reviewerAuthorSubscriptions;
    }

    @Override
    public ArrayList<String> getReviewerFileSubscriptions() {
        return reviewerFileSubscriptions;
    }

    @Override
    public ArrayList<Integer> getObserverAuthorSubscriptions() {
        return observerAuthorSubscriptions;
    }

    @Override
    public ArrayList<String> getObserverFileSubscriptions() {
        return observerFileSubscriptions;
    }

    /**
     * The only accessor whose name differs in form from its field: shouldShowGroupSelect reads
     * showGroupSelect.
     */
    @Override
    public boolean shouldShowGroupSelect() {
        return showGroupSelect;
    }

    @Override
    public boolean isESigsEnabled() {
        return eSigsEnabled;
    }

    @Override
    public String getESigsDeclinePrompt() {
        return eSigsDeclinePrompt;
    }

    @Override
    public String getESigsSignPrompt() {
        return eSigsSignPrompt;
    }

    /**
     * Writes every field that InitData can set, in the same order as InitData's fields; the
     * deprecated fields are left out.
     */
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("showGroupSelect", showGroupSelect);
        builder.append("createBugUrlTemplate", createBugUrlTemplate);
        // The label is the singular systemWideWarning although the field is systemWideWarnings, so
        // search log output under the singular form.
        builder.append("systemWideWarning", systemWideWarnings);
        builder.append("systemWideMessage", systemWideMessage);
        builder.append("defectLabelSingular", defectLabelSingular);
        builder.append("defectsLabelPlural", defectsLabelPlural);
        builder.append("groupLabelSingular", groupLabelSingular);
        builder.append("groupsLabelPlural", groupsLabelPlural);
        builder.append("selectGroupPrompt", selectGroupPrompt);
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
        builder.append("reviewerAuthorSubscriptions", reviewerAuthorSubscriptions);
        builder.append("reviewerFileSubscriptions", reviewerFileSubscriptions);
        builder.append("observerAuthorSubscriptions", observerAuthorSubscriptions);
        builder.append("observerFileSubscriptions", observerFileSubscriptions);
        builder.append("eSigsEnabled", eSigsEnabled);
        builder.append("eSigsSignPrompt", eSigsSignPrompt);
        builder.append("eSigsDeclinePrompt", eSigsDeclinePrompt);
        return builder.toString();
    }
}
