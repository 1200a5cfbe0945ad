package com.welvitro.ccollab.client.commands;

import com.welvitro.scm.IScmSystem;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.Validate;

/**
 * This class implements a command descriptor that maps to exactly one command.
 */
public class SimpleCommandDescriptor extends AbstractCommandDescriptor implements
                ISimpleCommandDescriptor
{
    /**
     * The command class that this descriptor is for.
     */
    protected Class<? extends Command> command;

    /**
     * Create a new instance.
     *
     * @param command The command class.
     * @param name The name of this command.
     * @param oneLineDescription A short one-line description of this command.
     * @param longDescription A longer (possibly multi-line) description of this command.
     * @param recommendedScms A list of SCM systems that the command is recommended to be used with.
     * @param undocumented {@code true} if this command is undocumented and should not show up in
     *            the commands list.
     */
    public SimpleCommandDescriptor(Class<? extends Command> command, String name, String oneLineDescription, String longDescription, Collection<IScmSystem> recommendedScms, boolean undocumented)
    {
        // The superclass call must come first, so a null command is rejected only after the base
        // fields are set. Validate.notNull throws IllegalArgumentException.
        super(name, oneLineDescription, longDescription, recommendedScms, undocumented);
        Validate.notNull(command, "Command must not be null");
        this.command = command;
    }

    /**
     * Same as {@link #SimpleCommandDescriptor(Class, String, String, String, Collection, boolean)}
     * but with {@code undocumented} set to false.
     */
    public SimpleCommandDescriptor(Class<? extends Command> command, String name, String oneLineDescription, String longDescription, Collection<IScmSystem> recommendedScms)
    {
        this(command, name, oneLineDescription, longDescription, recommendedScms, false);
    }

    /**
     * Same as {@link #SimpleCommandDescriptor(Class, String, String, String, Collection)} but with
     * only one recommended SCM system.
     */
    public SimpleCommandDescriptor(Class<? extends Command> command, String name, String oneLineDescription, String longDescription, IScmSystem recommendedScm)
    {
        // A null recommendedScm yields a set holding one null element, not an empty set.
        this(command, name, oneLineDescription, longDescription, Collections.singleton(recommendedScm), false);
    }

    /**
     * Same as {@link #SimpleCommandDescriptor(Class, String, String, String, Collection)} but without any
     * recommended SCM systems.
     */
    public SimpleCommandDescriptor(Class<? extends Command> command, String name, String oneLineDescription, String longDescription)
    {
        this(command, name, oneLineDescription, longDescription, Collections.<IScmSystem> emptySet(), false);
    }

    /**
     * Same as {@link #SimpleCommandDescriptor(Class, String, String, String)} with the long description set
     * to be empty.
     */
    public SimpleCommandDescriptor(Class<? extends Command> command, String name, String oneLineDescription)
    {
        // The long description becomes empty, with no recommended SCMs, and the command stays
        // documented.
        this(command, name, oneLineDescription, "", Collections.<IScmSystem> emptySet(), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<? extends Command> getCommand()
    {
        return command;
    }

    /**
     * Create a descriptor that is an undocumented alias of another simple command descriptor.
     *
     * @param descriptor the wrapped command descriptor
     * @param name the name for the new descriptor
     * @return a new descriptor wrapping {@code descriptor}
     */
    public static ISimpleCommandDescriptor getUndocumentedAlias(final ISimpleCommandDescriptor descriptor, final String name)
    {
        // Only the name, one-line description and undocumented flag are overridden. getCommand and
        // everything else delegate, so the alias runs the same command. For example, wrapping
        // "foo" as "bar" shows "(Alias for 'foo')".
        return new SimpleCommandDescriptorWrapper(descriptor)
        {
            @Override
            public String getName()
            {
                return name;
            }

            @Override
            public String getOneLineDescription()
            {
                // The wrapped name is read on each call, not captured when the alias is created.
                return "(Alias for '" + descriptor.getName() + "')";
            }

            @Override
            public boolean isUndocumented()
            {
                return true;
            }
        };
    }

}
