/*
 * Exception whose message names the changelist, formatted by its own SCM system, as holding no
 * changes.
 */
package com.welvitro.scm;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

public class ScmEmptyChangelistException extends CollabClientException {
    public ScmEmptyChangelistException(IScmChangelist changelist) {
        super("Changelist " + changelist.getClientConfiguration().getScmSystem().formatChangelist(changelist.getId()) + " contains no changes");
    }
}
