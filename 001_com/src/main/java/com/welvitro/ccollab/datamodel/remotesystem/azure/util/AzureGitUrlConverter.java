/*
 * Builds a repository's full name as "project/repository" from the stored URL. The parts come from
 * whichever Azure parser AzureGitUrlUtil selects for that URL.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter;

public class AzureGitUrlConverter extends RemoteSystemUrlConverter {

    public AzureGitUrlConverter() {
        super();
    }

    public AzureGitUrlConverter(String url) {
        super(url);
    }

    @Override
    public String getRepoFullName() {
        String project = AzureGitUrlUtil.getProject(url.toString());
        String repository = AzureGitUrlUtil.getRepository(url.toString());
        return project + '/' + repository;
    }
}
