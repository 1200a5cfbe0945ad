/*
 * Holds the persisted fields of an Scm: title, provider token, command-line path, five connection
 * parameter strings and the id of its linked ScmConfig. Every string starts empty and the id
 * starts at 0. Beyond the base validators, only scmConfigId gets one, declared in the nested
 * Validators class under the key in Fields.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;
import java.util.Set;

/**
 * Data class for {@link Scm}.
 */
public class ScmData extends DataObjectBase<Scm, ScmData> {

    public String title;
    public String provider;
    public String cmdlinePath;
    /**
     * These fields store SCM connection parameters. Consult {@link com.welvitro.scm.IScmConnectionParameters} for more information.
     */
    public String configA;
    public String configB;
    public String configC;
    public String configD;
    public String configE;
    public Integer scmConfigId;

    public ScmData() {
        title = "";
        provider = "";
        cmdlinePath = "";
        configA = "";
        configB = "";
        configC = "";
        configD = "";
        configE = "";
        scmConfigId = 0;
    }

    @Override
    public void getValidators(Map<String, DataValidator> fieldValidators) {
        super.getValidators(fieldValidators);
        // The field name and its validator are both taken from the nested holder classes below.
        fieldValidators.put(Fields.SCM_CONFIG_ID, Validators.SCM_CONFIG_ID);
    }

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        return null;
    }

    public static class Fields {

        public static final String SCM_CONFIG_ID = "scmConfigId";

    }

    public static class Validators {

        /**
         * Declares scmConfigId as an indexed id with a foreign key to ScmConfigData.
         */
        public static final DataValidator SCM_CONFIG_ID =
                DataValidator.getIndexedId().setForeignKey(ScmConfigData.class, true).setSince(503);

    }

}
