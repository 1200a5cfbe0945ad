package com.welvitro.scm;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.jsonrpc.review.ScmToken;
import com.welvitro.scm.impl.accurev.AccuRevSystem;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;
import com.welvitro.scm.impl.cmvc.CmvcSystem;
import com.welvitro.scm.impl.concurrentvs.CvsSystem;
import com.welvitro.scm.impl.diffsonly.DiffsOnlySystem;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.mercurial.MercurialSystem;
import com.welvitro.scm.impl.mks.MksSystem;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.rtc.RtcSystem;
import com.welvitro.scm.impl.starteam.StarTeamDiffsOnlySystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.scm.impl.surround.SurroundSystem;
import com.welvitro.scm.impl.synergy.SynergySystem;
import com.welvitro.scm.impl.tfs.TfsSystem;
import com.welvitro.scm.impl.vault.VaultSystem;
import com.welvitro.scm.impl.vss.VssSystem;
import com.welvitro.scm.impl.none.ScmUncontrolledLocalCheckout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The list of known SCM systems and helpers shared by the SCM adapters.
 */
public final class ScmUtils {
	private static final Log LOG = LogFactory.getLog(ScmUtils.class);

	private ScmUtils() {
	}

	/**
	 * Every SCM system this client knows, without the "none" system. A system is dropped from the
	 * list by {@link #disableScmSystem}; the list may be read while that happens.
	 */
	public static final List<IScmSystem> SCMS = new CopyOnWriteArrayList<IScmSystem>(Arrays.<IScmSystem>asList(
			AccuRevSystem.INSTANCE,
			ClearCaseSystem.INSTANCE,
			CmvcSystem.INSTANCE,
			CvsSystem.INSTANCE,
			GitSystem.INSTANCE,
			MercurialSystem.INSTANCE,
			MksSystem.INSTANCE,
			PerforceSystem.INSTANCE,
			SubversionSystem.INSTANCE,
			SurroundSystem.INSTANCE,
			SynergySystem.INSTANCE,
			TfsSystem.INSTANCE,
			VaultSystem.INSTANCE));

	/**
	 * The systems whose atomic changelists can be added to a review.
	 */
	public static final List<IScmSystem> CHANGELIST_SCMS = Collections.unmodifiableList(Arrays.<IScmSystem>asList(
			AccuRevSystem.INSTANCE,
			ClearCaseSystem.INSTANCE,
			CmvcSystem.INSTANCE,
			GitSystem.INSTANCE,
			MksSystem.INSTANCE,
			PerforceSystem.INSTANCE,
			SubversionSystem.INSTANCE,
			SynergySystem.INSTANCE,
			TfsSystem.INSTANCE));

	public static final Comparator<IScmSystem> COMPARATOR_BY_NAME = new Comparator<IScmSystem>() {
		public int compare(IScmSystem a, IScmSystem b) {
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	/**
	 * The system of uploads made from plain diffs, whatever tool made them.
	 */
	private static final IScmSystem DIFFS = new DiffsOnlySystem() {
		public String getName() {
			return "Diffs";
		}

		public String getToken() {
			return "diffs";
		}

		public Set<String> getTokenAliases() {
			return Collections.emptySet();
		}

		public String getVendorName() {
			return "None";
		}

		public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) {
			return null;
		}
	};

	public static Log getLog() {
		return LOG;
	}

	public static IScmSystem getScmSystemDiffs() {
		return DIFFS;
	}

	/**
	 * The system with the given token or token alias (case ignored), or null.
	 */
	public static IScmSystem getScmSystemFromToken(String token) {
		if (token == null) {
			return null;
		}
		for (IScmSystem system : allSystems()) {
			if (system.getToken().equalsIgnoreCase(token)) {
				return system;
			}
			for (String alias : system.getTokenAliases()) {
				if (alias.equalsIgnoreCase(token)) {
					return system;
				}
			}
		}
		return null;
	}

	/**
	 * The system with the given token, as stored with a changelist.
	 *
	 * @throws IllegalArgumentException if no system has it
	 */
	public static IScmSystem getScmSystemFromCode(ScmToken token) {
		IScmSystem system = getScmSystemFromToken(token.name());
		if (system == null) {
			throw new IllegalArgumentException("Unknown SCM system: " + token);
		}
		return system;
	}

	/**
	 * The token of the system, or null when the system is null or has no token.
	 */
	public static ScmToken getScmTokenFromSystem(IScmSystem system) {
		if (system != null) {
			for (ScmToken token : ScmToken.values()) {
				if (token.name().equalsIgnoreCase(system.getToken())) {
					return token;
				}
			}
		}
		return null;
	}

	private static List<IScmSystem> allSystems() {
		List<IScmSystem> all = new java.util.ArrayList<IScmSystem>(SCMS);
		all.add(NoneSystem.INSTANCE);
		all.add(DIFFS);
		all.add(StarTeamDiffsOnlySystem.INSTANCE);
		all.add(VssSystem.INSTANCE);
		all.add(RtcSystem.INSTANCE);
		return all;
	}

	public static void disableScmSystem(IScmSystem system) {
		SCMS.remove(system);
	}

	/**
	 * "Git, Mercurial or Subversion"; with quoting, each name is in single quotes.
	 */
	public static String formatScmNames(Collection<IScmSystem> systems, boolean quote) {
		List<String> names = new java.util.ArrayList<String>();
		for (IScmSystem system : systems) {
			names.add(system.getName());
		}
		return formatList(names, quote, "or");
	}

	public static String formatScmTokens(Collection<IScmSystem> systems, boolean quote) {
		List<String> tokens = new java.util.ArrayList<String>();
		for (IScmSystem system : systems) {
			tokens.add(system.getToken());
		}
		return formatList(tokens, quote, "or");
	}

	private static String formatList(List<String> items, boolean quote, String conjunction) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(i == items.size() - 1 ? " " + conjunction + " " : ", ");
			}
			sb.append(quote ? "'" + items.get(i) + "'" : items.get(i));
		}
		return sb.toString();
	}

	/**
	 * What the system calls its changelists, e.g. "revisions"; "changelists" when it has no word
	 * of its own.
	 */
	public static String getChangelistsText(IScmSystem system, boolean submitted) {
		String text = submitted ? system.getSubmittedAtomicChangelistsText() : system.getLocalAtomicChangelistsText();
		return StringUtils.defaultIfEmpty(text, "changelists");
	}

	/**
	 * The client configuration of the given system.
	 *
	 * @throws ScmConfigurationException if the system finds none
	 */
	public static IScmClientConfiguration requireScm(IScmSystem system, IScmOptions options, IAskUser askUser,
			IProgressMonitor monitor) throws ScmConfigurationException {
		IScmClientConfiguration config = system.getClientConfiguration(options, askUser, monitor);
		if (config == null) {
			throw new ScmConfigurationException("Could not determine the " + system.getName() + " configuration");
		}
		return config;
	}

	/**
	 * The client configuration for the checkout (the working directory when null): that of the
	 * system named by the "scm" option when it is set (with no checkout, as that system's options
	 * give it), else of the first of the given systems that manages the checkout. Null when none
	 * does.
	 */
	public static IScmClientConfiguration requireScm(File checkout, IScmOptions options, IAskUser askUser,
			IProgressMonitor monitor, List<IScmSystem> systems) throws ScmConfigurationException {
		File location = checkout == null ? com.welvitro.util.PathUtils.getDefaultWorkingDirectory() : checkout;
		String chosen = options == null ? null : options.getScm();
		monitor.beginTask("Detecting SCM system", Math.max(1, systems.size()));
		try {
			if (StringUtils.isNotBlank(chosen)) {
				IScmSystem system = getScmSystemFromToken(chosen);
				if (system == null) {
					throw new ScmConfigurationException("Unknown SCM system '" + chosen + "'. Valid values are "
							+ formatScmTokens(systems, false));
				}
				// Without a checkout the system's own options (e.g. a repository URL) may name it.
				IScmClientConfiguration config = checkout == null
						? system.getClientConfiguration(options, askUser, new SubProgressMonitor(monitor, systems.size()))
						: system.getClientConfiguration(location, options, askUser, new SubProgressMonitor(monitor, systems.size()));
				if (config == null) {
					throw new ScmConfigurationException("'" + location + "' is not managed by " + system.getName());
				}
				return config;
			}
			for (IScmSystem system : systems) {
				try {
					IScmClientConfiguration config = system.getClientConfiguration(location, options, askUser,
							new SubProgressMonitor(monitor, 1));
					if (config != null) {
						return config;
					}
				} catch (ScmConfigurationException e) {
					LOG.debug(system.getName() + " does not manage " + location + ": " + e.getMessage());
				}
			}
			return null;
		} finally {
			monitor.done();
		}
	}

	public static IScmClientConfiguration requireScm(File checkout, IScmOptions options, IAskUser askUser,
			IProgressMonitor monitor, IScmSystem... systems) throws ScmConfigurationException {
		return requireScm(checkout, options, askUser, monitor, Arrays.asList(systems));
	}

	/**
	 * Logs the configuration and the status its system reports.
	 */
	public static void log(IScmClientConfiguration config) {
		if (!LOG.isDebugEnabled()) {
			return;
		}
		LOG.debug("SCM configuration: " + config.getScmSystem().getName() + " " + config.getDisplayableConfiguration());
		try {
			config.logStatus(new org.eclipse.core.runtime.NullProgressMonitor());
		} catch (ScmCommunicationException e) {
			LOG.debug("Error logging SCM status", e);
		}
	}

	/**
	 * A local file that no SCM system controls.
	 */
	public static IScmLocalCheckout getUncontrolledFile(File file) {
		return new ScmUncontrolledLocalCheckout(NoneSystem.INSTANCE, file);
	}

	/**
	 * The content of the file, at most maxContentSize bytes (no limit when zero or negative).
	 */
	public static byte[] getFileContent(File file, int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out, maxContentSize);
			return out.toByteArray();
		} catch (IOException e) {
			throw new ScmCommunicationException("Error reading " + file + ": " + e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(in);
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Copies at most maxContentSize bytes (all when zero or negative); the rest of the input is left unread.
	 */
	public static void copy(InputStream in, OutputStream out, int maxContentSize) throws IOException {
		if (maxContentSize <= 0) {
			IOUtils.copy(in, out);
			return;
		}
		byte[] buffer = new byte[8192];
		int remaining = maxContentSize;
		int read;
		while (remaining > 0 && (read = in.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
			out.write(buffer, 0, read);
			remaining -= read;
		}
	}

	/**
	 * The content cut to maxContentSize bytes when longer (no limit when zero or negative).
	 */
	public static byte[] truncateIfNeeded(int maxContentSize, byte[] content) {
		if (content == null || maxContentSize <= 0 || content.length <= maxContentSize) {
			return content;
		}
		return Arrays.copyOf(content, maxContentSize);
	}

	/**
	 * "DOMAIN\\user" becomes "user".
	 */
	public static String stripDomainFromUsername(String user) {
		if (user == null) {
			return null;
		}
		int slash = user.lastIndexOf('\\');
		return slash >= 0 ? user.substring(slash + 1) : user;
	}

	/**
	 * Only the author of a changelist may review it.
	 *
	 * @throws ScmAccessControlException if the user is not the author
	 */
	public static void verifyChangelistAuthor(IScmChangelist changelist, String user) throws ScmAccessControlException {
		String author = changelist.getCommitInfo() == null ? null : changelist.getCommitInfo().getAuthor();
		if (author == null || !stripDomainFromUsername(author).equalsIgnoreCase(stripDomainFromUsername(user))) {
			throw new ScmAccessControlException("User '" + user + "' is not the author of "
					+ changelist.getClientConfiguration().getScmSystem().formatChangelist(changelist.getId())
					+ " (author: " + author + ")");
		}
	}

	/**
	 * True when every version of the changelist is a branch.
	 */
	public static boolean isBranchOnly(IScmChangelist changelist, IProgressMonitor monitor) throws ScmCommunicationException {
		return allInState(changelist, IScmCommitInfo.State.BRANCHING, monitor);
	}

	/**
	 * True when every version of the changelist is an integration.
	 */
	public static boolean isIntegrateOnly(IScmChangelist changelist, IProgressMonitor monitor) throws ScmCommunicationException {
		return allInState(changelist, IScmCommitInfo.State.INTEGRATING, monitor);
	}

	private static boolean allInState(IScmChangelist changelist, IScmCommitInfo.State state, IProgressMonitor monitor) throws ScmCommunicationException {
		List<IScmVersion> versions = changelist.getVersions(monitor);
		if (versions == null || versions.isEmpty()) {
			return false;
		}
		for (IScmVersion version : versions) {
			IScmCommitInfo info = version.getCommitInfo(monitor);
			if (info == null || info.getState() != state) {
				return false;
			}
		}
		return true;
	}
}
