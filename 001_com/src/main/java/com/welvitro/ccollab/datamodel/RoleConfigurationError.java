/*
 * Reports a misconfigured role as a participant constraint violation; the message wraps the given
 * text in a fixed prefix and a suffix asking the reader to contact the administrator.
 */
package com.welvitro.ccollab.datamodel;

public class RoleConfigurationError extends ParticipantConstraintViolation
{
    private String errorMessage;

    public RoleConfigurationError( String errorMessage )
    {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getMessage()
    {
        return "CONFIGURATION ERROR: " + errorMessage + "  Contact your system administrator immediately.";
    }

}
