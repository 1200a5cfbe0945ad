/*
 * Holds the persisted fields of a changelist with defaults, so a freshly built record is usable
 * before initialize runs: empty identifiers, current UTC dates, placeholder author and comment,
 * scm id 1 and Y/N flags. getValidators adds length bounds per field on top of the base class's
 * validators, and initialize overwrites only the values it is given.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Map;

public class ChangelistData extends DataObjectBase<Changelist, ChangelistData>
{
	public static final int MAX_LENGTH_SCM_ID = 32;
	public static final int MAX_LENGTH_AUTHOR = 128;

	/**
	 * Tied to Changelist.COMMENT_TRUNCATE_LENGTH, so the comment validator's 16384 bound and the
	 * truncate constant always match.
	 */
	public static final int MAX_LENGTH_COMMENT = Changelist.COMMENT_TRUNCATE_LENGTH;
	public static final int MAX_LENGTH_LOCAL_GUID = 40;
	public static final int MAX_LENGTH_HOST_GUID = 32;

	public String scmIdentifier = "";
	public String localGuid = "";
	/**
	 * Both dates default to the UTC time at construction; initialize later resets uploadedDate
	 * even when a date is supplied.
	 */
	public Date date = UtcDateUtils.UTC();
	public String comment = "(no description)";
	public String author = "unknown";
	/**
	 * Scm id 1 is the one Changelist.getFormattedIdentifier shows as "Upload".
	 */
	public Integer scmId = 1;
	public String hostGuid = "";
	public Date uploadedDate = UtcDateUtils.UTC();

	/**
	 * Flags are stored as Y/N characters; Changelist.isValid, isUpstream and isMerge compare them
	 * with Engine.CHAR_Y.
	 */
	public Character valid = Engine.CHAR_Y;
	public Character upstream = Engine.CHAR_N;
	public Character merge = Engine.CHAR_N;

	@Override
	public void getValidators( Map<String, DataValidator> validators )
	{
		super.getValidators( validators );
		// The scm identifier, comment and author validators have setShouldCtxIndex enabled; the
		// two guid validators do not.
		DataValidator scmIdentifierFieldValidator = new DataValidator( 0, MAX_LENGTH_SCM_ID );
		scmIdentifierFieldValidator.setShouldCtxIndex( true );
		validators.put( Fields.SCM_IDENTIFIER, scmIdentifierFieldValidator );
		validators.put( Fields.LOCAL_GUID, new DataValidator( 0, MAX_LENGTH_LOCAL_GUID ) );
		validators.put( Fields.HOST_GUID, new DataValidator( 0, MAX_LENGTH_HOST_GUID ) );

		DataValidator commentFieldValidator = new DataValidator( 0, MAX_LENGTH_COMMENT );
		commentFieldValidator.setShouldCtxIndex( true );
		validators.put( Fields.COMMENT, commentFieldValidator );

		DataValidator authorFieldValidator = new DataValidator( 0, MAX_LENGTH_AUTHOR );
		authorFieldValidator.setShouldCtxIndex( true );
		validators.put( Fields.AUTHOR, authorFieldValidator );
	}

	/**
	 * A null argument leaves that field's default in place, e.g. a null comment keeps "(no
	 * description)"; uploadedDate is always set to now.
	 */
	public void initialize( String scmIdentifier, Scm scm, String localGuid, Date date, String author, String comment, String hostGuid )
	{
		if ( author != null )
			this.author = author;
		if ( scm != null )
			this.scmId = scm.getId();
		if ( scmIdentifier != null )
			this.scmIdentifier = scmIdentifier;
		if ( localGuid != null )
			this.localGuid = localGuid;
		if ( date != null )
			this.date = date;
		if ( comment != null )
			this.comment = comment;
		if ( hostGuid != null )
			this.hostGuid = hostGuid;
		this.uploadedDate = UtcDateUtils.UTC();
	}

	/**
	 * Each constant equals the name of a public field above; getValidators uses them as keys in
	 * the validator map.
	 */
	public static class Fields
	{
		public static final String ID = "id";
		public static final String SCM_IDENTIFIER = "scmIdentifier";
		public static final String LOCAL_GUID = "localGuid";
		public static final String DATE = "date";
		public static final String COMMENT = "comment";
		public static final String AUTHOR = "author";
		public static final String SCM_ID = "scmId";
		public static final String HOST_GUID = "hostGuid";
		public static final String UPLOADED_DATE = "uploadedDate";
		public static final String VALID = "valid";
		public static final String UPSTREAM = "upstream";
		public static final String MERGE = "merge";
	}
}
