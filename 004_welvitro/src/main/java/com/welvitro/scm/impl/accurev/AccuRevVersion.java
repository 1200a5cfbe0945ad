package com.welvitro.scm.impl.accurev;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.accurev.AccuRevElementInfo.AccuRevCompRule;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

final class AccuRevVersion implements IScmVersion
{
    private static final Log LOG = LogFactory.getLog(AccuRevVersion.class);

    // derived from transactions AND elements. A given element may need more than one transaction. useful for
    // finding ancestors, for example.
    public static List<IScmVersion> createFileRevisionsFromTransactions(
            AccuRevClientConfiguration client, List<AccuRevTransactionInfo> transactions,
            int elementId, AccuRevVersionNumber latestRealVersion,
            AncAlgorithm defaultAncAlgorithm, int maxResults)
    {
        if (transactions == null)
            throw new IllegalArgumentException("`transactions` must not be null");

        if (elementId <= 0)
            throw new IllegalArgumentException("`elementId` must be real; supplied: " + elementId);

        // shortcut for no results
        if (transactions.isEmpty() || maxResults <= 0)
            return Collections.emptyList();

        // Capacity is capped at 100, so a large maxResults such as Integer.MAX_VALUE does not
        // preallocate a huge list.
        List<IScmVersion> results = new ArrayList<IScmVersion>(Math.min(maxResults, 100));

        // `latestRealVersion` will get filled in as we go; `null` (auto-slurp) doesn't need to be special
        // cased here (lol).
        AccuRevVersionNumber nextVersion = latestRealVersion;

        boolean finished = false;
        // Walks transactions in list order, following the ancestor chain: each match stores the
        // element's ancestor version as the next real version to find. The chain is followed only
        // when each ancestor's transaction comes after its descendant's in the list.
        for (int tIdx = 0; !finished && tIdx < transactions.size(); ++tIdx) {
            // we aren't interested in walking past virtual stuff. we should be able to assume that
            // if we hit a promote (etc) that we've passed the start at which we care, since promote would
            // reset to a real version
            if (AccuRevTransactionType.isVirtual(transactions.get(tIdx).getTransactionType()))
                continue;

            AccuRevElementInfo[] elements = transactions.get(tIdx).getElements();
            for (int eIdx = 0; eIdx < elements.length; ++eIdx) {

                // Only the first entry for the element in a transaction counts, because the inner
                // loop always breaks after it. While nextVersion is null (no latestRealVersion
                // given), the first matching entry in any non-virtual transaction starts the
                // chain.
                if (elements[eIdx].getElementId() == elementId) {
                    // need to find a start point. first time we find it, we'll fill `nextVersion` with what
                    // we're looking for next. a non-matching version skips to the next transaction
                    if (nextVersion != null
                            && !nextVersion.equals(elements[eIdx].getRealVersion())) {
                        // TODO - throw here?
                        break;
                    }

                    results.add(new AccuRevVersion(client, transactions.get(tIdx), elements[eIdx],
                            defaultAncAlgorithm));

                    // A null ancestor ends the walk. So does reaching maxResults: with maxResults
                    // 3 and a chain of 5, the walk stops after the third add.
                    nextVersion = elements[eIdx].getAncestorVersion();

                    // zero/`null` means we actually hit the top??
                    if (nextVersion == null)
                        finished = true;
                    if (results.size() >= maxResults)
                        finished = true;

                    break;
                }
            }
        }

        return results;
    }

    public static List<IScmVersion> createRevisionsFromTransaction(AccuRevClientConfiguration client, AccuRevTransactionInfo transaction, AncAlgorithm defaultAncAlgorithm) {
        AccuRevElementInfo[] elements = transaction.getElements();
        List<IScmVersion> results = new ArrayList<IScmVersion>(elements.length);

        for (int k = 0; k < elements.length; k++) {
            // Directories with no comp rule are dropped. Directories that carry a rule are kept,
            // so the rule change shows up as a version.
            if (elements[k].isDirectory() && elements[k].getCompRule() == AccuRevCompRule.NONE)
                continue;
            results.add(new AccuRevVersion(client, transaction, elements[k], defaultAncAlgorithm));
        }

        return results;
    }

    public AccuRevVersion(AccuRevClientConfiguration client, AccuRevTransactionInfo transaction, AccuRevElementInfo element, AncAlgorithm defaultAncAlgorithm)

    {
        this.client = client;
        this.element = element;
        this.transaction = transaction;
        this.defaultAncAlgorithm = defaultAncAlgorithm;

        // A CLEAR rule is replaced by the flipped rule that was in effect before this transaction.
        // This mutates the element passed in. It is skipped when transaction is null, as for
        // ancestors built in getPredecessor.
        if (this.element.getCompRule() == AccuRevElementInfo.AccuRevCompRule.CLEAR && transaction != null) {
            this.element.setCompRule(getPreviousRule(client, element, transaction));
        }
    }

    /**
     * INCL and EXCL are swapped, so clearing an include reports as an exclude and the reverse.
     * Other rules pass through unchanged. A ScmCommunicationException yields NONE instead of
     * failing construction.
     */
    private static AccuRevCompRule getPreviousRule(AccuRevClientConfiguration client, AccuRevElementInfo element, AccuRevTransactionInfo transaction) {
        if (LOG.isDebugEnabled())
            LOG.debug("Getting previous rule for element id " + element.getElementId() + " on transaction " + transaction.getTransactionId() + " (Stream " + transaction.getStreamName() + ")");
        AccuRevCompRule rule = AccuRevCompRule.NONE;
        try {
            // Rules are queried as of the previous transaction id; for transaction 120 that is
            // 119.
            AccurevCommandLsrules cmd = new AccurevCommandLsrules(client, element.getDepotPath(), transaction.getStreamName(), transaction.getTransactionId() - 1);
            rule = client.cmdRunner.run(cmd);

            // flip the rule
            if (rule == AccuRevCompRule.EXCL) {
                rule = AccuRevCompRule.INCL;
            } else if (rule == AccuRevCompRule.INCL) {
                rule = AccuRevCompRule.EXCL;
            }
            // other rules still translate as they make sense...
        } catch (ScmCommunicationException e) {
            // if we got an error running `lsrules` for some reason, just default to NONE. It's better than not returning an element
            // and also it's rather likely that anything more serious would have actually caused a problem
            // earlier i.e. when running "hist".
            LOG.warn("Error while executing lsrules. Will not capture the previous rule.", e);
        }
        return rule;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // implementation of IScmVersion
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public byte[] getContent(int maxContentSize, IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        // Returns null, not an empty array, for excluded elements, deleting transactions and
        // directories, so callers must handle null.
        byte[] content;

        // don't try to load for excluded elements
        if (element.getCompRule() == AccuRevCompRule.EXCL) {
            return null;
        } else if (transaction != null && transaction.getState() == IScmCommitInfo.State.DELETING) {
            // a `cat` on a file of one of these states fails with "No such element"
            return null;
        } else if (element.isDirectory()) {
            return null;
        } else {
            content = client.cmdRunner.run(new AccuRevCommandCat(client, element.getElementId(), element.getEitherVersion()));
        }

        return ScmUtils.truncateIfNeeded(maxContentSize, content);
    }

    AccuRevElementInfo getElement() {
        return element;
    }

    /**
     * Helper to load the predecessor to the given AccuRevVersion.
     * @param monitor Progress monitor
     * @return Predecessor or null if none
     * @throws ScmCommunicationException
     */
    public AccuRevVersion getPredecessor(IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        String message = "Loading predecessor to " + getDepotPath() + " (" + getVersion() + ")";
        ScmUtils.getLog().debug(message);
        monitor.beginTask("Loading predecessor", 100);

        AccuRevVersion prev = null;
        AccuRevElementInfo ancestor = null;
        // we're comparing to a defcomp including virtual elements.
        // just grab the defcomp ancestor directly.
        if(element.getCompRule() != AccuRevCompRule.NONE) {
            ancestor = element.getDefcompAncestor();
        } else {	// for normal, basis based elements, use the anc command.
            try {
                // perhaps `this` should get the `timeSpec` of the client???? it's not currently set tho.
                ancestor = client.cmdRunner.run(new AccuRevCommandAnc(client, this, (client.ancAlgorithm != null ? client.ancAlgorithm : defaultAncAlgorithm), false));
            } catch (AccuRevCommandAnc.AccuRevAncFileNotFoundException e) {
                LOG.debug("Found file not found exception calling anc, setting it to null.", e);
            } catch (Exception e) {
                LOG.warn("Unexpected exception while calling anc. Setting ancestor to null.", e);
            }
        }

        if (ancestor == null) {
            if (element.getCompRule() == AccuRevCompRule.NONE) {
                // no predecessor, status should be add
                setStatusToAdd();
            }

            monitor.done();
            // no predecessor
            return null;
        }

        // The predecessor is built with a null transaction, so the constructor does no rule lookup
        // and getCommitInfo runs hist to find the transaction.
        prev = new AccuRevVersion(client, null, ancestor, defaultAncAlgorithm);
        monitor.worked(50);

        // filling in commit info here actually lets us determine something like whether or not an element represents an add.
        // does cost another round trip tho :(
        // could also get "lazy" about this if it becomes problematic.
        try {
            // Loading commit info now lets a missing transaction surface here.
            // AccuRevTransactionNotFoundException becomes a null predecessor and marks this
            // element added. Other ScmCommunicationExceptions propagate. The 50 ticks above plus
            // this 50 make up the 100 begun.
            prev.getCommitInfo(new SubProgressMonitor(monitor, 50));
            return prev;
        } catch(AccuRevTransactionNotFoundException e) {
            // no transaction == accurev(ignore)
            setStatusToAdd();

            monitor.done();
            // didn't find a transaction related to the ancestor. we'll consider it pred to pred.
            // we need to mark this element as add, then, since it doesn't give us anything from a diff
            return null;
        }
    }

    public List<IScmVersion> getHistory(int numRevisionsWanted, IProgressMonitor monitor) throws ScmCommunicationException {

        List<IScmVersion> history = new ArrayList<IScmVersion>();

        if (numRevisionsWanted <= 0) {
            return history;
        }

        // Setting on not quite small number of ancestors to get might incorrectly set progress to estimate 100%
        int progressTotalWork = (numRevisionsWanted > 10) ? IProgressMonitor.UNKNOWN : numRevisionsWanted * 100;
        monitor.beginTask("Loading version history for " + getDepotPath(), progressTotalWork);

        // History always starts with this version and stops early at the first null predecessor.
        history.add(this);
        monitor.worked(100);


        AccuRevVersion ver = this;
        while (history.size() < numRevisionsWanted) {
            ver = ver.getPredecessor(new SubProgressMonitor(monitor, 100));
            if (ver != null) {
                history.add(ver);
            } else {
                break;
            }
        }

        monitor.done();
        return history;
    }

    @Deprecated
    public List<IScmVersion> getHistoryByHistCommand(int numRevisionsWanted, IProgressMonitor monitor) throws ScmCommunicationException {

        String message = "Loading history for " + getDepotPath();
        ScmUtils.getLog().info(message);

        // A single hist covers every transaction of the element up to the highest id. The chain is
        // then walked with BASIS_VERSION, ignoring client.ancAlgorithm.
        AccuRevCommandHist cmd = new AccuRevCommandHist(client, null, AccuRevTimeSpec.getHighestTransactionId(), Integer.MAX_VALUE);
        cmd.setElementIdFilter(element.getElementId());

        List<AccuRevTransactionInfo> transactions = client.cmdRunner.run(cmd);

        return AccuRevVersion.createFileRevisionsFromTransactions(
                client, transactions, element.getElementId(),
                element.getRealVersion(), AncAlgorithm.BASIS_VERSION, numRevisionsWanted);
    }

    public File getLocalPath() {
        // Null when there is no client configuration to map the depot path.
        if (client == null) {
            return null;
        }
        return new File(client.getLocalFileFromDepotPath(element.getDepotPath()));
    }

    public String getDepotPath() {
        return element.getDepotPath();
    }

    public boolean isLocalVersion() {
        return false;
    }

    public IScmCommitInfo getCommitInfo(IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        // Without a transaction, commit info costs up to two hist runs. The transaction found is
        // kept in the field for later calls.
        if (this.transaction == null) {
            ScmUtils.getLog().debug("Loading commit info for: " + this);

            // find a hist command for us to run!
            AccuRevCommandHist cmd = new AccuRevCommandHist(client, null, null, 0);
            cmd.setElementIdFilter(element.getElementId());
            cmd.setElementRealVersionFilter(element.getRealVersion());
            cmd.setIncludeStatus(false);

            List<AccuRevTransactionInfo> transactions = client.cmdRunner.run(cmd);

            // it's not expected that a real version of an element would exist without an associated transaction.
            // this can happen with incls/excls tho. hist for an excl element (which is important for our ability
            // to derive an ancestor in some cases) will not output the "real" transaction in some cases, but rather
            // it may show an old virtual one.
            if (transactions.isEmpty()) {
                // An empty hist result surfaces as AccuRevTransactionNotFoundException, which
                // getPredecessor turns into an added status.
                throw new AccuRevTransactionNotFoundException("No transactions at all for: " + this);
            }

            // first, just prefer a real transaction, if we can find one.
            transaction = AccuRevUtils.getEarliestNonVirtualTransaction(transactions);
            if (transaction == null) {
                // otherwise fall back to the first transaction in the list.
                transaction = transactions.get(0);
            }

            // at this point, it's possible that we're sitting on a transaction that's not related to the
            // depot path we care about. so, to be sure, re-run for this transaction, filtered on the element id.
            AccuRevCommandHist cmnd = new AccuRevCommandHist(client, null, AccuRevTimeSpec.createFromTransactionId(transaction.getTransactionId()), 1);
            cmnd.setElementIdFilter(element.getElementId());
            transaction = SmartBearUtils.getFirstObject(client.cmdRunner.run(cmnd));
        }

        // The cache is built once, from the transaction known at the first call, and is never
        // rebuilt.
        if (this.commitInfoCache == null)
            commitInfoCache = new VersionCommitInfo(element, transaction);

        return commitInfoCache;
    }

    public String getFullyQualifiedVersion() {
        return getVersion();
    }

    public String getVersion() {
        // "NA" stands in when there is no real version; getFullyQualifiedVersion returns the same
        // value.
        if (element.getRealVersion() == null)
            return "NA";
        return element.getRealVersion().toString();
    }

    public AccuRevClientConfiguration getClientConfiguration() {
        return client;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return element.toString();
    }

    private void setStatusToAdd() {
        element.setStatus("(add)");
    }

    private final AccuRevClientConfiguration client;
    private final AccuRevElementInfo element;

    private AccuRevTransactionInfo transaction;
    private IScmCommitInfo commitInfoCache = null;

    private AncAlgorithm defaultAncAlgorithm;

    private static final class VersionCommitInfo implements IScmCommitInfo
    {
        VersionCommitInfo(AccuRevElementInfo element, AccuRevTransactionInfo transaction)
        {
            this.element = element;
            this.transaction = transaction;
        }

        /**
         * Comp rules take precedence over element status and transaction state, and INCLDO is
         * checked before INCL.
         */
        public State getState() {
            if (element.getCompRule() == AccuRevCompRule.INCLDO)
                return State.ACCUREV_INCLUDE_DIR_ONLY;
            if (element.getCompRule() == AccuRevCompRule.INCL) {
                if (element.isDirectory())
                    return State.ACCUREV_INCLUDE_DIR;

                return State.ACCUREV_INCLUDE;
            }
            if (element.getCompRule() == AccuRevCompRule.EXCL) {
                if (element.isDirectory())
                    return State.ACCUREV_EXCLUDE_DIR;

                return State.ACCUREV_EXCLUDE;
            }
            if (element.getStatus() == 9) {
                return State.ADDING;
            }
            return transaction.getState();
        }

        public String getAtomicTransactionId() {
            return transaction.getAtomicTransactionId();
        }

        public String getAuthor() {
            return transaction.getAuthor();
        }

        public String getComment() {
            return transaction.getComment();
        }

        public Date getDate() {
            return transaction.getDate();
        }

        private final AccuRevElementInfo element;
        private final AccuRevTransactionInfo transaction;
    }
}
