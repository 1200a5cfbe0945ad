/*
 * Groups header names, query parameter names and marker characters under one name; an enum with no
 * constants cannot be instantiated, so it serves only as a holder.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

public enum GwtRpcGetEncoder {
	;

	public static final String SERVICE_INTERFACE_NAME_HEADER = "X-SmartBear-ServiceInterfaceName";
	public static final String SERIALIZATION_POLICY_STRONG_NAME_HEADER = "X-SmartBear-GwtSerializationPolicyStrongName";
	public static final String SERVICE_METHOD_NAME_PARAM = "m";
	public static final String PARAMETER_VALUES_PARAM = "p";
	/**
	 * Single-character markers, for null and non-null object parameter values.
	 */
	public static final char NULL_OBJECT_PARAM_VALUE = 'n';
	public static final char NON_NULL_OBJECT_PARAM_PREFIX = 'o';

}
