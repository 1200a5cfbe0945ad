/*
 * Copies an existing review into a new one through the review utilities part of the JSON API and
 * reports the new review ID. The optional setters fill a title and four copy flags. executeJson
 * passes them, together with the source review ID from the base class, to copyReview and returns
 * whatever ID that call produces.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewCopy extends AbstractExistingReviewCommand {
    public static final ICommandDescriptor DESCRIPTOR =
            new SimpleCommandDescriptor(CommandReviewCopy.class, "copy", "Copy the existing Review");

    private String title;
    /**
     * The flags are primitive booleans, so any flag whose setter is never called keeps its default
     * and is sent to copyReview as false.
     */
    private boolean copyParticipants;
    private boolean copyCustomFields;
    private boolean copyParticipantCustomFields;
    private boolean copyMaterials;

    /**
     * The title has no default here, so when it is unset, null is passed to copyReview as the
     * title.
     */
    @ValidateBean.Optional
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @ValidateBean.Optional
    @ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.VALUE)
    @ValidateBean.Description("Copy Participants")
    public void setCopyParticipants(Boolean copyParticipants) {
        this.copyParticipants = copyParticipants;
    }

    public Boolean getCopyParticipants() {
        return copyParticipants;
    }

    @ValidateBean.Optional
    @ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.VALUE)
    @ValidateBean.Description("Copy Custom Fields")
    public void setCopyCustomFields(Boolean copyCustomFields) {
        this.copyCustomFields = copyCustomFields;
    }

    public Boolean getCopyCustomFields() {
        return copyCustomFields;
    }

    @ValidateBean.Optional
    @ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.VALUE)
    @ValidateBean.Description("Copy Participant Custom Fields")
    public void setCopyParticipantCustomFields(Boolean copyParticipantCustomFields) {
        this.copyParticipantCustomFields = copyParticipantCustomFields;
    }

    public Boolean getCopyParticipantCustomFields() {
        return copyParticipantCustomFields;
    }

    @ValidateBean.Optional
    @ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.VALUE)
    @ValidateBean.Description("Copy Materials")
    public void setCopyMaterials(Boolean copyMaterials) {
        this.copyMaterials = copyMaterials;
    }

    public Boolean getCopyMaterials() {
        return copyMaterials;
    }

    @Override
    protected int executeJson(Integer reviewId, IProgressMonitor monitor) throws CollabClientException {
        CollaboratorJsonApi jsonApi = createJsonApi();
        // copyReview takes the custom-field flag before the participant flag, the reverse of the
        // order the fields are declared in, so keep this order if the arguments change. The last
        // two arguments are always false.
        int newReviewId = jsonApi.reviewApi().utilitiesApi()
                .copyReview(reviewId, title, copyCustomFields, copyParticipants, copyParticipantCustomFields,
                        copyMaterials, false, false);
        monitor.subTask("Copy review " + reviewId + ", the new Review " + newReviewId + " is created!");

        // Returns the newly created review ID rather than the source one; for example, copying
        // review 12 that yields review 40 returns 40.
        return newReviewId;
    }
}
