/*
 * Holds the stored fields of a changelist: SCM identifier, local and host GUIDs, dates, author,
 * comment and SCM id, each starting from a non-null default. getValidators adds length limits for
 * the string fields on top of those from the base class. initialize overwrites those defaults only
 * with non-null arguments and then stamps the upload time.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Map;

class ChangelistData extends DataObjectBase<Changelist, ChangelistData> {
    public static final int MAX_LENGTH_SCM_ID = 32;
    public static final int MAX_LENGTH_AUTHOR = 128;
    public static final int MAX_LENGTH_COMMENT = 16384;
    public static final int MAX_LENGTH_LOCAL_GUID = 40;
    public static final int MAX_LENGTH_HOST_GUID = 32;
    public String scmIdentifier = "";
    public String localGuid = "";
    public Date date = UtcDateUtils.UTC();
    public String comment = "(no description)";
    public String author = "unknown";
    public Integer scmId = 1;
    public String hostGuid = "";
    public Date uploadedDate = UtcDateUtils.UTC();

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);
        // The length ceilings come from the MAX_LENGTH constants above, so changing one of those
        // constants also changes what validation accepts.
        validators.put("scmIdentifier", new DataValidator(0, MAX_LENGTH_SCM_ID, true));
        validators.put("localGuid", new DataValidator(0, MAX_LENGTH_LOCAL_GUID));
        validators.put("hostGuid", new DataValidator(0, MAX_LENGTH_HOST_GUID));
        validators.put("comment", new DataValidator(0, MAX_LENGTH_COMMENT));
        validators.put("author", new DataValidator(0, MAX_LENGTH_AUTHOR));
    }

    /**
     * Each null argument leaves that field's default in place. For example, a null author keeps
     * "unknown" and a null scm keeps scmId at 1.
     */
    public void initialize(String scmIdentifier, Scm scm, String localGuid, Date date,
                           String author, String comment, String hostGuid) {
        if (author != null) {
            this.author = author;
        }
        if (scm != null) {
            scmId = scm.getId();
        }
        if (scmIdentifier != null) {
            this.scmIdentifier = scmIdentifier;
        }
        if (localGuid != null) {
            this.localGuid = localGuid;
        }
        if (date != null) {
            this.date = date;
        }
        if (comment != null) {
            this.comment = comment;
        }
        if (hostGuid != null) {
            this.hostGuid = hostGuid;
        }

        // uploadedDate is reset to the current UTC time on every call, whatever the arguments are.
        // It therefore records when initialize ran, not the changelist's own date.
        uploadedDate = UtcDateUtils.UTC();
    }

    public ChangelistData() {}
}
