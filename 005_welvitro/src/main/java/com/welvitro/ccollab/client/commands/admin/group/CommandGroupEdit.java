/*
 * Selects the edit mode of the shared group logic, so the group must already exist.
 */
package com.welvitro.ccollab.client.commands.admin.group;

import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;

import java.util.Collections;

public class CommandGroupEdit extends AbstractGroupCommand
{
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandGroupEdit.class,
            "edit",
            "Edit a Group",
            "Edit a group.  You must be an Administrator to execute this command.\n\n" +
                    "Examples:\n" +
                    "\tccollab admin group edit qa --description \"Project Foo Quality Assurance\"\n" +
                    "\tccollab admin group edit qa --title \"Quality Assurance\"",
            Collections.emptySet());

    /**
     * false takes the edit path: a missing group ends the command, and group admins as well as
     * administrators may make changes.
     */
    public CommandGroupEdit()
    {
        super(false);
    }
}
