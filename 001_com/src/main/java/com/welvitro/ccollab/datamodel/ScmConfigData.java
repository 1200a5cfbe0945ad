/*
 * Holds the persisted fields of an ScmConfig, which reads and writes them directly. The
 * constructor sets every string to "" and both flags to 'N'. getValidators gives each field a
 * length limit and a setSince value, keyed by the FIELD_ constants. initialize only records the
 * provider token.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.scm.IScmSystem;

import java.util.Map;
import java.util.Set;

/**
 * Data class for {@link ScmConfig}.
 */
public class ScmConfigData extends DataObjectBase<ScmConfig, ScmConfigData> {

    public String title;
    public String provider;
    public String config;

    public String scmPatternA;
    public String scmPatternB;
    public String scmPatternC;
    public String scmPatternD;
    public String scmPatternE;

    public Character enforceAccessPerm;
    public Character attachFromServer;

    /**
     * An empty pattern string means no constraint, and an 'N' flag makes the matching is-method of
     * ScmConfig return false.
     */
    public ScmConfigData() {
        title = "";
        provider = "";
        config = "";
        scmPatternA = "";
        scmPatternB = "";
        scmPatternC = "";
        scmPatternD = "";
        scmPatternE = "";
        enforceAccessPerm = Engine.CHAR_N;
        attachFromServer = Engine.CHAR_N;
    }

    /**
     * Each constant's text equals the name of the field it labels, since the constants are the
     * validator map keys.
     */
    static final String FIELD_TITLE = "title";
    static final String FIELD_PROVIDER = "provider";
    static final String FIELD_CONFIG = "config";
    static final String FIELD_SCM_PATTERN_A = "scmPatternA";
    static final String FIELD_SCM_PATTERN_B = "scmPatternB";
    static final String FIELD_SCM_PATTERN_C = "scmPatternC";
    static final String FIELD_SCM_PATTERN_D = "scmPatternD";
    static final String FIELD_SCM_PATTERN_E = "scmPatternE";
    static final String FIELD_ENFORCE_ACCESS_PERM = "enforceAccessPerm";
    static final String FIELD_ATTACH_FROM_SERVER = "attachFromServer";

    @Override
    public void getValidators(Map<String, DataValidator> fieldValidators) {
        super.getValidators(fieldValidators);
        fieldValidators.put(FIELD_TITLE, new DataValidator(0, 255).setSince(503));
        fieldValidators.put(FIELD_PROVIDER, new DataValidator(0, 100).setSince(503));
        // The encoded options text is limited to 4096 characters.
        fieldValidators.put(FIELD_CONFIG, new DataValidator(0, 4096).setSince(503));
        fieldValidators.put(FIELD_SCM_PATTERN_A, new DataValidator(0, 255).setSince(506));
        fieldValidators.put(FIELD_SCM_PATTERN_B, new DataValidator(0, 255).setSince(506));
        fieldValidators.put(FIELD_SCM_PATTERN_C, new DataValidator(0, 255).setSince(506));
        fieldValidators.put(FIELD_SCM_PATTERN_D, new DataValidator(0, 255).setSince(506));
        fieldValidators.put(FIELD_SCM_PATTERN_E, new DataValidator(0, 255).setSince(506));
        // The two flags are single characters, so the length must be exactly 1.
        fieldValidators.put(FIELD_ENFORCE_ACCESS_PERM, new DataValidator(1, 1).setSince(517));
        fieldValidators.put(FIELD_ATTACH_FROM_SERVER, new DataValidator(1, 1).setSince(536));
    }

    /**
     * Sets only the provider, leaving all other fields at their constructor defaults; a null
     * system throws a NullPointerException.
     */
    public void initialize(IScmSystem scmSystem) {
        provider = scmSystem.getToken();
    }

    @Override
    protected Set<String> getFieldsForHTMLEscaping() {
        return null;
    }

}
