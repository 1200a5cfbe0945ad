/*
 * Describes Visual SourceSafe as a diffs-only system through one shared instance. It turns the
 * user's SCM options into a VssClientConfiguration, and that configuration in turn builds the ss
 * diff command.
 */
package com.welvitro.scm.impl.vss;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.impl.diffsonly.DiffsOnlySystem;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Visual SourceSafe, known only through the diffs that "ss diff" prints.
 */
public class VssSystem extends DiffsOnlySystem {
	/**
	 * The constructor is private, so this is the only instance;
	 * VssClientConfiguration.getScmSystem returns it.
	 */
	public static final VssSystem INSTANCE = new VssSystem();
	public static final String TOKEN = "vss";

	private VssSystem() {
	}

	public String getName() {
		return "Visual SourceSafe";
	}

	public String getToken() {
		return TOKEN;
	}

	/**
	 * No other spelling names this system; only the token vss does.
	 */
	public Set<String> getTokenAliases() {
		return Collections.emptySet();
	}

	public String getVendorName() {
		return "Microsoft";
	}

	/**
	 * The ss executable defaults to "ss" on the path.
	 */
	public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) {
		// A null options object and a null executable option both fall back to the same bare ss.
		File ssExe = options == null || options.getVssExe() == null ? new File("ss") : options.getVssExe();
		// With no options both user and password are null, so VssCommandDiff adds no -Y switch.
		return new VssClientConfiguration(ssExe, options == null ? null : options.getVssUser(), options == null ? null : options.getVssPasswd());
	}
}
