package com.welvitro.ccollab.datamodel.remotesystem;

import com.welvitro.beans.ConfigOptions;

import java.beans.Transient;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class RemoteSystemConfig extends ConfigOptions {

    private Integer remoteSystemId;

    @Transient
    public void setRemoteSystemId(Integer remoteSystemId) {
        this.remoteSystemId = remoteSystemId;
    }

    public Integer getRemoteSystemId() {
        return remoteSystemId;
    }

    public abstract String getRepoUri();

    /* Verify the minimum information is set in config fields,
       if there's no valid information provided, return the field name to be updated */
    public abstract String validateMinimum();

    /**
     * Returns an empty list when validateMinimum() gives null or "", otherwise a one-item list
     * naming the field.
     */
    public List<String> validateFields() {
        String minimumValidation = this.validateMinimum();
        return StringUtils.isEmpty(minimumValidation) ? Collections.emptyList() : Collections.singletonList(minimumValidation);
    }
}
