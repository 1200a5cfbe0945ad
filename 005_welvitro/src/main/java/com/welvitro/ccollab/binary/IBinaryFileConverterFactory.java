/*
 * Predicate selecting the versions it converts, which also builds a converter for a stored file
 * and reports zoom support.
 */
package com.welvitro.ccollab.binary;

import com.google.common.base.Predicate;
import com.welvitro.ccollab.datamodel.Version;

import java.io.File;

public interface IBinaryFileConverterFactory extends Predicate<Version>
{
  IBinaryFileConverter createConverter( File file );

  String getConverterName();

  boolean isScalable();
}
