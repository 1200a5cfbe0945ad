/*
 * Identifies an SCM by token and display name and exposes its server connection parameters and
 * matching patterns.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmMatchingPatterns;

public interface IScm {
    String getToken();

    String getDisplayName();

    IScmConnectionParameters getServerConfiguration();

    IScmMatchingPatterns getServerMatchingPatterns();
}
