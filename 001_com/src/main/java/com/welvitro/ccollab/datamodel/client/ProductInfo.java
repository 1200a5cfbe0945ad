package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * A product that can be chosen when the server is set up for the first time: its names, the
 * license product it activates and a short description.
 */
public class ProductInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String primaryName;
	private String secondaryName;
	private String licenseProduct;
	private String description;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private ProductInfo() {
	}

	public ProductInfo(String primaryName, String secondaryName, String licenseProduct, String description) {
		this.primaryName = primaryName;
		this.secondaryName = secondaryName;
		this.licenseProduct = licenseProduct;
		this.description = description;
	}

	public String getPrimaryName() {
		return primaryName;
	}

	public String getSecondaryName() {
		return secondaryName;
	}

	/**
	 * @return the name of the license product constant that activating this product uses
	 */
	public String getLicenseProduct() {
		return licenseProduct;
	}

	public String getDescription() {
		return description;
	}
}
