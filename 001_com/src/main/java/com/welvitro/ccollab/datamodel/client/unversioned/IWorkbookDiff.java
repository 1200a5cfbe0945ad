/*
 * Workbook sheet names as ordered before and after lists, with added and deleted names as
 * unordered sets.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.ArrayList;
import java.util.HashSet;

public interface IWorkbookDiff
{
    ArrayList<String> getAfterSheets();

    ArrayList<String> getBeforeSheets();

    HashSet<String> getAddedSheets();

    HashSet<String> getDeletedSheets();
}
