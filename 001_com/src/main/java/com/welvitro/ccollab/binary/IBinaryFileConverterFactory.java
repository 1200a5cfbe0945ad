/*
 * Each factory is a predicate over versions that says whether it handles one, and it builds a
 * converter for a file under a chosen page-converter framework.
 */
package com.welvitro.ccollab.binary;

import com.google.common.base.Predicate;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Version;

import java.io.File;

public interface IBinaryFileConverterFactory extends Predicate<Version>
{
    IBinaryFileConverter createConverter(File file, SystemGlobals.PageConverterFramework pageConverterFramework);

    String getConverterName();

    boolean isScalable();
}
