/*
 * Links a local file on disk to its SCM materials and the defects recorded against it.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.File;
import java.util.ArrayList;

public interface IClientFile {

  IClientScmMaterials getScmMaterials();

  File getLocalFile();

  ArrayList<? extends IClientFileDefect> getDefects();
}
