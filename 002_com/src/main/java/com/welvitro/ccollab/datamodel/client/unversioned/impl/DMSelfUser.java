/*
 * Extends the user data with an email and a guid, building the inherited part from a
 * DMUser.InitData. toString nests the inherited text as one value under "super()", followed by the
 * two added fields.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.unversioned.ISelfUser;
import com.welvitro.util.ToStringBuilder;

public class DMSelfUser extends DMUser implements ISelfUser
{
  private String email;
  private String guid;

  private DMSelfUser() {} // GWT RPC support

  protected DMSelfUser(DMUser.InitData superInitData, String email, String guid)
  {
    super(superInitData);
    this.email = email;
    this.guid = guid;
  }

  public String getEmail()
  {
    return email;
  }

  public String getGuid()
  {
    return guid;
  }

  public String toString()
  {
    ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("super()", super.toString());
    builder.append("email", email);
    builder.append("guid", guid);
    return builder.toString();
  }
}
