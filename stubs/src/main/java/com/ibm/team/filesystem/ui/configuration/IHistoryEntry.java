// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.filesystem.ui.configuration.IHistoryEntry); only the members the project calls.
package com.ibm.team.filesystem.ui.configuration;

import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;

public interface IHistoryEntry {
	ChangeSetWrapper getChangeSet();
}
