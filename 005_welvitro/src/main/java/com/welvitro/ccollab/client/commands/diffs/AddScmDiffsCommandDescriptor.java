/*
 * Describes an add-diffs command for one SCM. Its long help text is built from the command name,
 * the diff arguments to avoid and an optional suffix. The command class, the avoided arguments and
 * the human-readable command name are kept for later lookup.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.scm.IScmSystem;
import com.welvitro.util.Strings;
import org.apache.commons.collections4.CollectionUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AddScmDiffsCommandDescriptor extends SimpleCommandDescriptor {

	private final Class<? extends AbstractCommandAddDiffs> command;
	private final List<String> argsToAvoid;
	private final String humanReadableCommandName;

	/**
	 * The public form always registers the command as documented by passing false for
	 * undocumented.
	 */
	public AddScmDiffsCommandDescriptor(Class<? extends AbstractCommandAddDiffs> command, String name, String oneLineDescription, final List<String> argsToAvoid, String longDescriptionSuffix, String humanReadableCommandName, IScmSystem recommendedScm) {
		this(command, name, oneLineDescription, argsToAvoid, longDescriptionSuffix, humanReadableCommandName, recommendedScm, false);
	}
	private AddScmDiffsCommandDescriptor(Class<? extends AbstractCommandAddDiffs> command, String name, String oneLineDescription, final List<String> argsToAvoid, String longDescriptionSuffix, String humanReadableCommandName, IScmSystem recommendedScm, boolean undocumented) {
		// The " such as ..." clause is left out when argsToAvoid is null or empty. A null suffix
		// adds nothing because defaultString turns it into an empty string.
		super(command,
				name,
				oneLineDescription,
				"Upload differences between arbitrary versions of files in "+recommendedScm.getName()+" using '"+humanReadableCommandName+"'.\n" +
				"\n" +
				"Do not use diff arguments that affect the diff output"+((argsToAvoid == null || CollectionUtils.size(argsToAvoid) == 0) ? "" : " such as " + Strings.joinHumanReadable(argsToAvoid, null, true, null))+". The "+Product.current.getProductName()+" command-line client will automatically "+
				"select an output format that ensures you will get all the data you need "+
				"on the server.\n" + 
				StringUtils.defaultString(longDescriptionSuffix),
				Collections.singleton(recommendedScm),
				undocumented);
		this.command = command;
		this.argsToAvoid = argsToAvoid;
		this.humanReadableCommandName = humanReadableCommandName;
	}

	/**
	 * A null list given at construction reads back as an empty list, so callers can iterate
	 * without checking.
	 */
	public List<String> getArgsToAvoid() { return argsToAvoid == null ? Collections.<String>emptyList() : argsToAvoid; }
	
	public String getHumanReadableCommandName() { return humanReadableCommandName; }
	
	public Class<? extends AbstractCommandAddDiffs> getAddDiffsCommand() {
		return command;
	}
}
