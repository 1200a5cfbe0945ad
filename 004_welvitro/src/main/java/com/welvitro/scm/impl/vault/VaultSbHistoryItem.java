/*
 * Copies one library history entry into a read-only IScmCommitInfo, mapping its numeric item type
 * to a commit State. All values are captured in the constructor, while getDate converts the stored
 * library timestamp again on every call.
 */
package com.welvitro.scm.impl.vault;

import BrataZa.VaultDateTime;
import BrataZa.VaultHistoryItem;

import com.welvitro.scm.IScmCommitInfo;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class VaultSbHistoryItem implements IScmCommitInfo {
    /**
     * Comma-separated action names that VaultCommands.listHistory passes as exclusions when only
     * content-change history is requested.
     */
    public static final String EXCLUDE_ACTIONS = "label,move,obliterate,pin,propertychange,rename,rollback,share,snapshot,undelete";
    private final long txId;
    private final long version;
    private final String author;
    private final String comment;
    private final VaultDateTime vaultDateTime;
    /**
     * Assigned once, by the constructor's switch, and never changed afterwards.
     */
    private State state;

    public VaultSbHistoryItem(VaultHistoryItem item) {
        txId = item.get_TxID();
        version = item.get_Version();
        author = item.get_UserLogin();
        comment = item.get_Comment();
        vaultDateTime = item.get_TxDate();
        // Map the Vault history item type code to a commit state
        switch (item.get_HistItemType()) {
            case 10:
                state = State.ADDING;
                break;
            case 20:
            case 30:
            case 40:
            case 50:
                state = State.BRANCHING;
                break;
            case 60:
                state = State.CONTROLLED;
                break;
            case 70:
                state = State.ADDING;
                break;
            case 80:
                state = State.DELETING;
                break;
            default:
                state = State.UNKNOWN;
        }
    }

    public long getVersion() {
        return version;
    }

    @Override
    public String getAtomicTransactionId() {
        // The transaction id as a decimal string; for example, 1234 becomes "1234".
        return String.valueOf(txId);
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getComment() {
        // Never null, because a missing comment is returned as an empty string.
        return StringUtils.defaultString(comment);
    }

    @Override
    public Date getDate() {
        return VaultUtils.convertVaultDateTime(vaultDateTime);
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public String toString() {
        // Reflectively lists every field, one per line, including the raw timestamp and state.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
