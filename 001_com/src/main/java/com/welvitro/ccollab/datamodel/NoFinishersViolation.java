/*
 * Reports that a review's participants include nobody able to finish it. The message names the
 * roles that can advance reviews.
 */
package com.welvitro.ccollab.datamodel;

import java.util.List;

/**
 * Violation of a participant constraint requiring at least one participant who can finish the review.
 * 
 */
public class NoFinishersViolation extends ParticipantConstraintViolation {
    List<Role> rolesRequiredToFinish;

    public NoFinishersViolation(List<Role> rolesRequiredToFinish) {
        this.rolesRequiredToFinish = rolesRequiredToFinish;
    }

    @Override
    public String getMessage() {
        // Exactly one role gives a sentence naming it. Any other count, including zero, takes the
        // list branch.
        if (rolesRequiredToFinish.size() == 1) {
            // single role
            return "All reviews must have least one " + rolesRequiredToFinish.get(0).getDisplayName()
                    + ", because this is the only role that can advance reviews to the next phase.";
        } else {
            // Roles are joined with ", ", and the first flag keeps a separator off the front.
            // Roles A and B give "Must have at least one of the following roles: A, B because
            // these are the only roles...".
            StringBuilder result = new StringBuilder();
            result.append("Must have at least one of the following roles: ");
            boolean first = true;
            for (Role role : rolesRequiredToFinish) {
                if (!first) {
                    result.append(", ");
                }
                first = false;
                result.append(role.getDisplayName());
            }
            result.append(" because these are the only roles that can advance reviews to the next phase.");
            return result.toString();
        }
    }
}
