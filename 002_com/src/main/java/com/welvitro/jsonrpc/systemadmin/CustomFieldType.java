/*
 * Enumerates the five kinds of custom field that a CustomFieldSettings record can declare.
 */
package com.welvitro.jsonrpc.systemadmin;

public enum CustomFieldType
{
	STRING,
	STRINGBIG,
	SELECTION,
	TREE_SELECTION,
	MULTI_SELECTION
}
