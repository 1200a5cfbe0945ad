/*
 * Response holding a single list of path strings.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface LocalFilesResponse {

    public List<String> getPaths();
    public void setPaths(List<String> paths);

}
