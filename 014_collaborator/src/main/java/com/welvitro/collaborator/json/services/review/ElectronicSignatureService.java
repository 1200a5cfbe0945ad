package com.welvitro.collaborator.json.services.review;

import com.welvitro.collaborator.json.interfaces.electronicsignature.ElectronicSignaturePromptsResponse;
import com.welvitro.collaborator.json.interfaces.electronicsignature.ElectronicSignatureRequest;

/**
 * Service for electronic signature methods.
 */
public interface ElectronicSignatureService {

    /**
     * Signs the review specified by the request.
     *
     * @param electronicSignatureRequest Review/user descriptors and electronic signature information
     */
    void electronicSignatureSignReview( ElectronicSignatureRequest electronicSignatureRequest );

    /**
     * Declines the review specified by the request.
     *
     * @param electronicSignatureRequest Review/user descriptors and electronic signature information
     */
    void electronicSignatureDeclineReview( ElectronicSignatureRequest electronicSignatureRequest );

    /**
     * Gets the electronic signature prompts.
     *
     * @return the electronic signature prompts
     */
    ElectronicSignaturePromptsResponse getElectronicSignaturePrompts();
}
