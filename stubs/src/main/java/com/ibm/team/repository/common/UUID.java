// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.common.UUID); only the members the project calls.
package com.ibm.team.repository.common;

public final class UUID {
	private final String value;

	private UUID(String value) {
		this.value = value;
	}

	public static UUID valueOf(String value) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("Empty UUID");
		}
		return new UUID(value);
	}

	public String getUuidValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UUID && ((UUID) o).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
