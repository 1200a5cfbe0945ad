package com.welvitro.jsonrpc.review;

/**
 * Four mark types, sent as MarkDefectRequest's defectMarkType alongside an external name string.
 */
public enum DefectMarkType {
    FIXED,
    OPEN,
    EXTERNAL,
    NOT_EXTERNAL
}
