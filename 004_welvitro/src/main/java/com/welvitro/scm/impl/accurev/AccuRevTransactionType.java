/*
 * Turns AccuRev transaction type names into the int codes below, and those codes into
 * IScmCommitInfo states. It also marks promote and purge as virtual.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.scm.IScmCommitInfo;

class AccuRevTransactionType {

	public static int getTransactionTypeFromString(String typeName) {
		// Matching ignores case, so "Promote" and "PROMOTE" both map to PROMOTE. A null or
		// unrecognised name matches nothing and gives UNKNOWN.
		if ("keep".equalsIgnoreCase(typeName))
			return KEEP;
		if ("promote".equalsIgnoreCase(typeName))
			return PROMOTE;
		if ("purge".equalsIgnoreCase(typeName))
			return PURGE;
		if ("add".equalsIgnoreCase(typeName))
			return ADD;
		if ("move".equalsIgnoreCase(typeName))
			return MOVE;
		if ("defunct".equalsIgnoreCase(typeName))
			return DEFUNCT;
		if ("defcomp".equalsIgnoreCase(typeName))
			return DEFCOMP;
		return UNKNOWN;
	}

	public static IScmCommitInfo.State getFileRevisionStateFromTransactionType(int transactionType) {
		switch (transactionType) {
			case UNKNOWN:
				return IScmCommitInfo.State.UNKNOWN;
			case PROMOTE:
			case MOVE:
			case KEEP:
				return IScmCommitInfo.State.CONTROLLED;
			case ADD:
				return IScmCommitInfo.State.ADDING;
			case PURGE:
				return IScmCommitInfo.State.REVERTED;
			case DEFCOMP:
				return IScmCommitInfo.State.BRANCHING;
			case DEFUNCT:
				return IScmCommitInfo.State.DELETING;
		}

		// Codes outside the constants below, for example 9, reach this line and also give UNKNOWN.
		return IScmCommitInfo.State.UNKNOWN;
	}

	public static boolean isVirtual(int transactionType) {
		// Promotions and purges count as virtual transactions.
		return transactionType == PROMOTE || transactionType == PURGE;
	}

	public static final int UNKNOWN = 0;
	public static final int PROMOTE = 1;
	public static final int MOVE = 2;
	public static final int KEEP = 3;
	public static final int ADD = 4;
	public static final int PURGE = 5;
	public static final int DEFUNCT = 6;
	public static final int DEFCOMP = 7;
}
