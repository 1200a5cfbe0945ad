/*
 * Looks up pin coordinates within one version of an existing review and reports each one through
 * the progress monitor. The setters fill versionId, pinNumber and page before executeJson runs.
 * executeJson copies them, with the review ID handed in by the base class, into a single request
 * and sends it through the conversations part of the JSON API. It then writes one numbered line
 * for each returned locator.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.review.conversation.Locator;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.PinCoordinateRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.PinCoordinateResponse;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandPinCoordinates extends AbstractExistingReviewCommand {
    public static final ICommandDescriptor DESCRIPTOR =
            new SimpleCommandDescriptor(CommandPinCoordinates.class, "pinCoordinates", "Provides list of pin coordinates for certain Version of Review");

    /**
     * Only the version ID is marked as a command argument. pinNumber and page are optional, stay
     * null when unset, and are copied into the request as null.
     */
    private Integer versionId;
    private Integer pinNumber;
    private Integer page;

    @Command.Argument
    @ValidateBean.Ordering(2)
    @ValidateBean.Description("Version ID for which to search pin coordinates")
    public void setVersionId(Integer versionId) {
        this.versionId = versionId;
    }

    public Integer getVersionId() {
        return versionId;
    }

    @ValidateBean.Optional
    @ValidateBean.Description("PinNumber for which to search pin coordinates")
    public void setPinNumber(Integer pinNumber) {
        this.pinNumber = pinNumber;
    }

    public Integer getPinNumber() {
        return pinNumber;
    }

    @ValidateBean.Optional
    @ValidateBean.Description("Page number for which to search pin coordinates")
    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getPage() {
        return page;
    }

    @Override
    protected int executeJson(Integer reviewId, IProgressMonitor monitor) throws CollabClientException {
        PinCoordinateRequest request = JsonUtils.create(PinCoordinateRequest.class);
        request.setReviewId(reviewId);
        request.setVersionId(versionId);
        request.setPinNumber(pinNumber);
        request.setPage(page);

        CollaboratorJsonApi jsonApi = createJsonApi();
        PinCoordinateResponse response = jsonApi.diffViewerApi().conversationsApi().getPinCoordinates(request);

        List<Locator> coordinates = response.getPinCoordinates();

        // Numbering starts at 1 by adding one to the index, so the third locator appears as "3.
        // x=..., y=..., page=..., pinNumber=..., link=...". An empty list reports nothing.
        for (int i = 0; i < coordinates.size(); i++) {
            Locator locator = coordinates.get(i);
            monitor.subTask((i + 1) + ". x=" + locator.getX() + ", y=" + locator.getY() + ", page=" + locator.getPage() +
                    ", pinNumber=" + locator.getPinNumber() + ", link=" + locator.getLocatorLink());
        }

        // The input review ID is returned, not the number of coordinates found.
        return reviewId;
    }
}
