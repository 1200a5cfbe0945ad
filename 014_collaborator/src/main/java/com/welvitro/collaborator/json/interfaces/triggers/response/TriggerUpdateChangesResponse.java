/*
 * Holds a single description string and, unlike the other responses here, does not extend
 * TriggerBaseResponse.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

public interface TriggerUpdateChangesResponse {

    String getDescription();

    void setDescription(String description);

}
