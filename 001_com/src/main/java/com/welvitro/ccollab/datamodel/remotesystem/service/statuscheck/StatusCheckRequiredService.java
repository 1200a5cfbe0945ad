/*
 * Declares the operations that turn a required status check on or off for a collection of
 * branches.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service.statuscheck;

import java.io.IOException;
import java.util.Collection;

public interface StatusCheckRequiredService {
    void enableRequiredStatusCheck(Collection<String> branches) throws IOException;

    void disableRequiredStatusCheck(Collection<String> addedBranches) throws IOException;
}
