package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.dynreport.IDbColumn;

/**
 * A column the report selects for its own use and never shows or offers.
 */
public interface IDbColumnInvisible extends IDbColumn {
}
