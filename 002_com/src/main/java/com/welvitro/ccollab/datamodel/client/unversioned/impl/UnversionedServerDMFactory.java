/*
 * Static methods turn the server's data model into the serializable objects the web client
 * receives: log-in page data, the system globals of one user, dashboard items, news items and
 * spreadsheet diffs. The user-bound methods read the current user's engine, its system globals and
 * the product's features, then copy the values into new DM objects, turning null arrays into empty
 * lists or arrays where the client expects a collection. Spreadsheet diffs pass through the
 * spreadsheet provider for dimensions and diffs, then into three GWT HTML table builders filled by
 * AbstractWorksheetPresenter and kept as SafeHtml. The only state shared between calls is the
 * Random that picks a fun fact.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.dom.builder.shared.HtmlBuilderFactory;
import com.google.gwt.dom.builder.shared.HtmlTableBuilder;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.FunFact;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.VersionContentNotAvailableException;
import com.welvitro.ccollab.datamodel.client.impl.DMActionItem;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.ILoginData;
import com.welvitro.ccollab.datamodel.client.unversioned.IScmConfig;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorksheetDiff;
import com.welvitro.diffs.Diff;
import com.welvitro.collections.Pair;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Builds the data objects of the web client (GWT RPC) from the server's data model, next to the
 * review summary and review file factories.
 */
public class UnversionedServerDMFactory extends ServerDMFactory
{
    /**
     * Used only to record a stored news feed that fails to parse; that failure never reaches the
     * caller.
     */
    private static final Log LOG = LogFactory.getLog(UnversionedServerDMFactory.class);
    /**
     * One instance for all dashboard requests; each call draws a new index, so the fun fact
     * changes between refreshes.
     */
    private static final Random FUN_FACT_SELECTOR = new Random();

    public static ILoginData newLoginData(String userLoginPrompt, boolean allowCreateNewUser, boolean allowResetPassword)
    {
        // Needs no user, since the log-in page is shown before anyone is signed in; all product
        // values come from the features.
        IFeatures features = Product.getFeatures();
        return new LoginData(features.getPrimaryName(), features.getSecondaryName(), userLoginPrompt, allowCreateNewUser,
                allowResetPassword, features.getStyleName(), features.getFavoritesIconPath());
    }

    public static DMUnversionedClientSystemGlobals newUnversionedClientSystemGlobals(User currentUser)
    {
        Engine engine = currentUser.getEngine();
        SystemGlobals systemGlobals = engine.getSystemGlobals();
        IFeatures features = Product.getFeatures();
        Product product = Product.current;

        // The signed-in user's own record, built from the same init data as other users plus email
        // and GUID.
        DMSelfUser self = new DMSelfUser(getUserInitData(currentUser), currentUser.getEmail(), currentUser.getGuid());
        ArrayList<IScmConfig> scmConfigs = Lists.newArrayList();
        // Each configuration the engine returns for these arguments becomes a client object
        // holding only its id, title and the token of its SCM system.
        for (ScmConfig scmConfig : engine.scmConfigsFind(null, Boolean.TRUE))
        {
            scmConfigs.add(new DMScmConfig(scmConfig.getId(), scmConfig.getTitle(), scmConfig.getScmSystem().getToken()));
        }
        // May be null; it becomes an empty list in the constructor call below so the client always
        // receives a list.
        String[] charsets = systemGlobals.getDiffCharsets();
        String supportUntilDate = systemGlobals.getLicenseExpirationDate();

        // The arguments are positional and many neighbouring ones are booleans or strings, so
        // swapping two still compiles; their order must match the constructor exactly.
        // Administrators, and users who are group admins, count as admins; the system dump is
        // shown to administrators always and to others only when the global setting allows it; an
        // empty reason for not being allowed to review becomes null.
        return new DMUnversionedClientSystemGlobals(getClientSystemGlobalsInitData(currentUser),
                self,
                currentUser.isAdministrator() || User.isGroupAdmin(currentUser),
                features.supportsMultipleWorkflows(),
                features.supportsParticipantCustomFields(),
                systemGlobals.getUrlExternal(false),
                features.getPrimaryName(),
                features.getSecondaryName(),
                product.getProductVersionNumber(),
                supportUntilDate,
                systemGlobals.getLicenseCompanyKey(),
                Strings.emptyToNull(currentUser.getWhyNotAllowedToReview()),
                systemGlobals.getShowReportsAccess().hasAccess(currentUser),
                systemGlobals.getSupportEmailAddress(),
                currentUser.isAdministrator() || systemGlobals.getShowSystemDumpToUsers(),
                product.getCopyrightYears(),
                product.getCompanyUrl(),
                product.getCompanyLegalName(),
                product.getDisplayProductVersion(),
                LicenseManager.getLicenseWarning(engine),
                charsets == null ? Lists.<String>newArrayList() : Lists.newArrayList(charsets),
                systemGlobals.getDefaultTabWidth(),
                currentUser.useCompactView(),
                !currentUser.getGroupsCanAssociateWithReviews().isEmpty(),
                scmConfigs,
                features.supportsAttachUrl(),
                features.canRestrictAccessToReviewContent(),
                systemGlobals.getAllowedReviewSpecificAccess(),
                features.canRestrictUploadToReviewContent(),
                systemGlobals.getReviewUploadRestricted(),
                features.getStyleName(),
                features.getFavoritesIconPath(),
                product.getCommunityPageUrl(),
                features.getDefaultCommunityPageURL(),
                features.canDisableCommunityPage(),
                features.isCommunityPageEnabled(),
                features.receivesSupport(),
                features.supportsInProductManual(),
                features.supportsChecklists(),
                systemGlobals.getDeadlinesSupported(),
                systemGlobals.getEmailInviteRegex(),
                systemGlobals.getEmailInviteEnabled(),
                systemGlobals.getAllowMovingComments(),
                systemGlobals.getEnableUserFileActivityLog());
    }

    /**
     * The action items of the user, then the finished reviews (as items of the terminal type of
     * their phase).
     */
    public static DMDashboardData newDashboardData(User currentUser, List<ActionItem> actionItems, List<Review> finishedReviews,
            String refreshMemento)
    {
        // Sized for both sources, since each action item and each finished review yields exactly
        // one entry.
        ArrayList<DMUnversionedActionItem> items = Lists.newArrayListWithCapacity(actionItems.size() + finishedReviews.size());
        for (ActionItem actionItem : actionItems)
        {
            // The action item's review may be null; newUnversionedActionItem then fills in only
            // the init data.
            items.add(newUnversionedActionItem(currentUser, getActionItemInitData(actionItem), actionItem.getReview()));
        }
        for (Review review : finishedReviews)
        {
            // A CANCELLED review becomes REVIEW_CANCELED and a REJECTED one REVIEW_REJECTED; every
            // other phase, including one that is not terminal, is reported as REVIEW_COMPLETE.
            ActionItemType type = review.getPhase() == Phase.CANCELLED ? ActionItemType.REVIEW_CANCELED
                    : review.getPhase() == Phase.REJECTED ? ActionItemType.REVIEW_REJECTED : ActionItemType.REVIEW_COMPLETE;
            // Only the type, the review id and its display text are filled; the other fields are
            // null and the last one is an empty string.
            DMActionItem.InitData initData = new DMActionItem.InitData(type, null, null, review.getId(),
                    review.getDisplayText(true), null, "");
            items.add(newUnversionedActionItem(currentUser, initData, review));
        }
        Engine engine = currentUser.getEngine();
        SystemGlobals systemGlobals = engine.getSystemGlobals();
        // nextInt(Integer.MAX_VALUE) yields 0 to Integer.MAX_VALUE - 1, never negative; FunFact
        // turns that number into the fact it shows.
        String funFact = FunFact.getFunFact(engine, FUN_FACT_SELECTOR.nextInt(Integer.MAX_VALUE));
        // A null setting becomes an empty array so DMDashboardData always gets an array.
        String[] extraLinks = systemGlobals.getExtraDashboardLinks();
        return new DMDashboardData(refreshMemento, items, funFact, systemGlobals.getClientInstallerLink(),
                systemGlobals.getExtraLinkName(), extraLinks == null ? new String[0] : extraLinks);
    }

    private static DMUnversionedActionItem newUnversionedActionItem(User currentUser, DMActionItem.InitData initData, Review review)
    {
        // Without a review only the init data is kept: title, authors, phase, dates and group are
        // all null, and the map is empty.
        if (review == null)
        {
            return new DMUnversionedActionItem(initData, null, null, null, null, null, null, null, null,
                    Maps.<String, String>newHashMap());
        }
        List<User> authors = review.getAuthors();
        StringBuilder authorText = new StringBuilder();
        // Joins the display names with ", " and puts no separator before the first, so authors X
        // and Y give "X, Y"; with no authors the text is empty.
        for (User author : authors)
        {
            if (authorText.length() > 0)
            {
                authorText.append(", ");
            }
            authorText.append(author.getDisplayName());
        }
        String groupTitle = review.getGroup() == null ? null : review.getGroup().getTitle();
        // authors.contains relies on User.equals to mark whether the current user is one of the
        // authors; the map passed last starts empty.
        return new DMUnversionedActionItem(initData, review.getTitle(), authorText.toString(), authors.contains(currentUser),
                review.getDeadline(), review.getPhase(), review.getCreationDate(), review.getLastActivity(), groupTitle,
                Maps.<String, String>newHashMap());
    }

    /**
     * The items of the RSS feed the server stored last (title, link, description of each item);
     * none while no feed is stored.
     */
    public static DMNewsData newNewsData(User currentUser)
    {
        ArrayList<HashMap<String, String>> newsItems = Lists.newArrayList();
        String feed = currentUser.getEngine().getSystemGlobals().getRssFeed();
        // A null or empty feed skips parsing, and the client receives an empty list.
        if (!Strings.isNullOrEmpty(feed))
        {
            try
            {
                // The features set below turn on secure processing and stop external entities,
                // external DTDs, XInclude and entity expansion, so parsing the stored text never
                // reads other files or network resources.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setXIncludeAware(false);
                factory.setExpandEntityReferences(false);
                // getElementsByTagName finds item elements at any depth of the document, in
                // document order.
                NodeList items = factory.newDocumentBuilder()
                        .parse(new InputSource(new StringReader(feed))).getElementsByTagName("item");
                for (int i = 0; i < items.getLength(); i++)
                {
                    HashMap<String, String> newsItem = Maps.newHashMap();
                    // For each field the text of the first matching descendant is used; a missing
                    // field is left out of the map, and the item is added even when all three are
                    // missing.
                    for (String field : new String[] { "title", "link", "description" })
                    {
                        NodeList values = ((Element)items.item(i)).getElementsByTagName(field);
                        if (values.getLength() > 0)
                        {
                            newsItem.put(field, values.item(0).getTextContent());
                        }
                    }
                    newsItems.add(newsItem);
                }
            }
            catch (Exception e)
            {
                // Any failure, whether in configuring the parser or in parsing, is only logged;
                // items read before a failure inside the loop stay in the list.
                LOG.warn("Could not read the stored news feed", e);
            }
        }
        return new DMNewsData(newsItems);
    }

    public static DMWorkbookDiff newWorkbookDiff(IWorkbook afterWorkbook, IWorkbook beforeWorkbook)
    {
        // Sheet names keep the order of each workbook, which is the order the client shows them
        // in.
        ArrayList<String> afterSheets = sheetNames(afterWorkbook);
        ArrayList<String> beforeSheets = sheetNames(beforeWorkbook);
        // Set differences by name: after [A, B] and before [B, C] give added {A} and deleted {C};
        // a renamed sheet therefore shows up as both added and deleted.
        HashSet<String> addedSheets = Sets.newHashSet(afterSheets);
        addedSheets.removeAll(beforeSheets);
        HashSet<String> deletedSheets = Sets.newHashSet(beforeSheets);
        deletedSheets.removeAll(afterSheets);
        return new DMWorkbookDiff(afterSheets, beforeSheets, addedSheets, deletedSheets);
    }

    private static ArrayList<String> sheetNames(IWorkbook workbook)
    {
        // size() serves only as the initial capacity; the names come from getSheets.
        ArrayList<String> names = Lists.newArrayListWithCapacity(workbook.size());
        for (IWorksheet sheet : workbook.getSheets())
        {
            names.add(sheet.getName());
        }
        return names;
    }

    /**
     * @return the sheet's diff as seen in the after workbook, then as seen in the before workbook
     */
    public static Pair<IWorksheetDiff, IWorksheetDiff> newWorksheetDiffs(SpreadsheetProvider spreadsheetProvider,
            IWorkbook afterWorkbook, IWorkbook beforeWorkbook, String sheetName, boolean ignoreEmptyCells, boolean evaluateFormulas)
            throws VersionContentNotAvailableException
    {
        // Both views use the same pair of workbooks and differ only in which one is shown, so the
        // provider computes the diffs twice.
        IWorksheetDiff after = newWorksheetDiff(spreadsheetProvider, afterWorkbook, beforeWorkbook, sheetName, afterWorkbook,
                ignoreEmptyCells, evaluateFormulas);
        IWorksheetDiff before = newWorksheetDiff(spreadsheetProvider, afterWorkbook, beforeWorkbook, sheetName, beforeWorkbook,
                ignoreEmptyCells, evaluateFormulas);
        return Pair.of(after, before);
    }

    /**
     * The sheet of one workbook (shownWorkbook, the after or the before one) as HTML tables, with
     * the diffs between both workbooks' sheets of that name marked; diffs are reversed for the
     * before workbook.
     */
    public static DMWorksheetDiff newWorksheetDiff(SpreadsheetProvider spreadsheetProvider, IWorkbook afterWorkbook,
            IWorkbook beforeWorkbook, String sheetName, IWorkbook shownWorkbook, boolean ignoreEmptyCells, boolean evaluateFormulas)
            throws VersionContentNotAvailableException
    {
        // Either side is null when that workbook has no sheet of this name, as for a sheet that
        // was added or deleted.
        ICells afterCells = cellsOf(afterWorkbook, sheetName);
        ICells beforeCells = cellsOf(beforeWorkbook, sheetName);
        SpreadsheetProvider.SheetDiffDimensions dims = spreadsheetProvider.getDiffDimensions(afterCells, beforeCells);
        Map<String, List<Diff>> diffsMap = spreadsheetProvider.getDiffs(afterCells, beforeCells, dims, ignoreEmptyCells, evaluateFormulas);
        // When the provider returns a contextual diff it takes precedence over the cell-by-cell
        // one, and the flag tells buildTables and the client which kind they are handling.
        boolean isContextDiff = diffsMap.containsKey(Diff.CONTEXTUAL_DIFF);
        List<Diff> diffs = isContextDiff ? diffsMap.get(Diff.CONTEXTUAL_DIFF) : diffsMap.get(Diff.CELL_BY_CELL_DIFF);
        // Compares references: passing one workbook object as both after and before never
        // reverses, since the diff is then against itself.
        boolean reverseDiffs = shownWorkbook == beforeWorkbook && afterWorkbook != beforeWorkbook;

        HtmlBuilderFactory builderFactory = HtmlBuilderFactory.get();
        // The three builders receive the cell grid, the row headers and the column headers;
        // buildTables fills them from the shown sheet's cells.
        HtmlTableBuilder table = builderFactory.createTableBuilder();
        HtmlTableBuilder rowHeader = builderFactory.createTableBuilder();
        HtmlTableBuilder colHeader = builderFactory.createTableBuilder();
        AbstractWorksheetPresenter.buildTables(dims.numRows, dims.numCols, diffs, reverseDiffs, isContextDiff, ignoreEmptyCells,
                evaluateFormulas, cellsOf(shownWorkbook, sheetName), table, rowHeader, colHeader);
        // The row and column counts come from the provider's dimensions, which cover both sheets,
        // not only the shown one.
        return new DMWorksheetDiff(sheetName, dims.numRows, dims.numCols, rowHeader.asSafeHtml(), colHeader.asSafeHtml(),
                table.asSafeHtml(), diffs, reverseDiffs);
    }

    /**
     * Returns null rather than throwing for a sheet name the workbook lacks.
     */
    private static ICells cellsOf(IWorkbook workbook, String sheetName)
    {
        IWorksheet sheet = workbook.get(sheetName);
        return sheet == null ? null : sheet.getCells();
    }

    /**
     * What the log-in page shows: product names and style, the prompt, and which of the
     * create-account and reset-password links it offers.
     */
    private static class LoginData implements ILoginData
    {
        /**
         * Fields are not final because GWT RPC sets them on an instance built with the no-argument
         * constructor.
         */
        private String productPrimaryName;
        private String productSecondaryName;
        private String userLoginPrompt;
        private boolean allowCreateNewUser;
        private boolean allowResetPassword;
        private String productStyleName;
        private String favoritesIconPath;

        /**
         * Needed by GWT RPC to create the object before restoring its fields; no other code calls
         * it.
         */
        @SuppressWarnings("unused")
        private LoginData()
        {
            // GWT RPC
        }

        LoginData(String productPrimaryName, String productSecondaryName, String userLoginPrompt, boolean allowCreateNewUser,
                boolean allowResetPassword, String productStyleName, String favoritesIconPath)
        {
            this.productPrimaryName = productPrimaryName;
            this.productSecondaryName = productSecondaryName;
            this.userLoginPrompt = userLoginPrompt;
            this.allowCreateNewUser = allowCreateNewUser;
            this.allowResetPassword = allowResetPassword;
            this.productStyleName = productStyleName;
            this.favoritesIconPath = favoritesIconPath;
        }

        public String getProductPrimaryName()
        {
            return productPrimaryName;
        }

        public String getProductSecondaryName()
        {
            return productSecondaryName;
        }

        public String getUserLoginPrompt()
        {
            return userLoginPrompt;
        }

        public boolean isAllowCreateNewUser()
        {
            return allowCreateNewUser;
        }

        public boolean isAllowResetPassword()
        {
            return allowResetPassword;
        }

        public String getProductStyleName()
        {
            return productStyleName;
        }

        public String getFavoritesIconPath()
        {
            return favoritesIconPath;
        }
    }
}
