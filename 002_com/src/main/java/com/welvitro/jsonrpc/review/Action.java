/*
 * Enum of fourteen action constants, held in BaseVersionDescriptor's action property; UNKNOWN is
 * declared first, so its ordinal is zero.
 */
package com.welvitro.jsonrpc.review;

public enum Action {
    UNKNOWN,
    ADDED,
    MODIFIED,
    DELETED,
    REVERTED,
    ADDEDDIRECTORY,
    INCLUDED,
    EXCLUDED,
    INCLUDED_DIR_ONLY,
    INCLUDED_DIR,
    EXCLUDED_DIR,
    UPLOADED,
    BRANCHED,
    INTEGRATED
}
