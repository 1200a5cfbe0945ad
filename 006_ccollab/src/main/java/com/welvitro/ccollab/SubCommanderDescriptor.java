/*
 * Describes a command group that holds child command descriptors instead of taking options, which
 * is why the base class gets an empty option set. Children are kept by name in insertion order,
 * and each child is linked back to this group as its parent when it is added.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.client.commands.AbstractCommandDescriptor;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.ISubCommanderDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SubCommanderDescriptor extends AbstractCommandDescriptor implements ISubCommanderDescriptor
{
	public SubCommanderDescriptor( String name, String oneLineDescription, String longDescription,
		boolean undocumented )
	{
		super( name, oneLineDescription, longDescription, Collections.EMPTY_SET, undocumented );
	}

	public SubCommanderDescriptor( String name, String oneLineDescription, String longDescription )
	{
		this( name, oneLineDescription, longDescription, false );
	}

	public SubCommanderDescriptor( String name, String oneLineDescription )
	{
		this( name, oneLineDescription, "", false );
	}

	/**
	 * A second command with the same name replaces the earlier entry but keeps that name's
	 * original position in the order.
	 */
	public void addCommand( ICommandDescriptor command )
	{
		commandsByName.put( command.getName(), command );
		command.setParent( this );
	}

	public Collection<ICommandDescriptor> getCommands()
	{
		return commandsByName.values();
	}

	public ICommandDescriptor getCommand( String name )
	{
		return commandsByName.get( name );
	}

	/**
	 * LinkedHashMap keeps getCommands in the order the commands were added.
	 */
	private Map<String, ICommandDescriptor> commandsByName = new LinkedHashMap<String, ICommandDescriptor>();


}
