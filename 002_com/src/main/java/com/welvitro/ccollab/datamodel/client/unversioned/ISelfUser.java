/*
 * Extends a user with an email address and a GUID string.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IUser;

public interface ISelfUser extends IUser
{
   public String getEmail();
   public String getGuid();
}
