/*
 * Holds fixed status strings for assignment states as public constants. The last pair gives both a
 * status and its longer description for an approval forced by workflow.
 */
package com.welvitro.ccollab.datamodel.client.impl;

public class AssignmentStateConsts {
    public static final String STATUS_ACTIVE = "Active";
    public static final String STATUS_WAITING = "Waiting";
    public static final String STATUS_APPROVED = "Approved";
    public static final String STATUS_REWORKED = "Sent to Rework";
    public static final String STATUS_COMPLETED = "Completed";
    public static final String STATUS_APPROVED_BY_WORKFLOW = "Approved by workflow";
    public static final String STATUS_APPROVED_BY_WORKFLOW_DESCRIPTION = "Forced to approve by workflow";
}
