package com.welvitro.ccollab.datamodel.client;

public class NoLicenseAvailableException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * No default constructor
	 */
	@SuppressWarnings("unused")
	private NoLicenseAvailableException() {

	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            why no license could be had
	 */
	public NoLicenseAvailableException(final String message) {
		super(message);
	}
}
