package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/**
 * The number of commits in a push to a new branch, read from the branch details the server
 * answers with.
 */
public class BitbucketBranchDetailsTest {

    @Test
    public void aBranchZeroBehindListedFirstDoesNotHideTheSmallestNonZeroCount() throws Exception {
        String provider = "{\"com.atlassian.bitbucket.server.bitbucket-branch:ahead-behind-metadata-provider\":{\"ahead\":0,\"behind\":";
        BitbucketBranchDetails details = new ObjectMapper().readValue("{\"values\":["
                + "{\"displayId\":\"feature\",\"metadata\":" + provider + "0}}},"
                + "{\"displayId\":\"feature-2\",\"metadata\":" + provider + "3}}}]}", BitbucketBranchDetails.class);
        assertEquals(Integer.valueOf(3), details.getNumberOfCommitsInPush());
    }
}
