/*
 * Lists the four custom field kinds, each with a string code and a visitor dispatch, so callers
 * can branch on the kind without a switch. Two static lookups map into the enum: one from a
 * metadata description type through a switch, and one from a code through an unmodifiable map
 * built once when the class loads.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.convert.ConvertDefault;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

public enum DMCustomFieldType {
	@ConvertDefault
	STRING("string") {
		@Override
		public <T> T accept(IDMCustomFieldTypeVisitor<T> visitor) {
			return visitor.visitString();
		}
	},
	STRINGBIG("stringBig") {
		@Override
		public <T> T accept(IDMCustomFieldTypeVisitor<T> visitor) {
			return visitor.visitStringBig();
		}
	},
	SELECTION("selection") {
		@Override
		public <T> T accept(IDMCustomFieldTypeVisitor<T> visitor) {
			return visitor.visitSelection();
		}
	},
	MULTI_SELECTION("multiSelection") {
		@Override
		public <T> T accept(IDMCustomFieldTypeVisitor<T> visitor) {
			return visitor.visitMultiSelection();
		}
	};

	private final String code;
	private static final Map<String, DMCustomFieldType> fieldsByCode;
	static {
		Map<String, DMCustomFieldType> map = new HashMap<String, DMCustomFieldType>();
		for (DMCustomFieldType value : DMCustomFieldType.values()) {
			map.put(value.code, value);
		}
		fieldsByCode = Collections.unmodifiableMap(map);
	}

	private DMCustomFieldType(String code) {
		this.code = code;
	}

	/**
	 * Each constant overrides this method to call its matching visit method and return what the
	 * visitor returns.
	 */
	public abstract <T> T accept(IDMCustomFieldTypeVisitor<T> visitor);

	public static DMCustomFieldType get(MetaDataDescription.Type type) throws IllegalArgumentException {
		// Any description type other than these four throws IllegalArgumentException. A null type
		// throws NullPointerException from the switch itself.
		switch (type) {
			case STRING:
				return STRING;
			case STRINGBIG:
				return STRINGBIG;
			case SELECTION:
				return SELECTION;
			case MULTI_SELECTION:
				return MULTI_SELECTION;
			default:
				throw new IllegalArgumentException("No corresponding type: " + type);
		}
	}

	public static DMCustomFieldType get(String code) throws IllegalArgumentException {
		// Codes are case-sensitive: "string" gives STRING, and "String" or null throws
		// IllegalArgumentException.
		Validate.isTrue(fieldsByCode.containsKey(code), "Unrecognized type code: " + code);
		return fieldsByCode.get(code);
	}

	public interface IDMCustomFieldTypeVisitor<T> {
		T visitString();

		T visitStringBig();

		T visitSelection();

		T visitMultiSelection();
	}

	public String getCode() {
		return code;
	}

}
