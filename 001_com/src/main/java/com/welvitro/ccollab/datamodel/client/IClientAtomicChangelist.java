/*
 * Groups client files under one SCM change id, together with the SCM materials they came from.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.ArrayList;

public interface IClientAtomicChangelist {

  IClientScmMaterials getScmMaterials();

  String getScmId();

  ArrayList<? extends IClientFile> getClientFiles();
}
