/*
 * A GitHub-named RemoteSystemUrlConverter whose two constructors only pass through to the
 * superclass, with or without a repo web URI.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter;

public class GitHubUrlConverter extends RemoteSystemUrlConverter {
    public GitHubUrlConverter(){
        super();
    }

    public GitHubUrlConverter(String repoWebUri){
        super(repoWebUri);
    }
}
