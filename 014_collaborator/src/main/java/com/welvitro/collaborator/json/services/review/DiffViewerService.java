package com.welvitro.collaborator.json.services.review;

import com.welvitro.collaborator.json.interfaces.diffviewer.request.FilesCompareInformationRequest;
import com.welvitro.collaborator.json.interfaces.diffviewer.response.FilesCompareInformationResponse;

/**
 * Service for interaction with diff viewer.
 */
public interface DiffViewerService {

    /**
     * This method returns information which is required to construct diff viewer.
     *
     * @param filesCompareInformationRequest
     *      Holder of information identifying the files to visualize in diff viewer.
     * @return The compare information for the requested files.
     */
    FilesCompareInformationResponse getFilesCompareInformation( FilesCompareInformationRequest filesCompareInformationRequest );
}
