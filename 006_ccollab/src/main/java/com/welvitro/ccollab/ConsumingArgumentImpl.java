/*
 * Command-line argument for Commons CLI2 that takes every remaining token as a value. The
 * constructor fixes the maximum at Integer.MAX_VALUE, and processValues drains the iterator, so
 * nothing after this argument is left for other options.
 */
package com.welvitro.ccollab;

import java.util.List;
import java.util.ListIterator;

import org.apache.commons.cli2.Option;
import org.apache.commons.cli2.OptionException;
import org.apache.commons.cli2.WriteableCommandLine;
import org.apache.commons.cli2.option.ArgumentImpl;
import org.apache.commons.cli2.validation.Validator;

/**
 * Variant of ArgumentImpl that always consumes all of its arguments.
 */
public class ConsumingArgumentImpl extends ArgumentImpl {
	
	public ConsumingArgumentImpl(String name, String description, int minimum, char initialSeparator, Validator validator,
			List valueDefaults, int id) {
		// A subsequent separator of (char)0 keeps each token as one value instead of splitting it.
		super(name, description, minimum, Integer.MAX_VALUE, initialSeparator, (char)0, validator, "--", valueDefaults, id);
	}

	public void processValues(final WriteableCommandLine commandLine, final ListIterator arguments, final Option option)
			throws OptionException {
        // Runs until the iterator is empty, so option-like tokens such as "-x" are also added as
        // values.
        while (arguments.hasNext()) {
            final String values = stripBoundaryQuotes((String) arguments.next());
            commandLine.addValue(option, values);
        }
	}

}
