/*
 * Common base for the si subcommands: it passes the "si" command group to MksCommand, shares the
 * option names, and offers a helper that scopes a command to a member's project and adds the
 * member's variant as devpath. The devpath is skipped when the member uses a project source
 * configuration path, has no variant, or the system property com.welvitro.ptc.ignore.devpath is
 * "true".
 */
package com.welvitro.scm.impl.mks;

import org.apache.commons.lang.StringUtils;

abstract class MksCommandSi extends MksCommand {
	protected static final String OPTION_CWD = "cwd";
	protected static final String OPTION_FILTER = "filter";
	protected static final String OPTION_SANDBOX = "S";
	private static final String OPTION_PROJECT = "project";
	private static final String OPTION_DEVPATH = "devpath";
	private static final String REMOVE_DEVPATH_FOR_VARIANT = "com.welvitro.ptc.ignore.devpath";
	
	public MksCommandSi(MksClientConfiguration clientConfig, String command) {
		super(clientConfig, "si", command);
	}

	protected final void addMemberProjectOption(MksMember member) {
		addOption(OPTION_PROJECT, member.getProject());
		if (!member.isProjectSourceConfigurationPath() && StringUtils.isNotEmpty(member.getVariant()) && !Boolean.parseBoolean(System.getProperty(REMOVE_DEVPATH_FOR_VARIANT,"false"))) {
			addOption(OPTION_DEVPATH, member.getVariant());
		}
	}
}
