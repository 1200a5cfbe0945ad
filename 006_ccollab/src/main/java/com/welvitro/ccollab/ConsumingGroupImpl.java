/*
 * Commons CLI2 group that wraps one ConsumingArgumentImpl and passes every remaining token to it.
 * The group accepts any non-null token, and processing goes straight to the wrapped argument.
 */
package com.welvitro.ccollab;

import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

import org.apache.commons.cli2.OptionException;
import org.apache.commons.cli2.WriteableCommandLine;
import org.apache.commons.cli2.option.GroupImpl;

/**
 * Variant of GroupImpl that always consumes all of its arguments.
 */
public class ConsumingGroupImpl extends GroupImpl {
	
	/**
	 * The same instance that was placed in the group's option list.
	 */
	private final ConsumingArgumentImpl argument;

	public ConsumingGroupImpl(ConsumingArgumentImpl consumingArgument, String name, String description, int minimum) {
		super(new LinkedList<>(Collections.singletonList(consumingArgument)), name, description, minimum, Integer.MAX_VALUE, true);
		argument = consumingArgument;
	}

	@Override
	public boolean canProcess(WriteableCommandLine commandLine, String arg) {
		// Only null is refused, so this group claims whatever token comes next, even one that
		// looks like an option.
		return arg != null;
	}

	@Override
	public void process(WriteableCommandLine commandLine, ListIterator arguments) throws OptionException {
		// Passes the shared iterator straight to the argument, without GroupImpl's own matching of
		// each token to an option.
		argument.process(commandLine, arguments);
	}
}
