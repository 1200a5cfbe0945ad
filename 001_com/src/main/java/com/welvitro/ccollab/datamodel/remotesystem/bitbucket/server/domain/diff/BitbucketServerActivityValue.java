/*
 * Wraps one activity value's optional diff. A null diff makes the comment lookup in
 * BitbucketServerActivity skip this value.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff;

public class BitbucketServerActivityValue {
    private BitbucketServerDiff diff;

    public BitbucketServerDiff getDiff() {
        return diff;
    }

    public void setDiff(BitbucketServerDiff diff) {
        this.diff = diff;
    }
}
