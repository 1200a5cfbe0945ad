package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One operation of the JSON Patch document that changes a work item's relations. The link id is
 * the relation's index in the work item.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AzureWorkItemLinkUpdate {
    private static final String RELATIONS = "/relations/";

    private final String op;
    private final String path;
    private final Object value;

    private AzureWorkItemLinkUpdate(String op, String path, Object value) {
        this.op = op;
        this.path = path;
        this.value = value;
    }

    public String getOp() {
        return op;
    }

    public String getPath() {
        return path;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Adds a hyperlink relation to url, with comment as its comment.
     */
    public static List<AzureWorkItemLinkUpdate> getCreate(String url, String comment) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("comment", comment);
        Map<String, Object> relation = new HashMap<>();
        relation.put("rel", "Hyperlink");
        relation.put("url", url);
        relation.put("attributes", attributes);
        return Collections.singletonList(new AzureWorkItemLinkUpdate("add", RELATIONS + "-", relation));
    }

    public static List<AzureWorkItemLinkUpdate> getDelete(int linkId) {
        return Collections.singletonList(new AzureWorkItemLinkUpdate("remove", RELATIONS + linkId, null));
    }

    public static List<AzureWorkItemLinkUpdate> getUpdateComment(int linkId, String comment) {
        return Collections.singletonList(new AzureWorkItemLinkUpdate("replace", RELATIONS + linkId + "/attributes/comment", comment));
    }
}
