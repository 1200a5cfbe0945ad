package com.welvitro.ccollab.datamodel.client.unversioned.impl;

/**
 * One sheet of a workbook.
 */
public interface IWorksheet {

	String getName();

	ICells getCells();
}
