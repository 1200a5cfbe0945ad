/*
 * Holds the stored fields of a file version: its changelist and optional commit changelist ids,
 * file paths, SCM version name, change and source type codes, previous version id and content MD5.
 * Defaults leave an unset record with id 0 links and UNKNOWN change and source codes.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.PathUtils;

import java.util.Map;

class VersionData extends DataObjectBase<Version,VersionData> {
	public VersionData() {}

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
	
	/**
	 * Registers validators for the MD5, both changelist ids, the previous version id and the
	 * source type; the commit changelist id shares the validator defined on Version.
	 */
	@Override
	public void getValidators(Map<String, DataValidator> v) {
		super.getValidators(v);
		v.put(FIELD_CONTENT_MD5, new DataValidator(0, 32, 8));
		v.put(FIELD_CHANGELIST_ID, DataValidator.getIndexedId().setForeignKey(ChangelistData.class,false));
		v.put(FIELD_CHANGELIST_COMMIT_ID, Version.CHANGELIST_COMMIT_ID_DATA_VALIDATOR);
		v.put(FIELD_PREV_VERSION_ID, DataValidator.getObjectId().setForeignKey(VersionData.class,true));		v.put(FIELD_LOCAL_TYPE, new DataValidator(1, 1).setSince(33));
	}
	
	/**
	 * Null changelists, local path, version name and source type keep their defaults, while the
	 * file path is always normalized and changeType is copied even when null.
	 */
	public void initialize(Changelist changelist, Changelist changelistCommit, String filePath, String localPath, String scmVersionName, Character changeType, Character localType) {
		if (changelist!=null) this.changelistId = changelist.getId();
		if (changelistCommit!=null) this.changelistCommitId = changelistCommit.getId();
		this.filePath = PathUtils.normalize(filePath, false);
		if (localPath!=null) this.localFilePath = localPath;
		if (scmVersionName!=null) this.scmVersionName = scmVersionName;
		if (localType!=null) this.localType = localType;
		this.changeType = changeType;
	}
}
