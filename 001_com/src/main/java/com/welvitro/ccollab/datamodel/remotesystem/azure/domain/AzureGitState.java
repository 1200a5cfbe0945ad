/*
 * Lists repository states with their JSON strings and groups the ones treated as current.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public enum AzureGitState {
    @JsonProperty(value ="all") ALL, @JsonProperty(value ="createPending") CREATE_PENDING, @JsonProperty(value = "deleted")DELETED, @JsonProperty(value ="new") NEW,
    @JsonProperty(value ="unchanged") UNCHANGED, @JsonProperty(value ="wellFormed") WELL_FORMED, @JsonProperty(value ="deleting") DELETING;

    /**
     * Returns a new fixed-size list on each call. DELETED and DELETING are the only states left
     * out.
     */
    public static List<AzureGitState> getActive(){
        return Arrays.asList(ALL, CREATE_PENDING,  NEW,  WELL_FORMED,  UNCHANGED);
    }
}
