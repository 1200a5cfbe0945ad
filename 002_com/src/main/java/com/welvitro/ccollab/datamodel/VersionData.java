/*
 * Holds the persisted columns of a version, with defaults of 0, empty strings and UNKNOWN codes,
 * and registers the validators used when the record is persisted. Every initializer funnels into
 * the id-based form, which overwrites a field only when its argument is non-null. The exceptions
 * are the path, which is always normalised and replaced, and the change type, which is always
 * assigned.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.PathUtils;

import java.util.Map;

class VersionData extends DataObjectBase<Version,VersionData> {
	public VersionData() {
	}

    /**
     * These fields are read and written directly by Version through its data reference.
     */
    public Integer changelistId = 0;
    public Integer changelistCommitId = 0;
    public String filePath = "";
    public String localFilePath = "";
    public String scmVersionName = "";
    public Character changeType = ChangeType.UNKNOWN.getCharCode();
    public Character localType = FileSource.UNKNOWN.getCharCode();
    public Integer prevVersionId = 0;
    public String contentMd5 = "";

	private static final String FIELD_CHANGELIST_ID = "changelistId";
	private static final String FIELD_CHANGELIST_COMMIT_ID = "changelistCommitId";
	private static final String FIELD_LOCAL_TYPE = "localType";
	private static final String FIELD_PREV_VERSION_ID = "prevVersionId";
	private static final String FIELD_CONTENT_MD5 = "contentMd5";

	@Override    
    public void getValidators(Map<String, DataValidator> validators) {
		super.getValidators(validators);

		validators.put(FIELD_CONTENT_MD5,new DataValidator(0,32,8));
		validators.put(FIELD_CHANGELIST_ID,DataValidator.getIndexedId().setForeignKey(ChangelistData.class,false));
		validators.put(FIELD_CHANGELIST_COMMIT_ID,Version.CHANGELIST_COMMIT_ID_DATA_VALIDATOR);
		validators.put(FIELD_PREV_VERSION_ID,DataValidator.getObjectId().setForeignKey(VersionData.class,true));
		validators.put(FIELD_LOCAL_TYPE, new DataValidator(1,1).setSince(33));
	}

	/**
	 * Changelist objects are reduced to their ids. A null changelist keeps the current id, which
	 * the id-based overload then assigns back unchanged.
	 */
	public void initialize(Changelist changelist, Changelist changelistCommit, String filePath, String localPath, String scmVersionName, Character changeType, Character localType) {
		if (changelist != null) {
			this.changelistId = changelist.getId();
		}
		if (changelistCommit != null) {
			this.changelistCommitId = changelistCommit.getId();
		}
		
		initialize(this.changelistId, this.changelistCommitId, filePath, localPath, scmVersionName, changeType, localType);
	}
	
	/**
	 * The only initializer that sets contentMd5; the field is assigned as given, even when null.
	 */
	public void initializeWithMd5(String md5, Integer changelistId, Integer changelistCommitId, String filePath, String localPath, String scmVersionName, Character changeType, Character localType) {
		this.contentMd5 = md5;
		
		initialize(changelistId, changelistCommitId, filePath, localPath, scmVersionName, changeType, localType);
	}

	public void initialize(Integer changelistId, Integer changelistCommitId, String filePath, String localPath, String scmVersionName, Character changeType, Character localType) {
		if (changelistId != null) {
			this.changelistId = changelistId;
		}
		
		if (changelistCommitId != null) {
			this.changelistCommitId = changelistCommitId;
		}
		
		// The path is always replaced, normalised with false as the second argument, and
		// changeType is assigned even when null. The other arguments keep their current values
		// when null.
		this.filePath = PathUtils.normalize(filePath,false);
		if (localPath != null) {
			this.localFilePath = localPath;
		}
		if (scmVersionName != null) {
			this.scmVersionName = scmVersionName;
		}
		if (localType != null) {
			this.localType = localType;
		}
		this.changeType = changeType;
	}
}
