/*
 * Holds the stored fields of a remote system, with their length validators and the fields that are
 * HTML-escaped.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RemoteSystemData extends DataObjectBase<RemoteSystem, RemoteSystemData> {

	public String token = "";
	public String title = "";
	public String config = "";

	/**
	 * @see DataObjectBase#getValidators(Map)
	 */
	@Override
	public void getValidators(Map<String, DataValidator> out) {
		super.getValidators(out);
		// Token and title are bounded 0 to 255; config, which can hold much larger text, is
		// bounded 0 to 1048576.
		out.put("token", new DataValidator(0, 255));
		out.put("title", new DataValidator(0, 255));
		out.put("config", new DataValidator(0, 1048576));
	}

	/**
	 * @see DataObjectBase#getFieldsForHTMLEscaping()
	 */
	@Override
	protected Set<String> getFieldsForHTMLEscaping() {
		// Config is not in this set, so only title and token are escaped.
		return new HashSet<>(Arrays.asList("title", "token"));
	}

	/**
	 * Values are assigned as given, with no null or length check here.
	 */
	public void initialize(String token, String title, String config) {
		this.token = token;
		this.title = title;
		this.config = config;
	}
}
