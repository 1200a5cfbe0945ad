/*
 * Builds on AbstractApi with the given connection options and declares no operations of its own.
 */
package com.welvitro.collaborator.json.api.review;

import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;

public class DefectLogApi extends AbstractApi {
    public DefectLogApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }
}
