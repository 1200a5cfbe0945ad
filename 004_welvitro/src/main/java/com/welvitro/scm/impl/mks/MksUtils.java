/*
 * Static helpers for reading MKS API response fields with fallback defaults and for resolving a
 * file's parent path; the class cannot be instantiated.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.Field;

import java.io.File;

public final class MksUtils
{
    private MksUtils()
    {
        throw new AssertionError();
    }

    public static String getAbsoluteParentPath( File file )
    {
        // Resolves against the working directory first, so a bare file name still has a parent;
        // returns null for a filesystem root.
        return file.getAbsoluteFile().getParent();
    }

    public static String getStringFromResponseField( Field field )
    {
        // A missing field or a missing value gives a default instead of null: the empty string
        // here and 0 in the int getter below.
        if( field == null )
        {
            return "";
        }

        String result = field.getValueAsString();
        return result == null ? "" : result;
    }

    public static int getIntFromResponseField( Field field )
    {
        if( field == null )
        {
            return 0;
        }

        Integer result = field.getInteger();
        return result == null ? 0 : field.getInteger();
    }
}
