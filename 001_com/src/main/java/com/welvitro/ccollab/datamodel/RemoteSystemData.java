/*
 * Persistent fields of a remote system. Strings default to empty, the active flag defaults to the
 * engine's Y constant, and the group id defaults to 0. The validators cap field lengths, and the
 * title and token are HTML-escaped.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class RemoteSystemData extends DataObjectBase<RemoteSystem, RemoteSystemData> {
  public String token = "";
  public String title = "";
  public String config = "";
  public String repo = "";
  public String type = "";
  public Character active = Engine.CHAR_Y;
  public Integer groupId = Integer.valueOf(0);

  @Override
  public void getValidators(Map<String, DataValidator> validators) {
    super.getValidators(validators);
    validators.put("token", new DataValidator(0, 0xFF));
    validators.put("type", new DataValidator(0, 0xFF));
    validators.put("title", new DataValidator(0, 0xFF));
    // Config holds a whole JSON document, so it may reach 1048576 characters, while the other text
    // fields stop at 255.
    validators.put("config", new DataValidator(0, 1048576));
    validators.put("repo", new DataValidator(0, 0xFF));
  }

  @Override
  protected Set<String> getFieldsForHTMLEscaping() {
    return new HashSet<>(Arrays.asList("title", "token"));
  }

  /**
   * A null type is stored as an empty string; every other argument is stored as given, and groupId
   * is boxed.
   */
  public void initialize(String token, String title, String config, String repo, String type, int groupId) {
    this.token = token;
    this.title = title;
    this.config = config;
    this.repo = repo;
    this.type = StringUtils.defaultString(type);
    this.groupId = groupId;
  }
}
