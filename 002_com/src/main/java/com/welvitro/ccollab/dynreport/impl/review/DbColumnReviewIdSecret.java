package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.dynreport.impl.IDbColumnInvisible;

/*
 * Non-reported column of review ID.
 */
public class DbColumnReviewIdSecret extends DbColumnReviewId implements IDbColumnInvisible {

}
