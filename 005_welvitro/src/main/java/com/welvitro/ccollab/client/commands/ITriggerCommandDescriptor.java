package com.welvitro.ccollab.client.commands;

import com.welvitro.scm.IScmSystem;

/**
 * This is the trigger command descriptor interface that each trigger command must implement.
 */
public interface ITriggerCommandDescriptor
{
    /**
     * Get the overall descriptor name of this trigger command.
     */
    String getName();

    /**
     * Get the trigger type for this trigger command for a given SCM system.
     * @param scm The SCM system for which to retrieve the trigger type.
     *
     * @return The SCM-specific trigger type.
     */
    String getScmTriggerType(IScmSystem scm);

    /**
     * Whether the trigger takes the ignore-integrate option.
     */
    boolean supportsIgnoreIntegrate();
}
