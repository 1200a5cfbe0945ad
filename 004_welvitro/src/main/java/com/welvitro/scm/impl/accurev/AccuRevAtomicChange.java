/*
 * Presents one committed AccuRev transaction as an atomic, never-pending changelist. Its identity,
 * ordering and hash all come from the transaction id. Its file versions are built on demand from
 * the transaction, using whichever ancestor algorithm `defaultAncAlgorithm` holds at call time.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.CompareUtils;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

class AccuRevAtomicChange implements IScmChangelist {
    @Override
    public IScmClientConfiguration getClientConfiguration() {
        return client;
    }

    @Override
    public String getId() {
        // The id is the decimal form of the transaction id (for example 42 becomes "42").
        // `getChangelist` in the client configuration parses this form back into a number.
        return String.valueOf(transaction.getTransactionId());
    }

    @Override
    public IScmCommitInfo getCommitInfo() {
        return transaction;
    }

    @Override
    public boolean isAtomic() {
        return true;
    }

    @Override
    public boolean isPending() {
        return false;
    }

    @Override
    public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmAccessControlException {
        // Access is granted or refused by comparing the transaction's author with `user`; a
        // mismatch surfaces as `ScmAccessControlException`.
        ScmUtils.verifyChangelistAuthor(this, user);
    }

    @Override
    public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
        // The version list is rebuilt on every call, so a change to `defaultAncAlgorithm` made
        // before the call takes effect.
        return AccuRevVersion.createRevisionsFromTransaction(client, transaction, defaultAncAlgorithm);
    }

    @Override
    public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
        // Not applicable because AccuRev doesn't support pending atomic changes.
        return null;
    }

    @Override
    public List<String> getChangelistLog() {
        return Collections.emptyList();
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws `ClassCastException` when `o` is not an `AccuRevAtomicChange`.
        return CompareUtils.compare(transaction.getTransactionId(), ((AccuRevAtomicChange) o).transaction.getTransactionId());
    }

    public boolean equals(Object x) {
        // Equality uses only the transaction id, consistent with `hashCode` and `compareTo`.
        return x instanceof AccuRevAtomicChange &&
                transaction.getTransactionId() == ((AccuRevAtomicChange) x).transaction.getTransactionId();
    }

    public int hashCode() {
        return transaction.getTransactionId();
    }

    public String toString() {
        return transaction.toString();
    }

    public AccuRevAtomicChange(AccuRevClientConfiguration client, AccuRevTransactionInfo transaction) {
        this.client = client;
        this.transaction = transaction;
    }

    private final AccuRevClientConfiguration client;
    private final AccuRevTransactionInfo transaction;

    /**
     * This field is package-visible and mutable. `getTransactionsPendingPromotion` switches it to
     * `BASIS_VERSION` so versions are compared with the stream basis rather than the previous
     * occupant.
     */
    AncAlgorithm defaultAncAlgorithm = AncAlgorithm.PREVIOUS_OCCUPANT;
}
