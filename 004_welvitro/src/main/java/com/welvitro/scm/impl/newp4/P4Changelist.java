/*
 * Wraps a p4 changelist fetched by describe and turns it into versions, local checkouts, access
 * checks and a submit. getChangelist runs describe, adds a shelved describe for pending changes,
 * and builds the object; the two file lists it keeps, null when absent, choose every later branch.
 * getVersions and getLocalCheckouts each fill a lazily built cache on first success and reuse it,
 * while a null result is not cached and is recomputed on the next call. checkAccessPermission and
 * getLocalCheckouts share getClientAccessMessage, so both apply the same client, host and lock
 * rules. commit updates the description when one is given and then submits.
 */
package com.welvitro.scm.impl.newp4;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Pair;
import com.welvitro.scm.IScmChangeWithCommitSupport;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.NumberUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class P4Changelist implements IScmChangeWithCommitSupport, IScmCommitInfo
{

	private static final Log LOG = LogFactory.getLog(P4Changelist.class);

	/**
	 * Connection used for describe, files, fstat and client-spec queries; it is also handed to
	 * every P4Version and P4Checkout built here.
	 */
	private IP4Conn conn;
	private P4ClientConf conf;
	/**
	 * Cache for getLocalCheckouts; it stays null until a call succeeds, so a refused call is
	 * retried on the next one.
	 */
	private List<P4Checkout> checkouts;

	/**
	 * Cache for getVersions; it stays null when no branch produces versions, so those calls redo
	 * the work each time.
	 */
	private List<P4Version> versions;

	/**
	 * Files contained in the local changelist, or null if the describe returned none
	 */
	private List<P4ChangeDescription.P4DescribeFile> localChanges;
	/**
	 * Files contained in the shelved changelist, or null if there are no shelved files
	 */
	private List<P4ChangeDescription.P4DescribeFile> shelvedChanges;
	/**
	 * The definition of the change, corresponding to the output of a describe command
	 */
	private final P4ChangeDescription.P4ChangeInfo change;

	public static final String DEFAULT = "default";

	/**
	 * Get a (potentially heavy) changelist object describing the changelist
	 * corresponding to the input change id
	 *
	 * @param conf client configuration
	 * @param conn connection to the repository
	 * @param id   id of the changelist to be retrieved. No additional validation
	 *             takes place prior to the describe, so this call may fail with end-user readable errors
	 * @return the changelist
	 * @throws ScmCommunicationException if the repository cannot be queried
	 */

	public static P4Changelist getChangelist(P4ClientConf conf, IP4Conn conn, String id)
			throws ScmCommunicationException
	{
		// ask the repo for a describe
		P4ChangeDescription change = conn.describe(id);
		// a changelist without file info is still accepted
		List<P4ChangeDescription.P4DescribeFile> localChanges = change.files;
		// Stays null for submitted changes and when the shelved describe returns null, which makes
		// hasShelvedFiles false.
		List<P4ChangeDescription.P4DescribeFile> shelvedChanges = null;
		if ("pending".equals(change.info.status))
		{
			// Uses the change number from the describe output rather than the caller's id.
			P4ChangeDescription shelved = conn.describeShelved(change.info.change);
			if (shelved != null)
				shelvedChanges = shelved.files;
		}
		return new P4Changelist(change.info, conn, conf, localChanges, shelvedChanges);
	}

	// private; instances are created through getChangelist
	private P4Changelist(P4ChangeDescription.P4ChangeInfo aChange,
						 IP4Conn aConn, P4ClientConf conf,
						 List<P4ChangeDescription.P4DescribeFile> anAdds,
						 List<P4ChangeDescription.P4DescribeFile> aDeletes)
	{
		change = aChange;
		conn = aConn;
		this.conf = conf;

		// An empty list still counts as having files, since hasLocalFiles and hasShelvedFiles test
		// only for null.
		localChanges = anAdds;
		shelvedChanges = aDeletes;
	}

	/**
	 * Compare against a changelist, presumably another one
	 *
	 * @param o other changelist
	 * @return integer less than, equal to or greater than zero based on whether this is older than the input changelist
	 */

	public int compareTo(Object o)
	{

		// only the numeric IDs of the changes are compared
		int mine = NumberUtils.parseInteger(change.change,-1);
		// The argument must be a P4Changelist or the cast throws ClassCastException; -1 is the
		// fallback passed for ids that do not parse. Example: change 120 against 95 compares 120
		// with 95 and gives a positive result.
		int theirs = NumberUtils.parseInteger(((P4Changelist) o).change.change,-1);
		return CompareUtils.compare(mine,theirs);

	}

	public IScmClientConfiguration getClientConfiguration()
	{
		return conf;
	}

	public String getId()
	{
		return change.change;
	}

	/**
	 * The changelist is its own commit info, so author, date and comment come from the same
	 * describe data.
	 */
	public IScmCommitInfo getCommitInfo()
	{
		return this;
	}

	public boolean isAtomic()
	{
		return true;
	}

	public boolean isPending()
	{
		return change.isPending();
	}

	public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmCommunicationException, ScmAccessControlException
	{
		SubMonitor sub = SubMonitor.convert(monitor,
				"Check access permission for changelist " + getId(),
				1);

		String errorMessage = null;
		// Submitted changelists pass with no check and no exception; only pending ones are tested,
		// and the first failing rule sets the message.
		if (isPending()) {
			// A JVM system property, false by default, skips the author-ownership check but not
			// the file or client checks.
			boolean disableAuth = Boolean.parseBoolean(System.getProperty("smartbear.internal.p4DisableAuthorCheck", "false"));
			if (!disableAuth && !usersOrClientsEqual(getAuthor(), user))
				errorMessage = user + " does not own pending changelist " + getId()
						+ " and therefore cannot upload it.";
			else if (!(hasLocalFiles() || hasShelvedFiles()))
			{
				errorMessage = "The pending changelist " + getId()
						+ " has no local or shelved files";
			}
			else
				errorMessage = getClientAccessMessage(user);
			sub.worked(1);
		}
		sub.done();

		// The exception is thrown only after sub.done(), so progress is completed even when access
		// is refused.
		if (errorMessage != null)
			throw new ScmAccessControlException(errorMessage);
	}

	/**
	 * Returns null when access is allowed; otherwise the message of the first failed rule, checked
	 * in order: the connection's client must be the changelist's client, the host must match, and
	 * a locked client must be owned by the user.
	 */
	private String getClientAccessMessage(String user) throws ScmCommunicationException {
		String errorMessage = null;

		if (!usersOrClientsEqual(conn.clientSpec().client, change.client)) {
			errorMessage = "The pending changelist "
					+ getId()
					+ " can only be accessed from it's client. Currently on client: "
					+ conn.clientSpec().client;
		}
		else if (!isHostAccessible())
			errorMessage = "The pending changelist " + getId()
					+ " can only be accessed from the host configured in the client";
		else if (conn.clientSpec().isLocked
					&& !usersOrClientsEqual(conn.clientSpec().owner, user)) {
			errorMessage = "The client from pending changelist "
					+ getId()
					+ " is locked and can only be accessed by the client's owner";
		}
		return errorMessage;
	}

	private boolean isHostAccessible() throws ScmCommunicationException
	{
		// A client spec with no host allows any host; otherwise the configured host must match,
		// ignoring case.
		return conn.clientSpec().host == null ||
				conf.getHost().equalsIgnoreCase(conn.clientSpec().host);
	}

	private boolean usersOrClientsEqual(String stringA, String stringB)
			throws ScmCommunicationException {
		// The configuration decides whether user and client names must match exactly or may differ
		// in case.
		if (conf.isCaseSensitive())
			return stringA.equals(stringB);
		else
			return stringA.equalsIgnoreCase(stringB);
	}

	public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (versions == null)
		{
			// For a change-content trigger, only the files that 'p4 files' lists at the pending
			// changelist are turned into versions.
			List<String> changedPaths;
			// Branch order matters: a pending change with local files under a change-content
			// trigger uses the files at the pending change, otherwise shelved files are used, and
			// submitted changes use their recorded revisions.
			if (hasLocalFiles() && isPending() && conf.isChangeContentTrigger())
			{
				try
				{
					// '@=' followed by the change number names the files at that pending
					// changelist; a failure whose message says no files exist there is turned into
					// advice, and any other failure is rethrown as is.
					changedPaths = conn.files("@=" + change.change);
				}
				catch (ScmCommunicationException e)
				{
					// this error is taken to mean that the trigger is not configured as change-content
					if (e.getMessage().contains("no file(s) at that changelist number"))
						throw new ScmCommunicationException("This trigger must be configured as change-content. Contact " +
								"your Perforce administrator to perform the change.");
					throw e;
				}

				List<P4Version> newVersions = Lists.newArrayListWithCapacity(changedPaths.size());

				LOG.debug("Change-content trigger: adding versions of pending changelist " + change.change + ". It has "
						+ localChanges.size() + " files");

				// Collections2.filter returns a live view, so the predicate runs again each time
				// the collection is iterated.
				Collection<Pair<String, String>> specs = Collections2.filter(Lists.transform(localChanges, new Function<P4ChangeDescription.P4DescribeFile, Pair<String,String>>()
				{
					@Override
					public Pair<String, String> apply(P4ChangeDescription.P4DescribeFile file)
					{
						return Pair.of(file.depotFile, "@="+change.change);
					}
				}), new Predicate<Pair<String, String>>() {
					@Override
					public boolean apply(Pair<String, String> spec)
					{
						// Depot files that describe reports but the files query does not list are
						// dropped, so the version list can be shorter than localChanges.
						if (changedPaths.contains(spec.getA()))
							return true;
						else
						{
							if (LOG.isDebugEnabled())
								LOG.debug("Not considering file " + spec.getA() + " to be part of changelist because it isn't listed as modified by 'p4 files'");
							return false;
						}
					}
				});

				// fstat runs against the changelist's client, and each version is tagged with the
				// '@=' change spec rather than a revision number.
				for (P4Fstat fstat : conn.fstatMulti(change.client, specs))
					newVersions.add(new P4Version(conn, fstat, conf, change, fstat.depotFile, "@=" + change.change));
				versions = newVersions;
			}
			else if (hasShelvedFiles() && isPending())
			{
				// Shelved versions are built only when local checkouts are unavailable; if
				// checkouts exist, versions stays null and the method returns null.
				List<IScmLocalCheckout> checkouts = getLocalCheckouts(monitor);
				if (checkouts == null) {
					LOG.debug("Adding shelved versions of change " + change.change + ". It has "
							+ shelvedChanges.size() + " files");

					List<P4Version> newVersions = Lists.newArrayListWithCapacity(shelvedChanges.size());

					List<Pair<String, String>> specs = Lists.transform(shelvedChanges, new Function<P4ChangeDescription.P4DescribeFile, Pair<String, String>>()
					{
						@Override
						public Pair<String, String> apply(P4ChangeDescription.P4DescribeFile file)
						{
							// A null second element leaves the revision out of the spec.
							return Pair.of(file.depotFile, null);
						}
					});

					for (P4Fstat fstat : conn.fstatShelvedMulti(change.change, specs))
						newVersions.add(new P4Version(conn, fstat, conf, change, fstat.depotFile, "@=" + change.change));
					versions = newVersions;
				}
			}
			else if (hasLocalFiles() && !isPending())
			{
				// submitted change: create versions for its files

				LOG.debug("Adding versions of change " + change.change + ". It has "
						+ localChanges.size() + " files");

				List<P4Version> newVersions = Lists.newArrayListWithCapacity(localChanges.size());

				List<Pair<String, String>> specs = Lists.transform(localChanges, new Function<P4ChangeDescription.P4DescribeFile, Pair<String, String>>()
				{
					@Override
					public Pair<String, String> apply(P4ChangeDescription.P4DescribeFile file)
					{
						// Each file is queried at the revision describe recorded, formatted by
						// P4System.
						return Pair.of(file.depotFile, P4System.INSTANCE.formatVersion(file.rev));
					}
				});

				for (P4Fstat fstat : conn.fstatMulti(specs))
					newVersions.add(new P4Version(conn, fstat, conf, change, fstat.depotFile, P4System.INSTANCE.formatVersion(fstat.headRev)));
				versions = newVersions;
			}
		}

		if (versions == null)
			return null;

		// Callers get a read-only view, while the cached list itself is shared across calls.
		return Collections.unmodifiableList(versions);
	}

	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException
	{
		if (checkouts == null)
		{
			String cannotGetCheckoutsReason = null;

			// A null return means checkouts are unavailable; the reason is only logged, and
			// nothing is cached.
			if (!isPending()) {
				cannotGetCheckoutsReason = "Cannot get local checkouts from non-pending changelist";
			} else if(!hasLocalFiles()) {
				cannotGetCheckoutsReason = "The changelist does not contain any local files";
			} else {
				// Client, host and lock rules are applied for the configured user, the same rules
				// checkAccessPermission uses.
				cannotGetCheckoutsReason = getClientAccessMessage(conf.getUserName());
			}
			if (cannotGetCheckoutsReason != null) {
				LOG.debug(cannotGetCheckoutsReason);
				return null;
			}

			List<P4Checkout> newCheckouts = Lists.newArrayListWithCapacity(localChanges.size());
			Set<String> skipPaths = Collections.emptySet();
			// Unchanged files are skipped only when the client does not submit unchanged files,
			// the change has files, and the monitor is not a NullProgressMonitor, which is treated
			// as a trigger call.
			if(notSubmitunchanged() && localChanges.size() > 0 && notCalledFromTrigger(monitor)) {
				skipPaths = Sets.newHashSet(conn.listUnchanged());
			}

			List<Pair<String, String>> specs = Lists.transform(localChanges, new Function<P4ChangeDescription.P4DescribeFile, Pair<String, String>>()
			{
				@Override
				public Pair<String, String> apply(P4ChangeDescription.P4DescribeFile input)
				{
					return Pair.of(input.depotFile, null);
				}
			});
			List<P4Fstat> fstats = conn.fstatMulti(change.client, specs);
			for (P4Fstat fstat : fstats) {
				// MOVE_ADD files are kept even when listed as unchanged
				if (skipPaths.contains(fstat.clientFile) && P4Fstat.Action.MOVE_ADD != fstat.action) { //Those files from listUnchanged()
					LOG.debug(fstat.clientFile + " skipped since it's unchanged");
					continue;
				}
				// The client path is escaped in place on the fstat; P4Checkout.getLocalPath
				// unescapes it again.
				fstat.clientFile = replaceSpecialCharacters(fstat.clientFile);
				newCheckouts.add(new P4Checkout(fstat, getId(), getClient(), conf, conn));
			}
			checkouts = newCheckouts;
		}

		return Collections.unmodifiableList(checkouts);
	}

	private boolean notSubmitunchanged() throws ScmCommunicationException {
		// A missing submitOptions value is treated as empty, so such clients count as not
		// submitting unchanged files.
		return !StringUtils.defaultString(conn.clientSpec().submitOptions).toLowerCase().contains("submitunchanged");
	}

	private boolean notCalledFromTrigger(IProgressMonitor monitor) {
		return !(monitor instanceof NullProgressMonitor);
	}

	public State getState()
	{
		// no state is reported for the changelist as a whole
		return null;
	}


	public String getAuthor()
	{
		return change.user;
	}

	public Date getDate()
	{
		return change.time;
	}

	public String getComment()
	{
		return change.desc;
	}


	public List<String> getChangelistLog()
	{
		return Collections.emptyList();
	}

	public String getAtomicTransactionId()
	{
		return change.change;
	}

	/**
	 * Return client associated to this changelist
	 *
	 * @return client
	 */

	public String getClient()
	{
		return change.client;
	}

	public void commit(String comment, IProgressMonitor monitor, boolean superAccess)
		throws ScmCommunicationException
	{
		// A null comment keeps the existing description; when the change is updated, that happens
		// before the submit.
		if (comment != null)
		conf.change(change.change, comment, monitor, superAccess);

		conf.submit(change.change);
	}
	
	public boolean hasShelvedFiles() 
	{
		return ( shelvedChanges != null );
	}
	
	public boolean hasLocalFiles() 
	{
		return ( localChanges != null );
	}

	private String replaceSpecialCharacters(String text) {

		// LinkedHashMap keeps insertion order, and '%' must be escaped first: 'a@b%c' becomes
		// 'a@b%25c' and then 'a%40b%25c', whereas escaping '@' first would turn its '%40' into
		// '%2540'.
		Map<String, String> replaceMap = new LinkedHashMap<String, String>();
		replaceMap.put("%", "%25");
		replaceMap.put("@", "%40");
		replaceMap.put("#", "%23");
		// The key is a regular expression, so the asterisk is escaped to match a literal '*'.
		replaceMap.put("\\*", "%2A");

		for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
			text = text.replaceAll(entry.getKey(), entry.getValue());
		}
		return text;
	}
}
