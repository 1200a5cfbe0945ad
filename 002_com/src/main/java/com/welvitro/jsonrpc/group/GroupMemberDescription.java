package com.welvitro.jsonrpc.group;

/**
 * GroupMemberDescription service result object.
 *
 */
public interface GroupMemberDescription {

	String getGuid();

	void setGuid(String guid);

	String getName();

	void setName(String name);

	TYPE getType();

	void setType(TYPE type);

	/**
	 * Represents possible GroupMemberDescription.type values.
	 */
	public static enum TYPE {
		/**
		 * A server value other than these three names fails to deserialize.
		 */
		USER, ADMIN, GROUP
	}

}
