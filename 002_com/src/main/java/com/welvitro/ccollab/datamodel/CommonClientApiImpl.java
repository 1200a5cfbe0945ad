/*
 * Serves client API requests for one user and passes that user, the client's GUID and its build
 * number into the objects it builds. Review lookups load a review through the user's engine and
 * throw typed exceptions when the review is missing or the user cannot access its content. Only
 * requests marked active then check the license and record the user's activity. getReviewFile also
 * resolves a version and its logical file history before building the client file model. The other
 * methods list candidate participants and review templates.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.ReviewAccessException;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.ReviewFileServerDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewDoesNotExistException;
import com.welvitro.ccollab.datamodel.client.unversioned.ReviewFileDoesNotExistException;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class CommonClientApiImpl {
    private final User currentUser;
    private final String clientGuid;
    private final int clientBuild;

    public CommonClientApiImpl(User currentUser, String clientGuid, int clientBuild) {
        this.currentUser = currentUser;
        this.clientGuid = clientGuid;
        this.clientBuild = clientBuild;
    }

    /**
     * The license check runs first, so an unlicensed user fails before any activity is registered.
     */
    public void handleLicenseAndActivity(Review review, String source) throws NoLicenseAvailableException {
        assertLicensed();
        registerActivity(review, source);
    }

    protected void registerActivity(Review review, String source) {
        Workflow.registerUserActivity(currentUser, review, source);
    }

    protected void assertLicensed() throws NoLicenseAvailableException {
        String licenseErrorMsg = LicenseManager.checkLicenseForUserLogin(currentUser);
        // A null message means the login is licensed; any non-null message becomes the exception
        // text.
        if (licenseErrorMsg != null) {
            throw new NoLicenseAvailableException(licenseErrorMsg);
        }
    }

    public DMReviewFile getReviewFile(
            int reviewId,
            int versionId,
            String updateToken,
            boolean active
    ) throws
            ReviewDoesNotExistException,
            ReviewFileDoesNotExistException,
            ReviewAccessException,
            NoLicenseAvailableException {

        final Review review = currentUser.getEngine().loadEngineObjectById(Review.class, reviewId);

        if (review == null) {
            throw new ReviewDoesNotExistException(reviewId);
        }

        // Access is checked before the version is loaded, so an inaccessible review reports access
        // denial even when the version id does not exist.
        if (!review.canAccessContent(currentUser)) {
            throw new ReviewAccessException(review.whyIsNotAllowedToAccessContent(currentUser));
        }

        final Version version = currentUser.getEngine().loadEngineObjectById(Version.class, versionId);

        if (version == null) {
            throw new ReviewFileDoesNotExistException("No file with Version ID " + versionId + " exists", reviewId, versionId);
        }
        final LogicalFileHistory history;

        try {
            // An IllegalArgumentException here is reported as a missing file, named by the last
            // segment of the version's path.
            history = review.getCanonicalLogicalFileHistory(version);
        } catch (IllegalArgumentException e) {
            throw new ReviewFileDoesNotExistException(FilenameUtils.getName(version.getFilePath()) + " does not exist in " + review.getDisplayText(false), reviewId, versionId);
        }
        // Passive requests skip both licensing and activity tracking, but the lookups and access
        // checks above still run.
        if (active) {
            handleLicenseAndActivity(review, "Review File");
        }
        return new ReviewFileServerDMFactory(
                currentUser, review, version, history, clientGuid, clientBuild, updateToken
        ).build();
    }

    public ArrayList<DMUser> getPossibleParticipantUsers(String query, String groupGuid, int maxResults) {
        // A null or whitespace-only query becomes empty. A non-blank query is passed on untrimmed.
        if (null == query || query.trim().isEmpty()) {
            query = "";
        }
        final Engine engine = currentUser.getEngine();
        // A null group GUID means no group filter; otherwise the GUID is resolved through the
        // engine.
        final GroupDescription group = null == groupGuid ? null : engine.groupByGuid(groupGuid);
        final Object[][] users = engine.getParticipantDropdownData(query, group, maxResults);
        final ArrayList<DMUser> serialized = Lists.newArrayListWithCapacity(users.length);

        // Each row must hold an Integer id at index 0 and a String at index 1, or the casts throw
        // ClassCastException.
        for (Object[] user : users) {
            serialized.add(ServerDMFactory.newUser((Integer) user[0], (String) user[1]));
        }

        return serialized;
    }

    @Deprecated
    public ArrayList<DMUser> getPossibleParticipantUsers(String groupGuid) {
        // Delegates with a null query, which becomes empty, and a cap of 10000 results.
        return getPossibleParticipantUsers(null, groupGuid, 10000);
    }

    public List<IReviewTemplate> getReviewTemplates() {
        final List<ReviewTemplate> templates;
        // Without multiple-workflow support, only the engine's default template is offered.
        // Otherwise up to 1000 templates are looked up.
        if (!Product.getFeatures().supportsMultipleWorkflows()) {
            templates = Collections.singletonList(currentUser.getEngine().reviewTemplateGetDefault());
        } else {
            templates = currentUser.getEngine().reviewTemplatesFind(true, 1000);
        }
        ReviewTemplate defaultTemplate = currentUser.getDefaultTemplate();
        List<IReviewTemplate> result = Lists.newArrayListWithCapacity(templates.size());
        for (ReviewTemplate template : templates) {
            // ObjectUtils.equals compares null-safely to mark the template that matches the user's
            // default.
            result.add(ServerDMFactory.newReviewTemplate(currentUser, template, ObjectUtils.equals(template, defaultTemplate), clientBuild));
        }
        return result;
    }

    /**
     * Performs the same load and access checks as getReviewFile but returns the review itself.
     * Active calls record activity under the source "Review Summary".
     */
    public Review assertReviewSummary(int reviewId, boolean active) throws ReviewDoesNotExistException, ReviewAccessException, NoLicenseAvailableException {
        final Review review = currentUser.getEngine().loadEngineObjectById(Review.class, reviewId);
        if (review == null) {
            throw new ReviewDoesNotExistException(reviewId);
        }
        if (!review.canAccessContent(currentUser)) {
            throw new ReviewAccessException(review.whyIsNotAllowedToAccessContent(currentUser));
        }
        if (active) {
            handleLicenseAndActivity(review, "Review Summary");
        }
        return review;
    }
}
