package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/**
 * Represents a group.
 */
public class GroupDescriptionData extends DataObjectBase<GroupDescription, GroupDescriptionData> {
  public static final String FIELD_GUID = "guid";
  public static final String FIELD_TYPE = "type";
  public static final String FIELD_TITLE = "title";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_REPORTING_ONLY = "reportingOnly";
  public static final String FIELD_ACTIVE = "active";
  public static final String FIELD_REVIEW_POOL = "reviewPool";

  /**
   * An arbitrary string identifying the group.
   */
  public String guid = "";

  /**
   * Identifies the group's type.
   */
  public Character type = GroupDescription.GroupType.ADMIN.getCode();

  /**
   * The human readable group title.
   */
  public String title = GroupDescription.DEFAULT_GROUP_TITLE;

  /**
   * An (optional) description of the group.
   */
  public String description = "";

  /**
   * Y iff the group is for reporting only
   */
  public Character reportingOnly = Engine.CHAR_N;

  /**
   * Y iff the group is active
   */
  public Character active = Engine.CHAR_Y;

  /**
   * Y iff the group is a reviewer pool
   */
  public Character reviewPool = Engine.CHAR_N;

  /**
   * Distinguished name of the group at its source (LDAP or a remote system), "" if none
   */
  public String ldapDN = "";

  /**
   * Code of the GroupSource the group came from
   */
  public Character source = GroupDescription.GroupSource.LOCAL.getCode();

  /**
   * @see DataObjectBase#getValidators(Map)
   */
  @Override
  public void getValidators(Map<String, DataValidator> validators) {
    super.getValidators(validators);
    // The guid may be up to 255 characters.
    validators.put(FIELD_GUID, new DataValidator(0, 255, true).setSince(518));
    // Exactly one character, expected to be a GroupType code.
    validators.put(FIELD_TYPE, new DataValidator(1, 1).setSince(518));
    // The validator allows an empty title, although setTitle never stores a blank one.
    validators.put(FIELD_TITLE, new DataValidator(0, 255).setSince(518));
    validators.put(FIELD_DESCRIPTION, new DataValidator(0, 255).setSince(518));
    validators.put(FIELD_REPORTING_ONLY, new DataValidator(1,1).setSince(518));
    validators.put(FIELD_ACTIVE, new DataValidator(1,1).setSince(530));
    // Shares the validator constant defined on GroupDescription.
    validators.put(FIELD_REVIEW_POOL, GroupDescription.FIELD_REVIEW_POOL_VALIDATOR);
    validators.put("ldapDN", new DataValidator(0, 255));
    validators.put("source", new DataValidator(1, 1));
  }

  /**
   * @param guid guid
   * @param type group type
   */
  void initialize(String guid, GroupDescription.GroupType type) {
    // Only guid and type are set. Title stays "Untitled Group", active stays Y, and reportingOnly
    // and reviewPool stay N.
    this.guid = guid;
    this.type = type.getCode();
  }

  public GroupDescriptionData() {
  }
}
